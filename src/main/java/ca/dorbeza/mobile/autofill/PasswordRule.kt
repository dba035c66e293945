/*
 * Pairs a rule name with its typed value, as PasswordRulesParser builds them.
 */
package ca.dorbeza.mobile.autofill

data class PasswordRule(val name: PasswordRuleName, val value: PasswordRuleValue)
