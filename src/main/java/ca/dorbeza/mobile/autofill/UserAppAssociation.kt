/*
 * Immutable pairing of a package name with an entry id.
 */
package ca.dorbeza.mobile.autofill

data class UserAppAssociation(val packageName: String, val entryId: String)
