package ca.dorbeza.mobile.autofill

/** One of the user's vault identities, offered by the save sheets' identity pickers. */
data class CacheIdentity(val id: String, val label: String)
