package ca.dorbeza.mobile.autofill

/**
 * A structurally classified input field.
 *
 * @property id node id of the field
 * @property type the classified field type
 * @property autocomplete the tokenized autocomplete hints
 * @property passwordRules password rules evidence (null where not applicable)
 */
internal data class ClassifiedField<Id>(
    val id: Id,
    val type: FieldType,
    val autocomplete: Set<String>,
    val passwordRules: String?,
    val frameDomain: String? = null,
)
