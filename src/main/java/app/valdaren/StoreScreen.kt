/*
 * Enum of three screen identifiers; its constants carry no data besides their names.
 */
package app.valdaren

enum class StoreScreen {
    Apps,
    Updates,
    Detail,
}
