/*
 * Signals that password generation failed, with one of two reasons as the message.
 */
package ca.dorbeza.mobile.autofill

class PasswordGenerationException(val reason: Reason) : Exception(reason.name) {
    enum class Reason {
        UNSATISFIABLE,
        BELOW_STRENGTH_FLOOR,
    }
}
