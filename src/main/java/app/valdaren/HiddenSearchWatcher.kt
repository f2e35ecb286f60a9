/*
 * Re-renders the activity's app list on each text change and ignores the before and after
 * callbacks.
 */
package app.valdaren

import android.text.Editable
import android.text.TextWatcher

internal class HiddenSearchWatcher(private val activity: MainActivity) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = activity.renderApps()
    override fun afterTextChanged(s: Editable?) = Unit
}
