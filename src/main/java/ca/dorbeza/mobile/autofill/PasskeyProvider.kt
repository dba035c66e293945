package ca.dorbeza.mobile.autofill

import android.util.Base64
import androidx.credentials.provider.CallingAppInfo
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/**
 * Passkey provider: parse WebAuthn create/get option JSON, mint P-256
 * passkeys, and assemble W3C PublicKeyCredential response JSON.
 *
 * App callers are identified by an android:apk-key-hash:<base64url
 * SHA-256 of the first signing cert> origin or by their uppercase
 * colon-hex signing-certificate fingerprints.
 */
object PasskeyProvider {
    /** A parsed navigator.credentials.create() request. */
    data class CreationParams(
        val rpId: String,
        val rpName: String,
        val userId: String,  // base64url
        val userName: String,
        val userDisplayName: String,
        val challengeB64Url: String,
        val supportsES256: Boolean,
    )

    /**
     * A parsed navigator.credentials.get() request.
     */
    data class RequestParams(
        val rpId: String,
        val challengeB64Url: String,
        val allowCredentialIds: List<String>,  // base64url credential ids
    )

    /** Fixed self-check message; a constant, not a secret. */
    private val SELF_CHECK = "dorbeza-passkey-self-check-v1".toByteArray()

    /** syntactically validates base64url data as a WebAuthn user handle. */
    private fun canonicalUserHandle(userId: String): String? {
        val decoded = runCatching { WebAuthnBuilder.base64UrlDecode(userId) }.getOrNull()
            ?: return null
        /**
         * Handles must be 1 to 64 bytes. Returning the re-encoded value keeps one form of each
         * handle, not the caller's spelling.
         */
        if (decoded.isEmpty() || decoded.size > 64) return null
        return WebAuthnBuilder.base64UrlEncode(decoded)
    }

    fun parseCreationOptions(requestJson: String): CreationParams? = try {
        val root = JSONObject(requestJson)
        val rp = root.getJSONObject("rp")
        val user = root.getJSONObject("user")
        val rpId = rp.getString("id")
        val rpName = rp.optString("name", rpId)
        // reject oversized rpId/user fields.
        if (VaultFieldLimits.oversizedPasskeyField(
                rpId, rpName, user.optString("name", ""), user.getString("id")) != null) {
            return null
        }
        val userId = user.getString("id")
        // An undecodable or out-of-range user id rejects the whole request rather than being
        // stored as given.
        val canonicalUserId = canonicalUserHandle(userId) ?: return null
        val userName = PasskeyPolicy.displayField(user.optString("name", ""))
        val params = root.optJSONArray("pubKeyCredParams")
        // ES256 is COSE algorithm -7. An absent or empty pubKeyCredParams counts as supporting it.
        val supportsEs256 = params == null || params.length() == 0 ||
            (0 until params.length()).any { params.optJSONObject(it)?.optInt("alg", 0) == -7 }
        CreationParams(
            rpId = rpId,
            rpName = PasskeyPolicy.displayField(rpName),
            userId = canonicalUserId,
            userName = userName,
            userDisplayName = PasskeyPolicy.displayField(user.optString("displayName", userName)),
            challengeB64Url = root.getString("challenge"),
            supportsES256 = supportsEs256,
        )
    } catch (_: Exception) {
        null
    }

    fun parseRequestOptions(requestJson: String): RequestParams? = try {
        val root = JSONObject(requestJson)
        val allowIds = mutableListOf<String>()
        val allowCreds = root.optJSONArray("allowCredentials")
        if (allowCreds != null) {
            for (i in 0 until allowCreds.length()) {
                // Non-object entries and empty ids are skipped. A list made only of those ends up
                // empty, and an empty list lets matches() accept any credential id for the rpId.
                val cred = allowCreds.optJSONObject(i) ?: continue
                val id = cred.optString("id", "")
                if (id.isNotEmpty()) allowIds.add(id)
            }
        }
        RequestParams(
            rpId = root.getString("rpId"),
            challengeB64Url = root.getString("challenge"),
            allowCredentialIds = allowIds,
        )
    } catch (_: Exception) {
        null
    }

