package ca.dorbeza.mobile.autofill

/**
 * Assigns classified fields to login-form roles (username, current, new and
 * confirm password). Operates on ids + classified types only, so it does not
 * need a `ViewNode`.
 */
internal object FormRoles {
    /**
     * Build a [PasswordForm] from [fields], which must be in document (traversal) order.
     */
    fun <Id> assign(fields: List<ClassifiedField<Id>>): PasswordForm<Id?> {
        val pw = fields.filter { it.type == FieldType.PASSWORD }

        // Only the first field hinted current-password is taken as current.
        var current = pw.firstOrNull {
            it.autocomplete.contains("current-password")
        }
        // The first two new-password hints become new and confirm; any further ones are ignored.
        val news = pw.filter { it.autocomplete.contains("new-password") }

        var newPw = news.getOrNull(0)
        var confirm = news.getOrNull(1)

        if (newPw == null) {
            // No new-password hint: infer the roles from the remaining password fields.
            val others = pw.filter { it !== current }
            when {
                // With a hinted current, the next unhinted fields in order become new and confirm,
                // wherever current sits.
                current != null && others.isNotEmpty() -> {
                    newPw = others[0]
                    confirm = others.getOrNull(1)
                }
                // Beyond three unhinted fields, the extras are ignored.
                current == null && pw.size >= 3 -> {     // [current, new, confirm]
                    current = pw[0]
                    newPw = pw[1]
                    confirm = pw[2]
                }
                current == null && pw.size == 2 -> {     // [new, confirm]
                    newPw = pw[0]
                    confirm = pw[1]
                }
                // A lone unhinted password field is treated as a login password, not a new one.
                current == null && pw.size == 1 -> current = pw[0]    // a single password field
            }
        } else if (confirm == null) {
            // Confirm is the next password after the new one that is not a current password.
            confirm = pw.drop(pw.indexOf(newPw) + 1).firstOrNull {
                it !== current && !it.autocomplete.contains("current-password")
            }
        }

        // Username: the last username/email field before the first password field,
        // else the first such field.
        val firstPasswordIndex = fields.indexOfFirst { it.type == FieldType.PASSWORD }
        // Example: [email, username, password] picks username. If the only candidates come after
        // the first password, the first of them is used.
        val usernameCandidates = fields.filter { it.type == FieldType.USERNAME || it.type == FieldType.EMAIL }
        val username = (
            usernameCandidates.lastOrNull { firstPasswordIndex < 0 || fields.indexOf(it) < firstPasswordIndex }
                ?: usernameCandidates.firstOrNull()
            )?.id

        return PasswordForm(
            usernameId = username,
            currentPasswordId = current?.id,
            newPasswordId = newPw?.id,
            confirmPasswordId = confirm?.id,
            passwordRules = newPw?.passwordRules ?: confirm?.passwordRules,
        )
    }

    /**
     * The frame domain shared by every role id of [form], or null when there are no
     * role ids, the first one has no domain, or they span different domains.
     */
    fun <Id> sharedDomain(fields: List<ClassifiedField<Id>>, form: PasswordForm<Id?>): String? {
        val ids = listOfNotNull(
            form.usernameId,
            form.currentPasswordId,
            form.newPasswordId,
            form.confirmPasswordId,
        )
        if (ids.isEmpty()) return null
        // An id missing from fields yields a null domain, which then fails to match a non-null
        // first.
        val domains = ids.map { id -> fields.firstOrNull { it.id == id }?.frameDomain }
        val first = domains.firstOrNull() ?: return null
        return first.takeIf { domains.all { d -> d == first } }
    }
}
