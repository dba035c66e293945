/*
 * Lists the three field kinds the classifier can return; unmatched fields get null instead.
 */
package ca.dorbeza.mobile.autofill

enum class FieldType {
    USERNAME,
    PASSWORD,
    EMAIL,
}
