package ca.dorbeza.mobile.autofill

/**
 * State behind the password generation screen: holds the preset, the page rules, the
 * host, the wordlist language and the current result. Each pass tries the preset in the
 * current mode first and falls back to the standard preset in the same mode.
 * No Android dependency; [regenerate]/[switchMode] are the only mutations.
 */
class GenerateSession(
    private val preset: PasswordGeneratorPreset,
    private val pageRules: String?,
    private val host: String?,
    private val resources: GeneratorResources,
    private val language: String?,
    private val generator: (PasswordGeneratorPreset, PasswordConstraints?, List<String>) -> GeneratedPassword =
        { p, c, w -> PasswordGenerator.generate(p, c, w) },
) {
    var mode: PasswordGeneratorPreset.Mode = preset.mode
        private set

    // This runs during construction, so it depends on mode being declared above it. If the two
    // were swapped, next() would read mode before it was assigned.
    var current: Result = next()
        private set

    sealed class Result {
        data class Ready(val password: GeneratedPassword, val notice: Notice) : Result()
        object Unsatisfiable : Result()
    }

    enum class Notice { NONE, SYMBOLS_LIMITED, SITE_RULES }

    fun regenerate(): Result {
        current = next()
        return current
    }

    fun switchMode(newMode: PasswordGeneratorPreset.Mode): Result {
        mode = newMode
        return regenerate()
    }

    /** Page-published rules win; otherwise the bundled quirk for the host, if any. */
    private fun constraints(): PasswordConstraints? {
        // Blank page rules count as absent, so the host quirk still applies.
        pageRules?.takeIf { it.isNotBlank() }?.let {
            return PasswordConstraints.parse(it, PasswordRulesSource.PAGE)
        }
        resources.quirkFor(host)?.let {
            return PasswordConstraints.parse(it, PasswordRulesSource.QUIRK)
        }
        return null
    }

    private fun next(): Result {
        val constraints = constraints()
        val words = resources.wordlist(language)
        // The caller's preset is tried first, then STANDARD, both forced to the current mode. If
        // the preset already is STANDARD, it is simply tried twice.
        val candidates = listOf(preset.copy(mode = mode), PasswordGeneratorPreset.STANDARD.copy(mode = mode))
        for (attempt in candidates) {
            val pw = try {
                generator(attempt, constraints, words)
            } catch (e: PasswordGenerationException) {
                null
            } ?: continue
            // Only one notice is shown. If both flags are set, SYMBOLS_LIMITED wins.
            val notice = when {
                pw.symbolsLimited -> Notice.SYMBOLS_LIMITED
                pw.adjustedForRules -> Notice.SITE_RULES
                else -> Notice.NONE
            }
            return Result.Ready(pw, notice)
        }
        return Result.Unsatisfiable
    }
}
