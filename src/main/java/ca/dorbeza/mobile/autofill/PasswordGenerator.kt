/*
 * Builds random passwords, either as passphrases from a caller-supplied wordlist or as character
 * strings, and checks candidates against password constraints. generate tries a passphrase first
 * when the preset asks for one. If that path returns null it falls back to character mode, and it
 * retries character mode once with constraints.relaxed() when the first try is unsatisfiable.
 * Every random number comes through a PasswordRandomSource, which defaults to a shared
 * SecureRandom, so a caller can inject a fixed sequence. Each candidate is redrawn up to
 * MAX_ATTEMPTS times until satisfies accepts it.
 */
package ca.dorbeza.mobile.autofill

import java.security.SecureRandom
import java.util.Locale
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

object PasswordGenerator {
    const val MINIMUM_LENGTH = 12
    const val MAXIMUM_LENGTH = 128
    /**
     * A character password must reach this many bits, computed as length × log2(pool size). A
     * passphrase must reach it as wordCount × log2(wordlist size) plus the bits of the optional
     * number.
     */
    const val MINIMUM_ENTROPY_BITS = 60.0
    private const val MAX_ATTEMPTS = 64

    val LOWERCASE: List<Char> = ('a'..'z').toList()
    val UPPERCASE: List<Char> = ('A'..'Z').toList()
    val DIGITS: List<Char> = ('0'..'9').toList()
    val SYMBOLS: List<Char> = "!@#\$%^&*()_+-=[]{}|;:,.<>?".toList()

    private val secureRandom = SecureRandom()
    private val systemRandom = PasswordRandomSource { bound: Int -> secureRandom.nextInt(bound) }

    fun generate(
        preset: PasswordGeneratorPreset,
        constraints: PasswordConstraints?,
        wordlist: List<String>,
        random: PasswordRandomSource = systemRandom,
    ): GeneratedPassword {
        // A null from passphrase means the wordlist was too small for the floor or no attempt
        // passed the constraints, and in either case control falls through to character mode.
        if (preset.mode == PasswordGeneratorPreset.Mode.PASSPHRASE) {
            passphrase(preset, constraints, wordlist, random)?.let { return it }
        }
        return try {
            characters(preset, constraints, random)
        } catch (error: PasswordGenerationException) {
            // Only an UNSATISFIABLE failure under constraints gets a second try, and a failure of
            // that second call reaches the caller.
            when {
                constraints == null -> throw error
                error.reason != PasswordGenerationException.Reason.UNSATISFIABLE -> throw error
            }
            characters(preset, constraints.relaxed(), random)
        }
    }

    private fun characters(
        preset: PasswordGeneratorPreset,
        constraints: PasswordConstraints?,
        random: PasswordRandomSource,
    ): GeneratedPassword {
        // ASCII '!' through '~', codes 33 to 126, so a space is never drawn.
        val printable = ('!'..'~').toList()
        val drawn = buildList<List<Char>> {
            if (preset.lowercase) add(LOWERCASE)
            if (preset.uppercase) add(UPPERCASE)
            if (preset.numbers) add(DIGITS)
            if (preset.symbols) add(SYMBOLS)
        }.ifEmpty { listOf(LOWERCASE) }
        var groups = drawn.map { permittedCharacters(constraints, it) }
        // Classes emptied by the constraints are dropped. If every class is emptied, all allowed
        // printable characters form one group, and if none is allowed the method throws
        // UNSATISFIABLE.
        groups = groups.filter { it.isNotEmpty() }.ifEmpty {
            val pool = permittedCharacters(constraints, printable)
            if (pool.isEmpty()) throw PasswordGenerationException(PasswordGenerationException.Reason.UNSATISFIABLE)
            listOf(pool)
        }
        val characters = groups.flatten().distinct()
        // each required class draws from the pool, or from any allowed printable character when the pool has none
        val required = mutableListOf<List<Char>>()
        for (requirement in constraints?.required ?: emptyList()) {
            val alternatives = characters.filter { it in requirement }.ifEmpty {
                printable.filter { it in requirement && (constraints?.allows(it) ?: true) }
            }
            if (alternatives.isEmpty()) throw PasswordGenerationException(PasswordGenerationException.Reason.UNSATISFIABLE)
            required.add(alternatives)
        }
        // only a page's own rules may go below the strength floor
        val upper = min(MAXIMUM_LENGTH.toLong(), constraints?.maxLength ?: MAXIMUM_LENGTH.toLong())
        var lower = max(MINIMUM_LENGTH.toLong(), constraints?.minLength ?: 0L)
        // An upper bound below 12 is accepted only for constraints from the page. The length then
        // becomes upper, because lower is raised to at least upper, or the method throws if the
        // page's minLength exceeds it.
        if (upper < MINIMUM_LENGTH) {
            val pageRules = constraints?.takeIf { it.source == PasswordRulesSource.PAGE }
                ?: throw PasswordGenerationException(PasswordGenerationException.Reason.BELOW_STRENGTH_FLOOR)
            lower = max(pageRules.minLength ?: 0L, upper)
        }
        if (lower > upper) throw PasswordGenerationException(PasswordGenerationException.Reason.UNSATISFIABLE)
        // Example: a preset charLength of 20 with minLength 8 and maxLength 16 gives upper 16,
        // lower max(12, 8) = 12, and length min(max(20, 12), 16) = 16.
        val length = min(max(preset.charLength.toLong(), lower), upper).toInt()
        val withGroups = required + groups
        // One character from each required class and from each group is guaranteed when they all
        // fit. Otherwise only the required classes are guaranteed; for example, 3 required classes
        // plus 4 groups need a length of at least 7.
        val mandatory = if (withGroups.size <= length) withGroups else required
        if (mandatory.size > length) throw PasswordGenerationException(PasswordGenerationException.Reason.UNSATISFIABLE)
        // Example: 12 digits give 12 × log2(10) ≈ 39.9 bits and are refused, while 16 characters
        // from 62 letters and digits give about 95.3 bits.
        if (length * log2(characters.size.toDouble()) < MINIMUM_ENTROPY_BITS) {
            throw PasswordGenerationException(PasswordGenerationException.Reason.BELOW_STRENGTH_FLOOR)
        }
        repeat(MAX_ATTEMPTS) {
            // Mandatory picks come first and the rest is filled from the whole pool, so before the
            // shuffle they would always lead the password.
            val password = mandatory.map { it[random.uniform(it.size)] }.toMutableList()
            while (password.size < length) password += characters[random.uniform(characters.size)]
            // Fisher-Yates shuffle so the mandatory characters can land anywhere
            for (index in password.lastIndex downTo 1) {
                val other = random.uniform(index + 1)
                java.util.Collections.swap(password, index, other)
            }
            // Without constraints the first attempt is returned. With constraints, a rejected
            // attempt starts a fresh one, and after 64 rejections the method throws UNSATISFIABLE.
            val valid = constraints?.let { satisfies(password, it) } ?: true
            if (!valid) return@repeat
            val result = password.toCharArray()
            return GeneratedPassword(
                String(result),
                GeneratedPassword.Kind.CHARACTER,
                constraints != null && (length != max(preset.charLength, MINIMUM_LENGTH) || characters.toSet() != drawn.flatten().toSet()),
                preset.symbols && permittedCharacters(constraints, SYMBOLS).size < SYMBOLS.size,
            )
        }
        throw PasswordGenerationException(PasswordGenerationException.Reason.UNSATISFIABLE)
    }

