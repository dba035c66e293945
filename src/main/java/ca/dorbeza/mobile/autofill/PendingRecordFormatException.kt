package ca.dorbeza.mobile.autofill

/** Thrown when a pending record does not match the expected format. */
internal class PendingRecordFormatException(message: String) : Exception(message)