    /** A passkey minted for storage plus the response to hand back to the RP. */
    class MintedPasskey(
        val credentialIdB64Url: String,
        val privateKeyB64: String,  // standard base64 (no wrap) for vault storage
        val publicKeyB64: String,   // 65-byte uncompressed point, standard base64
        val registrationResponseJson: String,
    ) {
        // Only the credential id, so key material never ends up in logs.
        override fun toString(): String = "MintedPasskey($credentialIdB64Url)"
    }

    /**
     * Mint a passkey for params.rpId, whose authenticatorData carries
     * flags UP|UV|AT (0x45), with "none" attestation.
     */
    fun mintPasskey(params: CreationParams, clientData: PasskeyPolicy.ClientData): MintedPasskey {
        // Generated outside the try so the finally block can always wipe the private half, even
        // when the self-check or the Refused branch throws.
        val kp: Pair<ByteArray, ByteArray> = CryptoHelper.generateP256KeyPair()
        return try {
            val (priv, pub) = kp
            // Prove the fresh pair is a valid, matching ECDSA keypair
            // before it is used.
            val sig = CryptoHelper.signP256(priv, SELF_CHECK)
            if (!CryptoHelper.verifyP256(pub, SELF_CHECK, sig)) {
                throw IllegalStateException("minted key pair failed its self-check")
            }

            val credId = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val credIdB64 = WebAuthnBuilder.base64UrlEncode(credId)
            val acd = WebAuthnBuilder.attestedCredentialData(credId,
                WebAuthnBuilder.coseKeyP256(pub))
            // Flags 0x45 are UP (0x01), UV (0x04) and AT (0x40), since attested credential data
            // follows. The sign count starts at 0.
            val authData = WebAuthnBuilder.authenticatorData(params.rpId,
                WebAuthnBuilder.FLAG_USER_PRESENT or WebAuthnBuilder.FLAG_USER_VERIFIED or WebAuthnBuilder.FLAG_ATTESTED_DATA, 0, acd)

            val response = JSONObject()
            when (clientData) {
                is PasskeyPolicy.ClientData.Json ->
                    response.put("clientDataJSON", WebAuthnBuilder.base64UrlEncode(
                        WebAuthnBuilder.clientDataJSON("webauthn.create",
                            params.challengeB64Url, clientData.origin)))
                is PasskeyPolicy.ClientData.BrowserHash -> { /* no clientDataJSON */ }
                PasskeyPolicy.ClientData.Refused ->
                    throw IllegalStateException("no client data for this caller")
            }
            response.put("attestationObject", WebAuthnBuilder.base64UrlEncode(
                WebAuthnBuilder.attestationObjectNone(authData)))
            response.put("transports", JSONArray(listOf("internal", "hybrid")))

            val registration = JSONObject()
            registration.put("id", credIdB64)
            registration.put("rawId", credIdB64)
            registration.put("type", "public-key")
            registration.put("authenticatorAttachment", "platform")
            registration.put("response", response)
            registration.put("clientExtensionResults", JSONObject())

            MintedPasskey(
                credentialIdB64Url = credIdB64,
                privateKeyB64 = Base64.encodeToString(priv, Base64.NO_WRAP),
                publicKeyB64 = Base64.encodeToString(
                    byteArrayOf(0x04) + pub, Base64.NO_WRAP),
                registrationResponseJson = registration.toString(),
            )
        } finally {
            // Wipe the raw private key whether or not minting succeeded.
            CryptoHelper.zeroMemory(kp.first)
        }
    }

