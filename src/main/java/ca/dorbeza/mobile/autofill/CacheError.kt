package ca.dorbeza.mobile.autofill

/** Why [VaultCacheReader.readAndValidateCache] refused the cache. */
sealed class CacheError(message: String) : Exception(message) {
    class NoCache : CacheError("no cache stored")
    class Stale : CacheError("cache is past its freshness deadline")
    class TooSmall : CacheError("cache is too small")
    class TooLarge : CacheError("cache is too large")
    class HmacMismatch : CacheError("cache HMAC does not verify")
    class RateLimited : CacheError("too many HMAC failures; reads paused")
    class VersionTooLow : CacheError("cache version too low")
    class CounterRollback : CacheError("cache counter went back")
    class DecryptionFailed : CacheError("cache does not decrypt")
    class MalformedEntry(message: String = "cache content is malformed") : CacheError(message)
}
