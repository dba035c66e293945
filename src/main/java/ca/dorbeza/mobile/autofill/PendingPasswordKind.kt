package ca.dorbeza.mobile.autofill

enum class PendingPasswordKind(val wire: String) {
    PASSPHRASE("passphrase"),
    CHARACTER("character");

    companion object {
        /**
         * Returns null for an unknown wire string rather than throwing.
         */
        fun fromWire(value: String): PendingPasswordKind? = entries.firstOrNull { it.wire == value }
    }
}