    /**
     * Build a get() response for entry, signed with its stored P-256
     * key; authenticatorData carries flags UP|UV and the entry's
     * sign count.
     */
    fun buildAssertionResponseJson(
        entry: CacheEntry,
        request: RequestParams,
        clientData: PasskeyPolicy.ClientData,
    ): String {
        // Flags 5 are UP (0x01) and UV (0x04) with no AT bit, because an assertion carries no
        // attested credential data. entry.url is the rpId hashed here, the same field matches()
        // compares.
        val authData = WebAuthnBuilder.authenticatorData(entry.url,
            WebAuthnBuilder.FLAG_USER_PRESENT or WebAuthnBuilder.FLAG_USER_VERIFIED, entry.signCount, null)
        val clientDataJSON: ByteArray?
        val clientDataHash = when (clientData) {
            is PasskeyPolicy.ClientData.Json -> {
                val json = WebAuthnBuilder.clientDataJSON(
                    "webauthn.get",
                    request.challengeB64Url,
                    clientData.origin,
                )
                clientDataJSON = json
                MessageDigest.getInstance("SHA-256").digest(json)
            }
            is PasskeyPolicy.ClientData.BrowserHash -> {
                clientDataJSON = null
                clientData.hash
            }
            PasskeyPolicy.ClientData.Refused ->
                throw IllegalStateException("no client data for this caller")
        }
        // The WebAuthn assertion signature covers authenticatorData followed by the SHA-256 of
        // clientDataJSON. For BrowserHash that hash comes from the browser and is used unchanged.
        val signedData = authData + clientDataHash
        val signature = CryptoHelper.signP256(entry.privateKeyBytes, signedData)

        val response = JSONObject()
        clientDataJSON?.let {
            response.put("clientDataJSON", WebAuthnBuilder.base64UrlEncode(it))
        }
        response.put("authenticatorData", WebAuthnBuilder.base64UrlEncode(authData))
        response.put("signature", WebAuthnBuilder.base64UrlEncode(signature))
        response.put("userHandle", entry.userHandle)

        val assertion = JSONObject()
        assertion.put("id", entry.credentialId)
        assertion.put("rawId", entry.credentialId)
        assertion.put("type", "public-key")
        assertion.put("authenticatorAttachment", "platform")
        assertion.put("response", response)
        assertion.put("clientExtensionResults", JSONObject())
        return assertion.toString()
    }

    /**
     * The first passkey entry matching rpId and, when the get() request
     * carries allowCredentials, one of its ids.
     */
    fun findMatchingPasskey(entries: List<CacheEntry>, request: RequestParams): CacheEntry? =
        entries.firstOrNull { matches(it, request) }

    fun matches(entry: CacheEntry, request: RequestParams): Boolean {
        // Only entries of type 3 whose url equals rpId exactly qualify. An empty allow list
        // accepts every credential id.
        if (entry.entryType != 3 || entry.url != request.rpId) return false
        return request.allowCredentialIds.isEmpty() ||
            entry.credentialId in request.allowCredentialIds
    }

    /**
     * The caller's android:apk-key-hash origin, derived from the SHA-256
     * of its first signing certificate; null if it can't be read.
     */
    fun appOrigin(callingAppInfo: CallingAppInfo): String? {
        return try {
            val info = callingAppInfo.signingInfo
            // With one signer, the first entry of signingCertificateHistory is the original
            // certificate, so the origin stays stable across key rotation.
            val signers = if (info.hasMultipleSigners()) {
                info.apkContentsSigners
            } else {
                info.signingCertificateHistory
            }
            // A null signer array throws here and the catch turns it into null.
            val cert = signers!!.firstOrNull() ?: return null
            val hash = MessageDigest.getInstance("SHA-256").digest(cert.toByteArray())
            "android:apk-key-hash:" + WebAuthnBuilder.base64UrlEncode(hash)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The caller's signing-certificate fingerprints, uppercase colon-hex
     * SHA-256, paired with whether it has multiple signers.
     */
    fun callerCertificates(callingAppInfo: CallingAppInfo): Pair<List<String>, Boolean> {
        return try {
            val info = callingAppInfo.signingInfo
            val hasMultipleSigners = info.hasMultipleSigners()
            val signers = when {
                hasMultipleSigners -> info.apkContentsSigners
                else -> info.signingCertificateHistory
            }.orEmpty()

            // Each SHA-256 is 32 bytes, so each fingerprint is 32 two-digit hex pairs joined by
            // colons, 95 characters in all.
            signers.map { sig ->
                MessageDigest.getInstance("SHA-256")
                    .digest(sig.toByteArray())
                    .joinToString(":") { "%02X".format(it) }
            } to hasMultipleSigners
        } catch (e: Exception) {
            // Unreadable caller: no fingerprints, so it matches nothing.
            emptyList<String>() to false
        }
    }
}
