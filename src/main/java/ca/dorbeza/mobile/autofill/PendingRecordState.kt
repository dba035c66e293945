package ca.dorbeza.mobile.autofill

/** UNCONFIRMED: generated candidates not yet used; CONFIRMED: a write the app is to upload. */
enum class PendingRecordState(val wire: String) {
    UNCONFIRMED("unconfirmed"),
    CONFIRMED("confirmed");

    companion object {
        /** Unknown wire values give null. */
        fun fromWire(value: String): PendingRecordState? = entries.firstOrNull { it.wire == value }
    }
}
