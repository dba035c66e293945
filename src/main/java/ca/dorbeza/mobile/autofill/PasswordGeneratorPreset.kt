/*
 * Holds the generator settings for both passphrase and character modes, with a STANDARD default
 * and fromMap to rebuild a preset from loosely typed map data. fromMap returns a preset only when
 * every field is present, has the expected type and lies in its accepted range.
 */
package ca.dorbeza.mobile.autofill

data class PasswordGeneratorPreset(
    val mode: Mode,
    val wordCount: Int,
    val separator: String,
    val capitalize: Boolean,
    val includeNumber: Boolean,
    val charLength: Int,
    val uppercase: Boolean,
    val lowercase: Boolean,
    val numbers: Boolean,
    val symbols: Boolean,
) {
    enum class Mode { PASSPHRASE, CHARACTER }

    companion object {
        /**
         * The default is passphrase mode, and its character fields still apply when generate falls
         * back to character mode.
         */
        val STANDARD = PasswordGeneratorPreset(
            mode = Mode.PASSPHRASE,
            wordCount = 5,
            separator = "-",
            capitalize = true,
            includeNumber = true,
            charLength = 20,
            uppercase = true,
            lowercase = true,
            numbers = true,
            symbols = true,
        )

        private val SEPARATORS = setOf("-", "_", ".", " ", "")

        /**
         * Returns null when any field is missing, has the wrong type or is out of range.
         */
        fun fromMap(map: Map<String, Any?>): PasswordGeneratorPreset? {
            val mode = when (map["mode"] as? String) {
                "passphrase" -> Mode.PASSPHRASE
                "character" -> Mode.CHARACTER
                else -> return null
            }
            // Number accepts any numeric type, and toInt truncates, so 5.9 becomes 5 before the
            // 3..12 range check.
            val wordCount = (map["wordCount"] as? Number)?.toInt()?.takeIf { it in 3..12 } ?: return null
            val separator = (map["separator"] as? String)?.takeIf { it in SEPARATORS } ?: return null
            // Values 8 to 11 pass here, but character mode raises the length to its minimum of 12
            // unless page rules cap it lower.
            val charLength = (map["charLength"] as? Number)?.toInt()?.takeIf { it in 8..128 } ?: return null
            return PasswordGeneratorPreset(
                mode = mode,
                wordCount = wordCount,
                separator = separator,
                capitalize = map["capitalize"] as? Boolean ?: return null,
                includeNumber = map["includeNumber"] as? Boolean ?: return null,
                charLength = charLength,
                uppercase = map["uppercase"] as? Boolean ?: return null,
                lowercase = map["lowercase"] as? Boolean ?: return null,
                numbers = map["numbers"] as? Boolean ?: return null,
                symbols = map["symbols"] as? Boolean ?: return null,
            )
        }
    }
}
