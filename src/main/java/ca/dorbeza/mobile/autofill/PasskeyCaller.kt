package ca.dorbeza.mobile.autofill

import androidx.credentials.provider.CallingAppInfo

import android.content.Context

/**
 * Resolved facts about the app behind one passkey call: its package, its privileged-browser
 * origin if any, and whether it may use a relying party's credentials.
 */
internal class PasskeyCaller(
        context: Context,
        private val info: CallingAppInfo,
) {
  val packageName: String = info.packageName

  /** Origin from [SaveFlow.privilegedOrigin], resolved once; null unless the caller is a confirmed browser. */
  private val browserOrigin: String? = SaveFlow.privilegedOrigin(context, info)

  val isConfirmedBrowser: Boolean
    get() = browserOrigin != null

  /**
   * Client data for one ceremony, or [PasskeyPolicy.ClientData.Refused] when a confirmed
   * browser's origin does not match [rpId].
   */
  fun clientData(
          rpId: String,
          requestHash: ByteArray?,
  ): PasskeyPolicy.ClientData {
    val confirmed = browserOrigin
    // A confirmed browser must present an origin that matches rpId, or the ceremony is refused
    // outright. Non-browser callers skip this check.
    if (confirmed != null && !PasskeyPolicy.rpIdMatchesOrigin(rpId, confirmed)) {
      return PasskeyPolicy.ClientData.Refused
    }
    return PasskeyPolicy.clientData(confirmed, requestHash, PasskeyProvider.appOrigin(info))
  }

  /**
   * Whether this caller may use credentials for [rpId]. Confirmed browsers always may; other
   * callers must be among the apps linked to [rpId] with matching certificates.
   */
  fun mayUse(
          context: Context,
          rpId: String,
          network: Boolean,
  ): Boolean {
    // Confirmed browsers skip the linked-app check entirely.
    if (isConfirmedBrowser) return true
    // Offline calls use only the cached link list. A null list, meaning nothing is known for rpId,
    // refuses the caller.
    val apps =
            (if (network) DALResolver.appsFor(context, rpId) else DALResolver.cachedAppsFor(context, rpId))
                    ?: return false
    val (callerFingerprints, multipleSigners) = PasskeyProvider.callerCertificates(info)
    // A linked app counts only if its certificates match the caller's.
    return PasskeyPolicy.linkedApp(apps, packageName) {
      PasskeyPolicy.certificatesMatch(callerFingerprints, multipleSigners, it)
    }
  }
}
