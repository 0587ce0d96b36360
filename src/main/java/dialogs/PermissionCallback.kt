/*
 * Receives PermissionDialogs.showDialog button presses: positive, or negative when shown.
 */
package dialogs

interface PermissionCallback {
    fun onPositiveClick()
    fun onNegativeClick()
}
