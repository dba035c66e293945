/*
 * Stand-in for the device's keystore: a JCA provider named "AndroidKeyStore" holding software keys
 * (Robolectric has none). It serves KeyStore.getInstance("AndroidKeyStore"), the AES KeyGenerator
 * and the EC KeyPairGenerator with the KeyGenParameterSpec the app passes: the alias and key size
 * are read from the spec, the key is made by the JDK and kept under that alias.
 */
package device

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "Software keys standing in for the device keystore") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
        put("KeyPairGenerator.EC", EcKeyPairGenerator::class.java.name)
    }

    /** A self-describing certificate for a software key pair: it only carries the public key. */
    class SoftCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        /**
         * Accepts any key without checking, while a real certificate's verify checks its signature
         * and throws on a mismatch.
         */
        override fun verify(key: PublicKey) {}
        override fun verify(key: PublicKey, sigProvider: String?) {}
        override fun toString() = "SoftCertificate(${key.algorithm})"
        override fun getPublicKey(): PublicKey = key
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val e = entries[alias]) {
            is KeyStore.SecretKeyEntry -> e.secretKey
            is KeyStore.PrivateKeyEntry -> e.privateKey
            else -> null
        }

        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? = entries[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            (entries[alias] as? KeyStore.PrivateKeyEntry)?.certificateChain
        override fun engineGetCertificate(alias: String): Certificate? = engineGetCertificateChain(alias)?.firstOrNull()
        /**
         * Gives the current time, not the time the entry was made, which the Android keystore
         * reports.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (entries.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = when (key) {
                is SecretKey -> KeyStore.SecretKeyEntry(key)
                is PrivateKey -> KeyStore.PrivateKeyEntry(key, chain)
                else -> throw java.security.KeyStoreException("Unsupported key ${key.algorithm}")
            }
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class AesKeyGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var size = 256

        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) {
            size = keysize
        }
        /**
         * Only the alias and key size are read; purposes, block modes and authentication rules in
         * the spec are not enforced here, unlike the Android keystore, which enforces them on use.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = specAlias(params)
            specKeySize(params)?.let { size = it }
        }
        override fun engineGenerateKey(): SecretKey {
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(size) }.generateKey()
            // Without a spec the key is still made and kept under no alias, where the Android
            // keystore refuses to generate.
            alias?.let { entries[it] = KeyStore.SecretKeyEntry(key) }
            return key
        }
    }

    class EcKeyPairGenerator : KeyPairGeneratorSpi() {
        private var alias: String? = null

        override fun initialize(keysize: Int, random: SecureRandom?) {}
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = specAlias(params)
        }
        override fun generateKeyPair(): KeyPair {
            // Always a P-256 pair, whatever curve or size the spec asks for, unlike the Android
            // keystore.
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            alias?.let { entries[it] = KeyStore.PrivateKeyEntry(pair.private, arrayOf(SoftCertificate(pair.public))) }
            return pair
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** The keys, by alias. */
        val entries = ConcurrentHashMap<String, KeyStore.Entry>()

        /** Puts this provider in place of any earlier one, with no keys. */
        @JvmStatic
        fun install() {
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreProvider())
            entries.clear()
        }

        // The spec may come from another class loader (a Robolectric sandbox), so it is read by name.
        private fun specAlias(spec: AlgorithmParameterSpec): String? =
            runCatching { spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String }.getOrNull()

        private fun specKeySize(spec: AlgorithmParameterSpec): Int? =
            runCatching { spec.javaClass.getMethod("getKeySize").invoke(spec) as Int }.getOrNull()?.takeIf { it > 0 }
    }
}
