package ca.dorbeza.mobile.autofill

/** What a pending record does to the vault. */
enum class PendingRecordOp(val wire: String) {
    CREATE("create"),
    UPDATE("update");

    companion object {
        /** Unknown wire values give null. */
        fun fromWire(value: String): PendingRecordOp? = entries.firstOrNull { it.wire == value }
    }
}
