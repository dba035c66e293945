/*
 * Models a password character class, either named or given as explicit characters.
 */
package ca.dorbeza.mobile.autofill

sealed class PasswordCharacterClass {
    data class Named(val name: String) : PasswordCharacterClass()
    data class Custom(val characters: List<Char>) : PasswordCharacterClass()
}
