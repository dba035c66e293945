package ca.dorbeza.mobile.autofill

/**
 * The clear header of a pending record: readable without the vault key, sealed into the record's
 * tag as associated data. json() is what PendingWriteRecord.header reads back, with "v" 1.
 */
data class PendingRecordHeader(
    val recordId: String,
    val revision: Long,
    val userTag: String,
    val vaultEpoch: Long?,
    val keyId: String,
    val op: PendingRecordOp,
    val state: PendingRecordState,
    val createdAt: Long,
) {
    fun json(): CanonicalJson = CanonicalJson.Obj(
        mapOf(
            "v" to CanonicalJson.Integer(1),
            "recordId" to CanonicalJson.Str(recordId),
            "revision" to CanonicalJson.Integer(revision),
            "userTag" to CanonicalJson.Str(userTag),
            "vaultEpoch" to (vaultEpoch?.let { CanonicalJson.Integer(it) } ?: CanonicalJson.Null),
            "keyId" to CanonicalJson.Str(keyId),
            "op" to CanonicalJson.Str(op.wire),
            "state" to CanonicalJson.Str(state.wire),
            "createdAt" to CanonicalJson.Integer(createdAt),
        ),
    )
}
