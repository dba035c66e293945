package ca.dorbeza.mobile.autofill

import android.content.Context
import android.os.Build
import android.util.Base64
import android.util.Log
import android.view.autofill.AutofillManager

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import org.json.JSONArray

class ExpoAutofillProviderModule : Module() {

  override fun definition() = ModuleDefinition {
    Name("ExpoAutofillProvider")

    // Decode the base64 envelope sent from JS and write it to the cache.
    AsyncFunction("writeCache") { envelopeBase64: String ->
      val ctx = appContext.reactContext ?: throw Exception("React context not available")
      // Malformed base64 makes Base64.decode throw, so the promise rejects and nothing is written
      // to the cache.
      val envelopeBytes = Base64.decode(envelopeBase64, Base64.NO_WRAP)
      VaultCacheReader.writeCache(ctx, envelopeBytes)
    }

    // Read the raw envelope from internal storage. Returns base64-encoded bytes, or null.
    AsyncFunction("readCache") {
      // A missing context resolves null, the same as having no cache, so the caller cannot tell
      // the two apart.
      val ctx = appContext.reactContext ?: return@AsyncFunction null
      val raw = VaultCacheReader.readRawCache(ctx) ?: return@AsyncFunction null
      Base64.encodeToString(raw, Base64.NO_WRAP)
    }

    // Store the master key hex in the secure master key store.
    AsyncFunction("shareMasterKey") { masterKeyHex: String ->
      val ctx = appContext.reactContext ?: return@AsyncFunction
      SecureMasterKeyStore.store(ctx, masterKeyHex)
    }

    // Clear the master key from the secure master key store.
    AsyncFunction("clearSharedMasterKey") {
      val ctx = appContext.reactContext ?: return@AsyncFunction
      SecureMasterKeyStore.delete(ctx)
    }

    AsyncFunction("getInstallSalt") {
      // Unlike the setters below, a missing context rejects here rather than resolving quietly, so
      // JS never receives an empty salt.
      val ctx = appContext.reactContext ?: throw Exception("React context not available")
      // noBackupFilesDir is excluded from Android auto-backup, so the salt and pending state stay
      // on this device.
      PendingIdentityStore(ctx.noBackupFilesDir).installSaltHex()
    }

    AsyncFunction("sharePendingIdentity") { userTag: String, vaultEpochBits: Double? ->
      val ctx = appContext.reactContext ?: throw Exception("React context not available")
      PendingIdentityStore(ctx.noBackupFilesDir).storeIdentity(
        PendingIdentityStore.Identity(
          userTag,
          vaultEpochBits?.let { PendingWriteRecord.exactSafeCount(it) }
        )
      )
    }

    AsyncFunction("clearPendingIdentity") {
      val ctx = appContext.reactContext ?: return@AsyncFunction
      PendingIdentityStore(ctx.noBackupFilesDir).deleteIdentity()
    }

    // All pending local writes. Returns one record per pending operation
    // with its record id and base64-encoded file contents.
    AsyncFunction("listPendingWrites") {
      val ctx = appContext.reactContext ?: return@AsyncFunction emptyList<Map<String, Any>>()
      PendingWriteStore.forNoBackupDir(ctx.noBackupFilesDir).listFiles()
        .map { (recordId, file) ->
          mapOf(
            "recordId" to recordId,
            "file" to Base64.encodeToString(file, Base64.NO_WRAP)
          )
        }
    }

    AsyncFunction("deletePendingWrite") { recordId: String, expectedRevisionBits: Double ->
      val ctx = appContext.reactContext ?: return@AsyncFunction false
      // If the Double does not convert to a count, this resolves false and leaves the store
      // untouched.
      val expectedRevision = PendingWriteRecord.exactSafeCount(expectedRevisionBits)
        ?: return@AsyncFunction false
      PendingWriteStore.forNoBackupDir(ctx.noBackupFilesDir).delete(recordId, expectedRevision)
    }

    AsyncFunction("replacePendingWrite") { recordId: String, expectedRevisionBits: Double,
                                             newRecordId: String, file: String ->
      val ctx = appContext.reactContext ?: return@AsyncFunction false
      val expectedRevision = PendingWriteRecord.exactSafeCount(expectedRevisionBits)
        ?: return@AsyncFunction false
      // Decoding happens only after the count check passes; malformed base64 then throws and
      // rejects the promise instead of resolving false.
      val bytes = Base64.decode(file, Base64.NO_WRAP)
      PendingWriteStore.forNoBackupDir(ctx.noBackupFilesDir)
        .replace(
          recordId, expectedRevision, newRecordId, bytes
        )
    }

    AsyncFunction("deleteUnattributablePendingWrite") { recordId: String ->
      val ctx = appContext.reactContext ?: return@AsyncFunction false
      PendingWriteStore.forNoBackupDir(ctx.noBackupFilesDir)
        .deleteUnattributable(recordId)
    }

    AsyncFunction("wipePendingWrites") { userTag: String, keyId: String ->
      val ctx = appContext.reactContext ?: return@AsyncFunction
      PendingWriteStore.forNoBackupDir(ctx.noBackupFilesDir).wipe(userTag, keyId)
    }

    AsyncFunction("setGeneratorPreset") { json: String? ->
      val ctx = appContext.reactContext ?: return@AsyncFunction
      PendingIdentityStore(ctx.noBackupFilesDir).setGeneratorPresetJson(json)
    }

    AsyncFunction("setAutofillLanguage") { lang: String ->
      val ctx = appContext.reactContext ?: return@AsyncFunction
      PendingIdentityStore(ctx.noBackupFilesDir).setLanguage(lang)
    }

    // Accepts the session tokens but only clears any stored session tokens.
    AsyncFunction("shareSessionTokens") { sessionKeyHex: String, signKeyHex: String, expiresAtMs: Double ->
      val ctx = appContext.reactContext ?: return@AsyncFunction
      SessionTokenStore.delete(ctx)
    }

    // Wipe stored session tokens.
    AsyncFunction("clearSessionTokens") {
      val ctx = appContext.reactContext ?: return@AsyncFunction
      SessionTokenStore.delete(ctx)
    }

    AsyncFunction("isAutofillEnabled") {
      val ctx = appContext.reactContext ?: return@AsyncFunction false
      // Check the credential provider setting first (Android 14+), then
      // fall back to AutofillManager.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        try {
          val activeProvider = android.provider.Settings.Secure.getString(
            ctx.contentResolver, "credential_service"
          )
          // A false result here is not final; the AutofillManager check below can still report
          // true.
          if (CredentialProviderSetting.lists(activeProvider, ctx.packageName)) return@AsyncFunction true
        } catch (_: Exception) {}
      }
      // Fall back to AutofillManager (Android 8+).
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // getSystemService can return null, which is reported as not enabled.
        ctx.getSystemService(AutofillManager::class.java)?.hasEnabledAutofillServices() ?: false
      } else {
        false
      }
    }

    AsyncFunction("isLegacyAutofillServiceSelected") {
      val ctx = appContext.reactContext ?: return@AsyncFunction false
      // Reports whether an autofill service is enabled via AutofillManager.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ctx.getSystemService(AutofillManager::class.java)?.hasEnabledAutofillServices() ?: false
      } else {
        false
      }
    }

    // Query the device's security tier.
    AsyncFunction("getSecurityTier") {
      // Branches are checked from the highest API level down, and the first match wins. On API 34
      // and above the result is credential_provider even when StrongBox is present.
      when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ->
          "credential_provider"
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
          "autofill_inline"
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
          // Check for StrongBox.
          val ctx = appContext.reactContext
          // Without a context the StrongBox check cannot run, so API 28–29 falls back to
          // autofill_basic.
          if (ctx != null && ctx.packageManager.hasSystemFeature("android.hardware.strongbox_keystore"))
            "autofill_strongbox"
          else
            "autofill_basic"
        }
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
          "autofill_basic"
        else ->
          "copy_paste_only"
      }
    }

    // Check if hardware AES is available.
    AsyncFunction("hasHardwareAES") {
      HasHardwareAesFunction()(emptyArray())
    }

    // Store authentication requirement preference.
    AsyncFunction("setRequireAuth") { required: Boolean ->
      val ctx = appContext.reactContext ?: return@AsyncFunction
      AutofillConfig.setRequireAuth(ctx, required)
    }

    AsyncFunction("getRequireAuth") {
      val ctx = appContext.reactContext ?: return@AsyncFunction false
      AutofillConfig.isRequireAuth(ctx)
    }

    // Set the time (ms) until which the cache counts as fresh.
    AsyncFunction("setCacheFreshUntil") { ms: Double ->
      val ctx = appContext.reactContext ?: return@AsyncFunction
      // Double.toLong drops the fraction, for example 1700.9 becomes 1700. NaN becomes 0, and
      // values outside the Long range saturate at Long.MIN_VALUE or Long.MAX_VALUE.
      VaultCacheReader.setFreshUntil(ctx, ms.toLong())
    }

    // Expose cache reader counters for diagnostics.
    AsyncFunction("getCacheReaderCounters") {
      val ctx = appContext.reactContext ?: return@AsyncFunction null
      VaultCacheReader.readerCounters(ctx)
    }

    // Open the system autofill settings screen so the user can select this
    // app as their autofill provider. Tries multiple intents in turn.
    AsyncFunction("openAutofillSettings") {
      val ctx = appContext.reactContext ?: return@AsyncFunction "no_context"
      val pkg = ctx.packageName

      // Strategy 1: ACTION_REQUEST_SET_AUTOFILL_SERVICE — the autofill service picker.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Any exception, such as no activity handling the intent, falls through to the next
        // strategy, so the returned string names whichever screen actually opened.
        try {
          val intent = android.content.Intent(android.provider.Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE).apply {
            // The package URI names this app as the autofill service being requested.
            data = android.net.Uri.parse("package:$pkg")
            // NEW_TASK is needed because startActivity is called on the React context, not an
            // Activity.
            flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
          }
          ctx.startActivity(intent)
          Log.i(TAG, "openAutofillSettings: opened autofill-service request")
          return@AsyncFunction "autofill_picker"
        } catch (e: Exception) {
          Log.w(TAG, "openAutofillSettings: autofill-service intent failed: ${e.message}")
        }
      }

      // Strategy 2: ACTION_CREDENTIAL_PROVIDER — Android 14+ unified provider list.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        try {
          val intent = android.content.Intent("android.settings.CREDENTIAL_PROVIDER").apply {
            flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
          }
          ctx.startActivity(intent)
          Log.i(TAG, "openAutofillSettings: opened credential-provider settings")
          return@AsyncFunction "credential_provider"
        } catch (e: Exception) {
          Log.w(TAG, "openAutofillSettings: credential-provider intent failed: ${e.message}")
        }
      }

      // Strategy 3: Generic fallback — ACTION_SETTINGS.
      try {
        val intent = android.content.Intent(android.provider.Settings.ACTION_SETTINGS).apply {
          flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
        }
        ctx.startActivity(intent)
        Log.i(TAG, "openAutofillSettings: opened generic settings (fallback)")
        return@AsyncFunction "general_settings"
      } catch (e: Exception) {
        Log.w(TAG, "openAutofillSettings: all strategies failed: ${e.message}")
        return@AsyncFunction "failed"
      }
    }

    // Check if Chrome's "Autofill services" setting is enabled by querying
    // Chrome's content provider. Returns false if Chrome is not installed
    // or the provider is unreachable.
    AsyncFunction("isChromeThirdPartyAutofillEnabled") {
      val ctx = appContext.reactContext ?: return@AsyncFunction false
      try {
        val uri = android.net.Uri.Builder()
          .scheme("content")
          .authority("com.android.chrome.AutofillThirdPartyModeContentProvider")
          .path("autofill_third_party_mode")
          .build()
        val cursor = ctx.contentResolver.query(
          uri,
          arrayOf("autofill_third_party_state"),
          null,
          null,
          null
        )
        // use closes the cursor on every path, including the early return. A null cursor resolves
        // false.
        cursor?.use {
          if (it.moveToFirst()) {
            val colIndex = it.getColumnIndex("autofill_third_party_state")
            // getColumnIndex returns -1 when the provider does not expose the column. That case is
            // treated as disabled.
            if (colIndex != -1) {
              // value 1 = enabled
              return@AsyncFunction it.getInt(colIndex) == 1
            }
          }
        }
        false
      } catch (e: Exception) {
        Log.w(TAG, "isChromeThirdPartyAutofillEnabled: query failed: ${e.message}")
        false
      }
    }

    // Open Chrome's autofill services settings so the user can enable
    // third-party autofill for Chrome forms.
    AsyncFunction("openChromeThirdPartyAutofillSettings") {
      val ctx = appContext.reactContext ?: return@AsyncFunction "no_context"
      try {
        // setPackage restricts the match to Chrome. If Chrome is missing or has no matching
        // activity, startActivity throws and the result is unavailable.
        val intent = android.content.Intent("android.intent.action.APPLICATION_PREFERENCES").apply {
          addCategory("android.intent.category.DEFAULT")
          addCategory("android.intent.category.APP_BROWSER")
          addCategory("android.intent.category.PREFERENCE")
          setPackage("com.android.chrome")
          flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
        }
        ctx.startActivity(intent)
        Log.i(TAG, "openChromeThirdPartyAutofillSettings: opened Chrome autofill settings")
        "opened"
      } catch (e: Exception) {
        Log.w(TAG, "openChromeThirdPartyAutofillSettings: failed: ${e.message}")
        "unavailable"
      }
    }

    // Store a user-confirmed association between a credential ID and an
    // Android package name.
    AsyncFunction("saveUserAssociation") { credentialId: String, packageName: String ->
      val ctx = appContext.reactContext ?: return@AsyncFunction
      AssociationStore.add(ctx, packageName, credentialId, "user")
    }

    // Return the stored user associations as a JSON array string.
    AsyncFunction("getUserAssociations") {
      val ctx = appContext.reactContext ?: return@AsyncFunction "[]"
      AssociationStore.readJson(ctx)
    }

    // Remove a user association between a credential and an Android app.
    AsyncFunction("removeUserAssociation") { credentialId: String, packageName: String ->
      val ctx = appContext.reactContext ?: return@AsyncFunction
      AssociationStore.remove(ctx, packageName, credentialId)
    }

    // Fetch the installed application's icon from PackageManager. Returns a
    // data:image/png;base64,... string, or null if resolution fails.
    AsyncFunction("getAppIcon") { packageName: String ->
      val ctx = appContext.reactContext ?: return@AsyncFunction null

      try {
        val drawable = ctx.packageManager.getApplicationIcon(packageName)
        // The icon is always rendered at 96x96, whatever its intrinsic size.
        val bitmap = android.graphics.Bitmap.createBitmap(96, 96, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        // A drawable's default bounds are empty and would draw nothing, so the bounds must be set
        // before draw.
        drawable.setBounds(0, 0, 96, 96)
        drawable.draw(canvas)
        val stream = java.io.ByteArrayOutputStream()
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, stream)
        // Recycling is only safe here because the PNG bytes are already in the stream.
        bitmap.recycle()
        "data:image/png;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
      } catch (e: Exception) {
        null
      }
    }

    // Configure the DAL resolver and resolve the given domains in the background.
    AsyncFunction("triggerDALSync") {
      domainsJson: String,
      authToken: String,
      apiBaseUrl: String,
      dalCdnUrl: String ->
      val ctx = appContext.reactContext ?: return@AsyncFunction null

      // Resolver settings are applied before the domain list is parsed, so they take effect even
      // when parsing fails or the list is empty.
      DALResolver.authToken = authToken
      DALResolver.apiBaseUrl = apiBaseUrl
      // A blank URL is passed to the resolver as null, while the raw string, blank or not, is what
      // gets persisted.
      DALResolver.dalCdnUrl = dalCdnUrl.takeUnless { it.isBlank() }
      DALResolver.persistCdnUrl(ctx, dalCdnUrl)

      // Any parse or element error discards the whole list rather than keeping the elements
      // already read.
      val domains = try {
        val array = JSONArray(domainsJson)
        List(array.length()) { array.getString(it) }
      } catch (_: Exception) {
        // Invalid JSON — treat as no domains.
        emptyList<String>()
      }
      if (domains.isNotEmpty()) {
        DALResolver.resolveDomainsInBackground(ctx, domains)
      }
    }

    // Expire the cached credential data.
    AsyncFunction("clearAutofillCredentialData") {
      val ctx = appContext.reactContext ?: return@AsyncFunction
      VaultCacheReader.expireCredentialCache(ctx)
    }

    // Full autofill wipe: cache, master key, session tokens, DAL cache,
    // user app associations and the pending identity.
    AsyncFunction("wipeAutofillData") {
      // Steps run in order, and an exception in any step skips all later ones.
      val ctx = appContext.reactContext ?: return@AsyncFunction null

      // 1. Delete the cache from internal storage.
      VaultCacheReader.deleteCache(ctx)

      // 2. Delete the master key.
      SecureMasterKeyStore.delete(ctx)

      // 3. Delete session tokens.
      SessionTokenStore.delete(ctx)

      // 4. Delete DAL resolver cache.
      DALResolver.clearCache(ctx)

      // 5. Delete user association data.
      AssociationStore.clear(ctx)

      // 6. Delete the pending identity.
      PendingIdentityStore(ctx.noBackupFilesDir).deleteIdentity()
    }

    // Root/compromise detection.
    AsyncFunction("isDeviceCompromised") {
      DeviceIntegrityCheck.isCompromised()
    }

    // One-time cleanup on first initialization: removes any cache and
    // master key left over, then marks the app as initialized.
    AsyncFunction("cleanupOrphanedData") {
      val ctx = appContext.reactContext ?: return@AsyncFunction null

      val prefs = ctx.getSharedPreferences("dorbeza_autofill_init", android.content.Context.MODE_PRIVATE)
      // Once the flag is set, later calls resolve null without deleting anything.
      if (prefs.getBoolean("initialized", false)) return@AsyncFunction null

      // If either delete throws, the flag is never written, so the cleanup is retried on the next
      // call.
      VaultCacheReader.deleteCache(ctx)
      SecureMasterKeyStore.delete(ctx)

      // Mark as initialized so this check only runs once.
      prefs.edit().putBoolean("initialized", true).commit()
    }

    // Run a passkey assertion ceremony from the current activity.
    AsyncFunctionWithPromise("getPasskeyAssertion") { credentialIdJson: String, promise: Promise ->
      val activity = appContext.currentActivity
      if (activity == null) {
        // Only this path settles the promise directly. Otherwise PasskeyAuthenticator receives it
        // and must settle it.
        promise.reject("ERR_PASSKEY_FAILED", "No active activity for passkey ceremony", null)
        return@AsyncFunctionWithPromise
      }
      PasskeyAuthenticator.assert(activity, credentialIdJson, promise)
    }

    // Register a new passkey from the current activity.
    AsyncFunctionWithPromise("createPasskey") { registerRequestJson: String, promise: Promise ->
      val activity = appContext.currentActivity
      if (activity == null) {
        promise.reject("ERR_PASSKEY_FAILED", "No active activity for passkey ceremony", null)
        return@AsyncFunctionWithPromise
      }
      PasskeyAuthenticator.register(activity, registerRequestJson, promise)
    }
  }

  companion object {
    private const val TAG = "AutofillModule"

    // Static accessor for callers outside the Expo module bridge.
    fun readUserAssociations(context: Context): List<UserAppAssociation> {
      return AssociationStore.read(context)
    }
  }
}
