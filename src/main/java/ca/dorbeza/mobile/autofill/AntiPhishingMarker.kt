package ca.dorbeza.mobile.autofill

/**
 * The user's own marker (a short text in a colour they chose), shown on the app's sheets so that
 * a look-alike screen from another app, which cannot read the cache, gives itself away.
 */
data class AntiPhishingMarker(val text: String, val color: Int)