    private fun permittedCharacters(constraints: PasswordConstraints?, pool: List<Char>): List<Char> =
        constraints?.let { pool.filter { character -> it.allows(character) } } ?: pool

    // Returns null when the wordlist cannot reach the entropy floor or no attempt satisfies the constraints.
    private fun passphrase(
        preset: PasswordGeneratorPreset,
        constraints: PasswordConstraints?,
        wordlist: List<String>,
        random: PasswordRandomSource,
    ): GeneratedPassword? {
        // With fewer than two words, log2 of the size is at most zero, so no word count can add
        // entropy.
        if (wordlist.size < 2) return null
        // Example: 5 words from a list of 2048 give 55 bits, below the floor, but adding the
        // number's log2(9999) ≈ 13.3 brings the total to about 68.3.
        val bits = preset.wordCount * log2(wordlist.size.toDouble()) +
            if (preset.includeNumber) log2(9999.0) else 0.0
        if (bits < MINIMUM_ENTROPY_BITS) return null
        repeat(MAX_ATTEMPTS) {
            val words = List(preset.wordCount) {
                var word = wordlist[random.uniform(wordlist.size)]
                if (preset.capitalize && word.isNotEmpty()) {
                    // Locale.ROOT keeps the first letter's case mapping independent of the device
                    // language.
                    word = word.substring(0, 1).uppercase(Locale.ROOT) + word.substring(1)
                }
                word
            }.toMutableList()
            if (preset.includeNumber) {
                // The number is 1 to 9999 and is inserted at any of words.size + 1 positions,
                // including before the first word and after the last.
                val number = (random.uniform(9999) + 1).toString()
                words.add(random.uniform(words.size + 1), number)
            }
            val value = words.joinToString(preset.separator)
            if (constraints == null || satisfies(value.toList(), constraints)) {
                return GeneratedPassword(value, GeneratedPassword.Kind.PASSPHRASE, false, false)
            }
        }
        return null
    }

    /**
     * Returns false at the first unmet rule, and a null minLength, maxLength, maxConsecutive or
     * maxSequential skips that rule. Sequential runs are counted both ascending and descending.
     */
    fun satisfies(password: List<Char>, constraints: PasswordConstraints): Boolean {
        constraints.minLength?.let { if (password.size < it) return false }
        constraints.maxLength?.let { if (password.size > it) return false }
        if (password.any { !constraints.allows(it) }) return false
        if (constraints.required.any { requirement -> password.none { it in requirement } }) return false
        constraints.maxConsecutive?.let { if (longestRun(password, step = 0) > it) return false }
        constraints.maxSequential?.let { if (maxOf(longestRun(password, step = 1), longestRun(password, step = -1)) > it) return false }
        return true
    }

    private fun log2(value: Double): Double = ln(value) / ln(2.0)

    /**
     * Finds the longest stretch in which each character code differs from the previous one by
     * step. Step 0 finds repeats such as "aaa", step 1 ascending runs such as "abc", and step -1
     * descending runs such as "cba", each scoring 3.
     */
    private fun longestRun(password: List<Char>, step: Int): Int {
        if (password.isEmpty()) return 0
        var best = 1
        var current = 1
        for (index in 1 until password.size) {
            current = if (password[index].code - password[index - 1].code == step) {
                current + 1
            } else {
                1
            }
            best = maxOf(best, current)
        }
        return best
    }
}
