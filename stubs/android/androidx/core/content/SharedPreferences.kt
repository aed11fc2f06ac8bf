// Stand-in for androidx.core's SharedPreferences.edit extension (androidx.core is not served by
// the registries here).
package androidx.core.content

import android.content.SharedPreferences

/**
 * Runs [action] on an editor, then writes with apply().
 */
inline fun SharedPreferences.edit(action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.action()
    // This always uses apply(); androidx's edit also takes commit = true to write with commit().
    editor.apply()
}
