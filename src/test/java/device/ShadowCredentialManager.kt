/*
 * Stand-in for the system's Credential Manager (android.credentials.CredentialManager and the
 * system service behind it), which Robolectric leaves without a working service. A client's create
 * or get request goes, as on a device, to the credential provider services the user enabled
 * (Settings.Secure "credential_service"): each is asked for its entries through the framework's
 * begin-create / begin-get, the person picks the first entry offered, the entry's PendingIntent is
 * opened with the request, and what the provider's activity returns (response or exception) goes
 * back to the client through its executor and callback. No entry gives the framework's
 * no-create-option / no-credential error; an activity that returns neither counts as the person
 * cancelling. Registered for every test and the start in robolectric.properties.
 */
package device

import android.app.Activity
import android.app.PendingIntent
import android.app.slice.Slice
import android.app.slice.SliceItem
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.SigningInfo
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.OutcomeReceiver
import android.os.Parcelable
import android.provider.Settings
import android.service.credentials.BeginCreateCredentialRequest
import android.service.credentials.BeginCreateCredentialResponse
import android.service.credentials.BeginGetCredentialOption
import android.service.credentials.BeginGetCredentialRequest
import android.service.credentials.BeginGetCredentialResponse
import android.service.credentials.CallingAppInfo
import android.service.credentials.CredentialProviderService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.Executor
import kotlin.concurrent.thread

@Implements(CredentialManager::class)
class ShadowCredentialManager {
    @Implementation
    protected fun createCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<CreateCredentialResponse, CreateCredentialException>,
    ) {
        val caller = callerOf(context, request.origin)
        val entry = providers(context).firstNotNullOfOrNull { provider ->
            var answer: BeginCreateCredentialResponse? = null
            withService(provider) {
                it.onBeginCreateCredential(
                    BeginCreateCredentialRequest(request.type, request.candidateQueryData, caller),
                    CancellationSignal(), receiver { response -> answer = response },
                )
            }
            answer?.createEntries?.firstOrNull()?.slice?.let(::pendingIntentOf)
        }
        if (entry == null) {
            executor.execute {
                callback.onError(CreateCredentialException(CreateCredentialException.TYPE_NO_CREATE_OPTIONS, "No create options"))
            }
            return
        }
        val providerRequest = android.service.credentials.CreateCredentialRequest(caller, request.type, request.credentialData)
        open(entry, CredentialProviderService.EXTRA_CREATE_CREDENTIAL_REQUEST, providerRequest) { result ->
            val response = result?.getParcelableExtra(CredentialProviderService.EXTRA_CREATE_CREDENTIAL_RESPONSE, CreateCredentialResponse::class.java)
            val error = result?.getParcelableExtra(CredentialProviderService.EXTRA_CREATE_CREDENTIAL_EXCEPTION, CreateCredentialException::class.java)
            executor.execute {
                if (response != null) callback.onResult(response)
                else callback.onError(error ?: CreateCredentialException(CreateCredentialException.TYPE_USER_CANCELED, "Cancelled"))
            }
        }
    }

    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val caller = callerOf(context, request.origin)
        // The system numbers the options; an entry names the option it answers by that id.
        val options = request.credentialOptions
        val begin = BeginGetCredentialRequest.Builder().setCallingAppInfo(caller).setBeginGetCredentialOptions(
            options.mapIndexed { i, option -> BeginGetCredentialOption("$i", option.type, option.candidateQueryData) }
        ).build()
        val entry = providers(context).firstNotNullOfOrNull { provider ->
            var answer: BeginGetCredentialResponse? = null
            withService(provider) { it.onBeginGetCredential(begin, CancellationSignal(), receiver { response -> answer = response }) }
            answer?.credentialEntries?.firstOrNull()
        }
        val pendingIntent = entry?.slice?.let(::pendingIntentOf)
        if (entry == null || pendingIntent == null) {
            executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials")) }
            return
        }
        val option = options[entry.beginGetCredentialOptionId.toInt()]
        val providerRequest = android.service.credentials.GetCredentialRequest(caller, listOf(option))
        open(pendingIntent, CredentialProviderService.EXTRA_GET_CREDENTIAL_REQUEST, providerRequest) { result ->
            val response = result?.getParcelableExtra(CredentialProviderService.EXTRA_GET_CREDENTIAL_RESPONSE, GetCredentialResponse::class.java)
            val error = result?.getParcelableExtra(CredentialProviderService.EXTRA_GET_CREDENTIAL_EXCEPTION, GetCredentialException::class.java)
            executor.execute {
                if (response != null) callback.onResult(response)
                else callback.onError(error ?: GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "Cancelled"))
            }
        }
    }

    companion object {
        /** The provider services that hold the bind permission and that the user enabled. */
        private fun providers(context: Context): List<ComponentName> {
            val enabled = Settings.Secure.getString(context.contentResolver, "credential_service").orEmpty()
                .split(':').mapNotNull { ComponentName.unflattenFromString(it.trim()) }.toSet()
            return context.packageManager.queryIntentServices(Intent(CredentialProviderService.SERVICE_INTERFACE), 0)
                .map { it.serviceInfo }
                .filter { it.permission == "android.permission.BIND_CREDENTIAL_PROVIDER_SERVICE" }
                .map { ComponentName(it.packageName, it.name) }
                .filter { it in enabled }
        }

        /** The calling app as the system names it to providers: package and signing certificates. */
        fun callerOf(context: Context, origin: String?): CallingAppInfo {
            val signing = runCatching {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
            }.getOrNull() ?: SigningInfo()
            return CallingAppInfo(context.packageName, signing, origin)
        }

        private fun withService(component: ComponentName, block: (CredentialProviderService) -> Unit) {
            val cls = Class.forName(component.className).asSubclass(CredentialProviderService::class.java)
            val controller = Robolectric.buildService(cls).create()
            try {
                block(controller.get())
            } finally {
                controller.destroy()
            }
        }

        /** A provider's answer; a provider that answers with an error offers nothing. */
        private fun <T, E : Throwable> receiver(onResult: (T) -> Unit) = object : OutcomeReceiver<T, E> {
            override fun onResult(result: T) = onResult(result)

            override fun onError(error: E) = Unit
        }

        /** An entry's slice carries the PendingIntent that opens it as its action. */
        fun pendingIntentOf(slice: Slice): PendingIntent? =
            slice.items.firstOrNull { it.format == SliceItem.FORMAT_ACTION }?.action

        /**
         * Opens an entry as the system does: its PendingIntent's activity, with [request] under
         * [extra]; [onResult] gets the activity's result intent on the main thread once it finishes.
         */
        fun open(entry: PendingIntent, extra: String, request: Parcelable, onResult: (Intent?) -> Unit): Activity {
            val intent = Intent(shadowOf(entry).savedIntent).putExtra(extra, request)
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val controller = Robolectric.buildActivity(cls, intent).setup()
            val main = Handler(Looper.getMainLooper())
            thread(isDaemon = true) {
                val deadline = System.currentTimeMillis() + 60_000
                while (!controller.get().isFinishing && System.currentTimeMillis() < deadline) Thread.sleep(5)
                main.post {
                    val result = shadowOf(controller.get()).resultIntent
                    controller.pause().stop().destroy()
                    onResult(result)
                }
            }
            return controller.get()
        }
    }
}
