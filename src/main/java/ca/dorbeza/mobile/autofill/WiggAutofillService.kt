package ca.dorbeza.mobile.autofill

import android.os.Build
import android.os.CancellationSignal
import android.service.autofill.AutofillService
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.util.Log
import android.view.autofill.AutofillId
import ca.dorbeza.mobile.R

/**
 * The Android Autofill Framework service.
 *
 * Builds {@link FillResponse}s from the decrypted vault cache and answers save requests.
 */
class WiggAutofillService : AutofillService() {
  /**
   * Master key cached after the first successful read; zeroed and dropped on disconnect.
   */
  private var masterKey: ByteArray? = null

  override fun onFillRequest(
    request: FillRequest,
    cancellationSignal: CancellationSignal,
    callback: FillCallback,
  ) {
    Log.i(TAG, "onFillRequest: entered")
    try {
    // The last fill context describes the screen being filled now.
    val context = request.fillContexts.lastOrNull()
    val structure = context?.structure
    if (structure == null) {
      Log.i(TAG, "onFillRequest: no AssistStructure -> null")
      callback.onSuccess(null)
      return
    }

    // The web domain is only kept when the reporting browser is trusted to supply it.
    val parsed = withTrustedWebDomain(StructureParser.parse(structure))
    Log.i(TAG, "onFillRequest: webDomain=${parsed.webDomain != null}" +
      " usernameField=${parsed.usernameField != null}" +
      " passwordField=${parsed.passwordField != null}" +
      " newPassword=${parsed.isSignupForm}")
    if (!parsed.hasFillableFields) {
      Log.i(TAG, "onFillRequest: no fillable fields -> null")
      callback.onSuccess(null)
      return
    }
    val usernameId = parsed.usernameField?.autofillId
    val passwordId = parsed.passwordField?.autofillId
    // An unknown package is passed on as an empty string.
    val requestingPackage = parsed.packageName ?: ""

    // A missing key offers the sign-in entry instead of credentials.
    val key = getMasterKey()
    if (key == null) {
      Log.i(TAG, "onFillRequest: no master key -> sign-in entry")
      callback.onSuccess(signInResponse(usernameId, passwordId, requestingPackage))
      return
    }

    // master-key loaded -> go straight to the cache
    val cache: ParsedCache
    try {
      // A stale or malformed cache both lead to the sign-in entry; any other failure gives no
      // fill.
      cache = VaultCacheReader.readAndValidateCache(this, key)
    } catch (e: CacheError.Stale) {
      // A stale cache needs the app to be reopened: offer the same entry as a sign-in.
      Log.i(TAG, "onFillRequest: cache stale -> reopen entry")
      callback.onSuccess(signInResponse(usernameId, passwordId, requestingPackage))
      return
    } catch (e: CacheError.MalformedEntry) {
      Log.i(TAG, "onFillRequest: cache refused -> reopen entry")
      callback.onSuccess(signInResponse(usernameId, passwordId, requestingPackage))
      return
    } catch (_: Throwable) {
      // cache missing/unreadable -> no fill
      Log.w(TAG, "onFillRequest: cache unavailable -> null")
      callback.onSuccess(null)
      return
    }
    Log.i(TAG, "onFillRequest: cache has ${cache.entries.size} entries")
    try {
      respondFromCache(parsed, cache, cancellationSignal, callback)
    } finally {
      // The plaintext password bytes are zeroed once the response has been handed off.
      for (entry in cache.entries) CryptoHelper.zeroMemory(entry.passwordBytes)
    }
    } catch (e: Throwable) {
      // Never let an exception escape to the framework; answer with "no fill" instead.
      Log.e(TAG, "onFillRequest: unexpected failure -> null", e)
      // The callback may already have been answered before the failure, and a second answer can
      // throw; that is swallowed here.
      try {
        callback.onSuccess(null)
      } catch (callbackError: Throwable) {
        Log.e(TAG, "onFillRequest: callback also failed", callbackError)
      }
    }
  }

  // --- helpers ---

  /**
   * Returns the cached master key, reading it from the secure store on first use.
   */
  @Synchronized
  private fun getMasterKey(): ByteArray? {
    // Only a non-null key is kept, so while the store has no key every request reads the store
    // again.
    masterKey?.let { return it }
    return try {
      val loaded = SecureMasterKeyStore.read(this)
      masterKey = loaded
      Log.i(TAG, if (loaded == null) "getMasterKey: not in store" else "getMasterKey: loaded ok")
      masterKey
    } catch (e: Throwable) {
      Log.w(TAG, "getMasterKey: read threw (${e.message})")
      null
    }
  }

