/*
 * Stand-in for Expo's permissions interface and its service: a permission's state is read from the
 * system (checkSelfPermission), and a request goes to the current activity as the system dialog
 * would be shown; the answer, once the dialog is answered, is the state the system then reports.
 */
package expo.modules.interfaces.permissions

import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

interface Permissions {
    fun getPermissions(promise: Promise, vararg permissions: String)
    fun askForPermissions(promise: Promise, vararg permissions: String)

    class Service(private val appContext: AppContext) : Permissions {
        private fun granted(permission: String): Boolean {
            val ctx = appContext.reactContext ?: return false
            return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED
        }

        private fun response(permissions: Array<out String>, asked: Boolean): Map<String, Any?> {
            val allGranted = permissions.all(::granted)
            val activity = appContext.currentActivity
            val canAskAgain = allGranted || activity == null || !asked ||
                permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
            val status = when {
                allGranted -> "granted"
                asked -> "denied"
                else -> "undetermined"
            }
            return mapOf("status" to status, "expires" to "never", "granted" to allGranted, "canAskAgain" to canAskAgain)
        }

        override fun getPermissions(promise: Promise, vararg permissions: String) {
            promise.resolve(response(permissions, asked = asked.containsAll(permissions.toList())))
        }

        override fun askForPermissions(promise: Promise, vararg permissions: String) {
            val activity = appContext.currentActivity
            asked += permissions
            if (!permissions.all(::granted) && activity != null) {
                ActivityCompat.requestPermissions(activity, permissions.toList().toTypedArray(), 13)
                // The answer comes on a later turn of the main thread, after the dialog.
                Handler(Looper.getMainLooper()).post { promise.resolve(response(permissions, asked = true)) }
                return
            }
            promise.resolve(response(permissions, asked = true))
        }

        // Kept in memory only, so it is empty again after the process restarts. Expo's service
        // stores the permissions it has asked for in shared preferences, so there the "denied"
        // status outlives a restart.
        private val asked = mutableSetOf<String>()
    }

    companion object {
        @JvmStatic
        fun getPermissionsWithPermissionsManager(manager: Permissions?, promise: Promise, vararg permissions: String) {
            if (manager == null) {
                promise.reject("E_NO_PERMISSIONS", "Permissions module is null. Are you sure all the installed Expo modules are properly linked?", null)
                return
            }
            manager.getPermissions(promise, *permissions)
        }

        @JvmStatic
        fun askForPermissionsWithPermissionsManager(manager: Permissions?, promise: Promise, vararg permissions: String) {
            if (manager == null) {
                promise.reject("E_NO_PERMISSIONS", "Permissions module is null. Are you sure all the installed Expo modules are properly linked?", null)
                return
            }
            manager.askForPermissions(promise, *permissions)
        }
    }
}
