/*
 * A catalog app with its newest release and installed version code, if any.
 */
package app.valdaren

data class StoreApp(
    val id: String,
    val name: String,
    val packageName: String,
    val description: String?,
    val iconUrl: String?,
    val locked: Boolean,
    val latestRelease: Release?,
    val installedVersionCode: Long?,
)
