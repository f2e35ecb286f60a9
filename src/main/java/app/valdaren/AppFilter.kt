/*
 * Names the three ways the app list can be filtered by install state.
 */
package app.valdaren

internal enum class AppFilter {
    All,
    Installed,
    NotInstalled,
}
