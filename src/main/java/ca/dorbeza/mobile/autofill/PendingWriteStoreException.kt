package ca.dorbeza.mobile.autofill

/** A pending write the store refuses to take. */
class PendingWriteStoreException(val reason: Reason) : Exception(reason.name) {
    enum class Reason { CAP_REACHED, DOMAIN_CAP_REACHED }
}
