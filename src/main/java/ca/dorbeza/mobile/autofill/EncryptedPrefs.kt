package ca.dorbeza.mobile.autofill

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

/**
 * String preferences whose values are sealed by a Keystore key ([KeystoreCrypto]) before they
 * reach the SharedPreferences file [name]. Every change is committed before the call returns.
 */
class EncryptedPrefs private constructor(
    private val prefs: SharedPreferences,
    private val crypto: KeystoreCrypto,
) {
    companion object {
        fun create(context: Context, name: String, crypto: KeystoreCrypto = KeystoreCrypto.DEFAULT): EncryptedPrefs =
            EncryptedPrefs(context.getSharedPreferences(name, Context.MODE_PRIVATE), crypto)
    }

    /** [defValue] when the key is absent or its value no longer decrypts (the Keystore key is gone). */
    fun getString(key: String, defValue: String?): String? {
        val sealed = prefs.getString(key, null) ?: return defValue
        return try {
            String(crypto.decrypt(Base64.decode(sealed, Base64.NO_WRAP)), Charsets.UTF_8)
        } catch (_: Exception) {
            defValue
        }
    }

    fun putString(key: String, value: String) {
        val sealed = crypto.encrypt(value.toByteArray(Charsets.UTF_8))
        prefs.edit().putString(key, Base64.encodeToString(sealed, Base64.NO_WRAP)).commit()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).commit()
    }

    fun clear() {
        prefs.edit().clear().commit()
    }
}
