package app.valdaren

/**
 * What the error card shows when the catalog cannot be loaded.
 */
data class CatalogError(
    val title: String,
    val message: String,
)