  /**
   * Rows are added in a fixed order: matched credentials or the unlock row, then the signup row,
   * then the picker or guesses. The caller zeroes the cache entries after this returns.
   */
  private fun respondFromCache(
    parsed: ParsedStructure,
    cache: ParsedCache,
    cancellationSignal: CancellationSignal,
    callback: FillCallback,
  ) {
    val usernameId = parsed.usernameField?.autofillId
    val passwordId = parsed.passwordField?.autofillId
    val requestingPackage = parsed.packageName ?: ""
    // Cancellation is checked only here; once matching starts, the response is always delivered.
    if (cancellationSignal.isCanceled) {
      Log.i(TAG, "onFillRequest: cancelled -> null")
      callback.onSuccess(null)
      return
    }

    val matchedEntries = matchEntries(parsed, cache)
    // When auth is required, matched credentials are offered behind a single unlock row.
    val requireAuth = ca.dorbeza.mobile.autofill.AutofillConfig.isRequireAuth(this)
    Log.i(TAG, "onFillRequest: matched ${matchedEntries.size} entries, requireAuth=$requireAuth")

    val datasets: MutableList<android.service.autofill.Dataset> = ArrayList()
    // If the builder returns no unlock row, matched credentials are not offered at all.
    if (matchedEntries.isNotEmpty() && requireAuth) {
      FillResponseBuilder.pickerDataset(
        this, usernameId, passwordId, requestingPackage,
        getString(R.string.autofill_unlock_to_fill),
        getString(R.string.autofill_unlock_to_fill_hint),
        1201,
      )?.let { datasets.add(it) }
    } else if (matchedEntries.isNotEmpty()) {
      datasets.addAll(FillResponseBuilder.credentialDatasets(matchedEntries, usernameId, passwordId, packageName))
    }
    // signup branch: new-password form -> offer a generated password row
    val writable = writableState(parsed)
    // The signup row needs API 28+, a new-password form and a writable state other than NO.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && parsed.isSignupForm &&
      writable != Writable.NO) {
      val site = siteName(parsed)
      val localized = SaveFlow.localized(this)
      // A full local queue replaces the generate row with an explanation.
      val signup = if (writable == Writable.QUEUE_FULL) {
        // Absent field ids are dropped, and an id shared by two roles appears once.
        FillResponseBuilder.queueFullDataset(
          localized, listOfNotNull(usernameId, passwordId, parsed.form.newPasswordId).distinct(),
        )
      } else {
        // A native app passes its verified domain, if any, to the generated row.
        val verifiedDomain = if (parsed.webDomain == null) {
          // A verified domain is looked up only for native apps, not for web pages.
          parsed.packageName?.let { SaveFlow.verifiedAppDomain(this, it) }
        } else null
        FillResponseBuilder.generateDataset(localized, parsed, site, verifiedDomain)
      }
      signup?.let { datasets.add(it) }
      Log.i(TAG, "onFillRequest: new-password form -> generate row (queueFull=${writable == Writable.QUEUE_FULL})")
    }
    if (matchedEntries.isEmpty()) {
      if (parsed.webDomain != null || isBrowserPackage(parsed.packageName)) {
        // Browser or web-domain case: offer the picker.
        FillResponseBuilder.pickerDataset(
          this, usernameId, passwordId, requestingPackage,
          getString(R.string.autofill_picker_cta),
          getString(R.string.autofill_picker_cta_hint),
          1102,
        )?.let { datasets.add(it) }
      } else if (parsed.packageName != null) {
        // Native app with no match: up to 3 heuristic guesses among type-0 entries
        // scoring at least 10, best first, plus the picker.
        val candidates = cache.entries.filter { it.entryType == 0 }
          .map { entry -> entry to HeuristicMatcher.score(parsed.packageName, entry) }
          .filter { (_, score) -> score >= HeuristicMatcher.MATCH_THRESHOLD }
          .sortedByDescending { it.second }
          .take(3)
          .map { it.first }
        Log.i(TAG, "onFillRequest: native app, no match -> ${candidates.size} guesses + picker")
        FillResponseBuilder.suggestionDatasets(
          this, candidates, usernameId, passwordId, requestingPackage,
          getString(R.string.autofill_picker_cta),
          getString(R.string.autofill_picker_cta_hint),
        ).let { datasets.addAll(it) }
      }
    }
    // Save capture is requested on API 28+ only while the queue can still take writes.
    val saveInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && writable == Writable.YES) {
      FillResponseBuilder.saveInfo(SaveFlow.localized(this), parsed, saveSiteLine(parsed))
    } else null
    val response = FillResponseBuilder.respond(datasets, saveInfo)
    Log.i(TAG, "onFillRequest: responding (rows=${datasets.size}, save=${saveInfo != null})")
    callback.onSuccess(response)

    // Remember the app's association with every matched entry, off the calling thread.
    val pkgName = parsed.packageName
    // Associations are recorded only for native apps with a direct match, and never while auth is
    // required.
    if (pkgName != null && parsed.webDomain == null && matchedEntries.isNotEmpty() &&
      !requireAuth) {
      // Only the ids are handed to the thread; the entries' password bytes are zeroed as soon as
      // this method returns.
      val entryIds = matchedEntries.map { it.id }
      Thread { for (entryId in entryIds) AssociationStore.add(this, pkgName, entryId, "dal") }.start()
    }
  }

  // --- onSaveRequest ---

  override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
    // Below API 28 a save is acknowledged without doing anything.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) { callback.onSuccess(); return }
    val context = try {
      submittedFrom(request)
    } catch (e: Throwable) {
      Log.e(TAG, "onSaveRequest: could not read the form", e); null
    }
    if (context == null) {
      Log.i(TAG, "onSaveRequest: no password submitted")
      callback.onSuccess(); return
    }
    // Decide off the main thread; anything not answered directly goes to the save sheet.
    Thread {
      try {
        val identity = PendingIdentityStore(noBackupFilesDir).readIdentity()
        if (identity != null &&
          !ca.dorbeza.mobile.autofill.AutofillConfig.isRequireAuth(this) &&
          !DeviceIntegrityCheck.isCompromised()) {
          val decided = SaveFlow.decide(this, context, identity)
          // Without an identity, with auth required or on a compromised device, the save always
          // goes to the sheet.
          if (decided != null && answeredWithoutSheet(decided, context, identity, callback)) return@Thread
        }
        callback.onSuccess(saveSheet(context, startFailed = false))
      } catch (e: Throwable) { Log.e(TAG, "onSaveRequest: unexpected failure", e); try { callback.onSuccess() } catch (_: Throwable) {} }
    }.start()
  }

  /**
   * Answers a save the service can resolve without showing the save sheet.
   * Returns whether the callback was answered.
   */
  private fun answeredWithoutSheet(
    decided: SaveFlow.Decided,
    submitted: SaveFlow.Submitted,
    identity: PendingIdentityStore.Identity,
    callback: SaveCallback,
  ): Boolean {
    // Returns false only before the callback has been touched, so the caller can still answer with
    // the save sheet; every path that returns true has answered.
    when (val offer = decided.offer) {
      SaveDecision.Offer.Nothing -> callback.onSuccess()
      SaveDecision.Offer.AlreadyInVault -> {
        toast(R.string.autofill_already_in_vault)
        callback.onSuccess()
      }
      is SaveDecision.Offer.AlreadyKept -> {
        // A username to add to an already kept record is written here directly.
        if (offer.addUsername != null) {
          val kept = decided.kept.firstOrNull { it.header.recordId == offer.record.recordId }
            ?: return false
          val written = withKey { key -> PendingAutofillWrites.replaceUsername(
            PendingWriteStore.forNoBackupDir(noBackupFilesDir), key, kept, offer.addUsername) }
          // A null here means the store had no key; the save then falls through to the sheet.
          if (written == null) return false
        }
        toast(R.string.autofill_already_kept)
        callback.onSuccess()
      }
      is SaveDecision.Offer.ReplaceKeptUsername, is SaveDecision.Offer.Update -> return false
      is SaveDecision.Offer.Save -> {
        // Below API 30, a new credential for a verified site with a username is queued directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || !offer.verifiedSite ||
          submitted.username.isEmpty()) {
          return false
        }
        // A null result (no key) is neither Written nor Failed, so the sheet opens with
        // startFailed = false.
        val written = withKey { key ->
          val store = PendingWriteStore.forNoBackupDir(noBackupFilesDir)
          // The identity is read again at write time and passed to stillBound together with the
          // one read when the save began.
          val freshIdentity = PendingAutofillWrites.stillBound(
            identity, PendingIdentityStore(noBackupFilesDir).readIdentity())
          PendingAutofillWrites.appendCreate(
            store, freshIdentity, key, PendingAutofillWrites.CreateFields(
              label = submitted.host ?: "",
              url = submitted.host?.let { "https://$it" } ?: "",
              username = submitted.username,
              password = submitted.password,
              source = PendingAutofillWrites.Source.TYPED,
              null,
            ),
            System.currentTimeMillis(),
          )
        }
        if (written is PendingAutofillWrites.Outcome.Written) {
          toast(R.string.autofill_save_success)
          callback.onSuccess()
        } else callback.onSuccess(saveSheet(submitted, startFailed = written is
          PendingAutofillWrites.Outcome.Failed))
      }
    }
    return true
  }

  /**
   * Reads a fresh key from the store and zeroes it after the block, leaving the cached masterKey
   * untouched. Returns null when the store has no key, which callers treat the same as "not
   * written". A throw from the store is not caught here.
   */
  private fun <T> withKey(block: (ByteArray) -> T): T? {
    val key = SecureMasterKeyStore.read(this) ?: return null
    return try { block(key) } finally { ca.dorbeza.mobile.autofill.CryptoHelper.zeroMemory(key) }
  }

  private fun toast(messageId: Int) {
    // Toasts are posted to the main looper because saves are decided on a worker thread.
    android.os.Handler(mainLooper).post {
      android.widget.Toast.makeText(SaveFlow.localized(this), messageId,
        android.widget.Toast.LENGTH_LONG).show()
    }
  }

  private fun saveSheet(submitted: SaveFlow.Submitted, startFailed: Boolean): android.content.IntentSender {
    val token = SaveHandoff.put(submitted)
    val intent = android.content.Intent(this, SavePasswordActivity::class.java)
      .putExtra("ca.dorbeza.mobile.autofill.save.TOKEN", token)
      .putExtra("ca.dorbeza.mobile.autofill.save.START_FAILED", startFailed)
    // The intent carries only the handoff token, never the submitted password.
    return android.app.PendingIntent.getActivity(
      this, 1600, intent,
      android.app.PendingIntent.FLAG_CANCEL_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE,
    ).intentSender
  }

  /**
   * Shared by the missing-key, stale-cache and malformed-cache cases. With no picker row, the
   * response carries no datasets.
   */
  private fun signInResponse(
    usernameId: AutofillId?,
    passwordId: AutofillId?,
    requestingPackage: String,
  ): FillResponse? {
    val pickerDataset = FillResponseBuilder.pickerDataset(
      this,
      usernameId,
      passwordId,
      requestingPackage,
      getString(R.string.autofill_login_required),
      getString(R.string.autofill_login_subtitle),
      1001,
    )
    return FillResponseBuilder.respond(listOfNotNull(pickerDataset), null)
  }

  private fun appLabel(pkg: String): String {
    // An empty package skips the lookup; an unknown package also yields "".
    if (pkg.isEmpty()) {
      return ""
    }
    return runCatching {
      packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
    }.getOrDefault("")
  }

  private fun extractDomain(url: String): String {
    return try {
      url.lowercase()
        .trim()
        .removePrefix("https://")
        .removePrefix("http://")
        .substringBefore("/")
        .substringBefore(":")
    } catch (e: Exception) {
      url.lowercase()
    }
  }

  // Exact host or any subdomain of the entry's host.
  private fun domainMatches(entryDomain: String, requestDomain: String): Boolean {
    val entryLower = entryDomain.lowercase()
    val requestLower = requestDomain.lowercase()
    if (entryLower == requestLower) {
      return true
    }
    // "login.example.com" matches an entry for "example.com", but "badexample.com" does not,
    // because the dot is required.
    if (requestLower.endsWith(".$entryLower")) {
      return true
    }
    return false
  }

  private fun matchEntries(parsed: ParsedStructure, cache: ParsedCache): List<CacheEntry> {
    val webDomain = parsed.webDomain
    val packageName = parsed.packageName
    if (webDomain != null) {
      return cache.entries.filter { entry ->
        entry.url.isNotEmpty() && domainMatches(extractDomain(entry.url), webDomain)
      }
    }
    if (packageName != null) {
      // Associations from the cache and from the module are merged, with duplicates removed.
      val associations = (cache.userAssociations + ExpoAutofillProviderModule.readUserAssociations(this)).distinct()
      return AppDomainMatcher.findMatchingEntries(this, packageName, cache.entries, associations)
    }
    // Neither a web domain nor a package: nothing can match.
    return emptyList()
  }

  /** The web domain, else the requesting app's label when it has one. */
  private fun siteName(parsed: ParsedStructure): String? = when {
    parsed.webDomain != null -> parsed.webDomain
    parsed.packageName != null -> appLabel(parsed.packageName).takeIf { it.isNotEmpty() }
    else -> null
  }

  private fun saveSiteLine(parsed: ParsedStructure): FillResponseBuilder.SaveSiteLine {
    // A trusted web domain or a verified app domain is shown as verified; otherwise the app label,
    // or the raw package when there is no label.
    parsed.webDomain?.let { return FillResponseBuilder.SaveSiteLine(it, true) }
    val requestingPackage = parsed.packageName ?: ""
    SaveFlow.verifiedAppDomain(this, requestingPackage)?.let {
      return FillResponseBuilder.SaveSiteLine(it, true)
    }
    val label = appLabel(requestingPackage)
    return FillResponseBuilder.SaveSiteLine(if (label.isNotEmpty()) label else requestingPackage, false)
  }

  /** Extract the submitted username, password, domain and requesting package from the save request. */
  private fun submittedFrom(request: SaveRequest): SaveFlow.Submitted? {
    val contexts = request.fillContexts
    val structure = contexts.lastOrNull()?.structure ?: return null
    val full = withTrustedWebDomain(StructureParser.parse(structure))
    // Values of every context are merged; later contexts win.
    val textValues = contexts.fold(emptyMap<android.view.autofill.AutofillId, String>()) { acc, ctx ->
      acc + StructureParser.textValues(ctx.structure)
    }
    // The password field is chosen in this order: new password, current password, then the generic
    // password field.
    val formId = full.form.newPasswordId
      ?: full.form.currentPasswordId
      ?: full.passwordField?.autofillId
      ?: return null
    val password = textValues[formId] ?: ""
    if (password.isEmpty()) {
      return null
    }
    // The username comes from the newest context that has a non-blank one.
    val matchingResult = contexts.asReversed().firstNotNullOfOrNull { ctx ->
      val parsed = StructureParser.parse(ctx.structure)
      (parsed.form.usernameId ?: parsed.usernameField?.autofillId)
        ?.let { textValues[it] }?.takeUnless { it.isBlank() }
    } ?: ""
    val username = matchingResult.trim()
    val requestingPackage = full.packageName ?: ""
    // A browser whose web domain was dropped as untrusted yields no save at all.
    if (full.webDomain == null && isBrowserPackage(requestingPackage)) return null
    // Null when neither a trusted web domain nor a verified app domain is known.
    val siteDomain = full.webDomain ?: SaveFlow.verifiedAppDomain(this, requestingPackage)
    return SaveFlow.Submitted(username, password, siteDomain, requestingPackage,
      filledEntryIds = request.datasetIds ?: emptyList(),
      keptRecordId = request.clientState?.getString("wigg_kept_record_id"))
  }

  /** Drops the web domain unless the reporting browser is trusted to supply it. */
  private fun withTrustedWebDomain(parsed: ParsedStructure): ParsedStructure {
    if (parsed.webDomain != null) {
      val requestingPackage = parsed.packageName
      val installed = requestingPackage?.let { SigningCertVerifier.installed(this, it) }
      // installed is null when the structure reported no package.
      if (!PrivilegedBrowsers.trustsWebDomain(requestingPackage, installed)) {
        return parsed.copy(webDomain = null)
      }
    }
    return parsed
  }

  /** Whether a captured credential could be queued: needs API 28+, an identity and room in the queue. */
  private fun writableState(parsed: ParsedStructure): Writable {
    // A compromised device or API below 28 is never writable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !DeviceIntegrityCheck.isCompromised()) {
      if (parsed.webDomain == null && isBrowserPackage(parsed.packageName)) {
        return Writable.NO
      }
      val identity = PendingIdentityStore(noBackupFilesDir).readIdentity() ?: return Writable.NO
      // A failure to count the queue is treated as not writable.
      val confirmed = runCatching {
        PendingWriteStore.forNoBackupDir(noBackupFilesDir).confirmedCount(identity.userTag)
      }.getOrNull()
      if (confirmed != null) {
        // A queue holding 100 or more confirmed writes for this user is full.
        return if (confirmed >= PendingWriteStore.CONFIRMED_CAP) Writable.QUEUE_FULL else Writable.YES
      }
      return Writable.NO
    }
    return Writable.NO
  }

  override fun onDisconnected() {
    super.onDisconnected()
    // The cached key is zeroed before the reference is dropped.
    masterKey?.let { CryptoHelper.zeroMemory(it) }
    masterKey = null
  }

  companion object {
    private const val TAG = "WiggAutofill"

    fun isBrowserPackage(pkg: String?): Boolean = PrivilegedBrowsers.isBrowser(pkg)
  }

  /**
   * YES allows save capture and the generate row; QUEUE_FULL shows only the explanation row; NO
   * offers neither.
   */
  private enum class Writable { YES, QUEUE_FULL, NO }
}
