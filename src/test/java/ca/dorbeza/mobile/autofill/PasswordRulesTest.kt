/*
 * Checks that the rules parser turns a password-rules string into typed rules and falls back on
 * bad input. It also checks that the generator honours the parsed constraints, builds passphrases
 * from a word list, and refuses rules too weak for its strength floor.
 */
package ca.dorbeza.mobile.autofill

import ca.dorbeza.mobile.autofill.PasswordCharacterClass.Custom
import ca.dorbeza.mobile.autofill.PasswordCharacterClass.Named
import ca.dorbeza.mobile.autofill.PasswordRuleName.ALLOWED
import ca.dorbeza.mobile.autofill.PasswordRuleName.MAX_CONSECUTIVE
import ca.dorbeza.mobile.autofill.PasswordRuleName.MAX_LENGTH
import ca.dorbeza.mobile.autofill.PasswordRuleName.MIN_LENGTH
import ca.dorbeza.mobile.autofill.PasswordRuleName.REQUIRED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class PasswordRulesTest {
    /**
     * Shared by the parse and generation tests, this string sets lengths of 12 to 24 and at most
     * two equal characters in a row.
     */
    private val rules = "required: lower; required: upper, digit; allowed: [-_.]; minlength: 12; maxlength: 24; max-consecutive: 2"

    private fun classes(vararg c: PasswordCharacterClass) = PasswordRuleValue.Classes(c.toList())
    private fun int(v: Long) = PasswordRuleValue.IntegerValue(v)

    @Test
    fun parsesRealRulesString() {
        // The parsed list is normalised: allowed also takes the required classes, the custom
        // characters come sorted as '-', '.', '_', and max-consecutive moves ahead of the length
        // rules.
        assertEquals(
            listOf(
                PasswordRule(REQUIRED, classes(Named("lower"))),
                PasswordRule(REQUIRED, classes(Named("upper"), Named("digit"))),
                PasswordRule(ALLOWED, classes(Named("upper"), Named("lower"), Named("digit"), Custom(listOf('-', '.', '_')))),
                PasswordRule(MAX_CONSECUTIVE, int(2)),
                PasswordRule(MIN_LENGTH, int(12)),
                PasswordRule(MAX_LENGTH, int(24)),
            ),
            PasswordRulesParser.parse(rules),
        )
    }

    @Test
    fun malformedRulesStringFallsBackToPrintableAscii() {
        // An unknown rule name rejects the whole string, rules before it included.
        assertEquals(
            listOf(PasswordRule(ALLOWED, classes(Named("ascii-printable")))),
            PasswordRulesParser.parse("minlength: 20; requird: upper"),
        )
    }

    @Test
    fun generatedPasswordsObeyTheRules() {
        val constraints = PasswordConstraints.parse(rules, PasswordRulesSource.PAGE)
        // The test expects 20 characters, inside the 12 to 24 bounds.
        val preset = PasswordGeneratorPreset.STANDARD.copy(mode = PasswordGeneratorPreset.Mode.CHARACTER)
        val allowed = ('a'..'z') + ('A'..'Z') + ('0'..'9') + listOf('-', '.', '_')
        // Each password is random, so the checks run fifty times.
        repeat(50) {
            val password = PasswordGenerator.generate(preset, constraints, emptyList())
            val value = password.value
            assertEquals(GeneratedPassword.Kind.CHARACTER, password.kind)
            assertEquals(20, value.length)
            assertTrue(value, value.all { it in allowed })
            // There is one check per required rule: a lowercase letter, and an uppercase letter or
            // a digit.
            assertTrue(value, value.any { it.isLowerCase() } && value.any { it.isUpperCase() || it.isDigit() })
            // (.)\1\1 matches three equal characters in a row, which max-consecutive 2 forbids.
            assertFalse(value, Regex("(.)\\1\\1").containsMatchIn(value))
        }
    }

    @Test
    fun passphraseFromWordList() {
        // These are 4096 distinct words, w0 to w4095.
        val words = List(4096) { "w$it" }
        val password = PasswordGenerator.generate(PasswordGeneratorPreset.STANDARD, null, words)
        assertEquals(GeneratedPassword.Kind.PASSPHRASE, password.kind)
        val parts = password.value.split("-")
        // Splitting on "-" gives six parts; exactly five are list words capitalised as W<n>, and
        // the sixth does not match that pattern.
        assertEquals(6, parts.size)
        assertEquals(5, parts.count { it.startsWith("W") && it.drop(1).toInt() in 0..4095 })
    }

    @Test
    fun rulesBelowTheStrengthFloorAreRefused() {
        // Twelve digits at most give about 12 × log2(10) ≈ 39.9 bits.
        val digitsOnly = PasswordConstraints.parse("allowed: digit; maxlength: 12", PasswordRulesSource.PAGE)
        try {
            PasswordGenerator.generate(PasswordGeneratorPreset.STANDARD, digitsOnly, emptyList())
            // fail throws AssertionError, which the catch below does not take, so producing a
            // password fails the test.
            fail("generated below the entropy floor")
        } catch (e: PasswordGenerationException) {
            assertEquals(PasswordGenerationException.Reason.BELOW_STRENGTH_FLOOR, e.reason)
        }
    }
}
