/*
 * Registers the ExpoQrScan module. Its two async functions read or request the Android camera
 * permission through the app's permissions manager, and each settles the promise it is given. Its
 * view type forwards two boolean props to setters on ExpoQrScanView.
 */
package qrscan.module

import android.Manifest
import ca.dorbeza.mobile.qrscan.ExpoQrScanView
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class ExpoQrScanModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ExpoQrScan")

    AsyncFunction("getCameraPermissionsAsync") { promise: Promise ->
      Permissions.getPermissionsWithPermissionsManager(
        appContext.permissions,
        promise,
        Manifest.permission.CAMERA
      )
    }

    AsyncFunction("requestCameraPermissionsAsync") { promise: Promise ->
      Permissions.askForPermissionsWithPermissionsManager(
        appContext.permissions,
        promise,
        Manifest.permission.CAMERA
      )
    }

    // UseCSSProps lets the view take style props, and Events names the two events the view may
    // send.
    View(ExpoQrScanView::class) {
      UseCSSProps()

      Events("onCodeScanned", "onCameraError")

      Prop("active") { view, active: Boolean ->
        view.setActive(active)
      }

      Prop("analyzing") { view, analyzing: Boolean ->
        view.setAnalyzing(analyzing)
      }
    }
  }
}
