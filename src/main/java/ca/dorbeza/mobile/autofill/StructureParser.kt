package ca.dorbeza.mobile.autofill

import android.app.assist.AssistStructure
import android.view.autofill.AutofillId
import java.util.LinkedHashMap

object StructureParser {

    /**
     * Fields keep depth-first order across all windows, which is the order FormRoles sees.
     */
    fun parse(structure: AssistStructure): ParsedStructure {
        val fields = mutableListOf<ClassifiedField<AutofillId>>()
        for (i in 0 until structure.windowNodeCount) {
            structure.getWindowNodeAt(i).rootViewNode?.let { root ->
                parseNode(root, fields, inheritedDomain = null)
            }
        }
        // Package name comes from the assist structure’s activity component.
        val packageName = if (structure.windowNodeCount > 0)
            // With no windows there is no package name, even if an activity component exists.
            structure.activityComponent?.packageName else null
        val roles = FormRoles.assign(fields)
        val webDomain = FormRoles.sharedDomain(fields, roles)
        // New-password and confirm-password fields are flagged as excluded.
        val excluded = setOf(roles.newPasswordId, roles.confirmPasswordId)
        // These fields are still returned, only flagged, so callers keep their ids.
        val parsed = fields.map { ParsedField(it.id, it.type, excluded.contains(it.id)) }
        return ParsedStructure(parsed, webDomain, packageName, roles)
    }

    /**
     * Text values of all text-valued nodes in the structure, keyed by autofill id.
     */
    fun textValues(structure: AssistStructure): Map<AutofillId, String> {
        // Insertion order follows the tree walk. A repeated id keeps the last value seen.
        val out = LinkedHashMap<AutofillId, String>()
        for (i in 0 until structure.windowNodeCount) {
            structure.getWindowNodeAt(i).rootViewNode?.let { walkTextValues(out, it) }
        }
        return out
    }

    private fun walkTextValues(out: MutableMap<AutofillId, String>, node: AssistStructure.ViewNode) {
        val id = node.autofillId
        val value = node.autofillValue
        if (id != null && value != null && value.isText) {
            out[id] = value.textValue.toString()
        }
        for (i in 0 until node.childCount) walkTextValues(out, node.getChildAt(i))
    }

    private fun parseNode(
        node: AssistStructure.ViewNode,
        fields: MutableList<ClassifiedField<AutofillId>>,
        inheritedDomain: String?
    ) {
        // An empty or rejected domain falls back to the nearest valid ancestor domain, so fields
        // inside a web frame share its host.
        val domain = validateDomain(node.webDomain?.takeIf { it.isNotEmpty() }) ?: inheritedDomain

        val autofillId = node.autofillId

        // Nodes without an autofill id are not classified, but their children are still walked.
        if (autofillId != null) {
            val signals = signalsOf(node, domain)
            FieldClassifier.classify(autofillId, signals)?.let { fields.add(it) }
        }

        for (i in 0 until node.childCount) {
            parseNode(node.getChildAt(i), fields, domain)
        }
    }

    private fun signalsOf(node: AssistStructure.ViewNode, frameDomain: String?): FieldSignals {
        @Suppress("DEPRECATION")
        val hints = node.autofillHints?.toList() ?: emptyList()
        // Attribute pairs with a null name or value are dropped.
        val htmlAttrs = node.htmlInfo?.attributes?.mapNotNull { pair ->
            val k = pair.first; val v = pair.second
            if (k != null && v != null) k to v else null
        } ?: emptyList()
        return FieldSignals(
            autofillHints   = hints,
            inputType       = node.inputType,
            htmlAttributes  = htmlAttrs,
            idEntry         = node.idEntry,
            hintText        = node.hint?.toString(),
            frameDomain     = frameDomain
        )
    }

    /** Normalizes a webDomain to a bare lowercase host. Rejects values starting
     *  with `javascript:` or `data:`, values containing `//` that don't start
     *  with `http`, and hosts without a dot. Returns the cleaned domain or null
     *  if rejected. */
    private fun validateDomain(domain: String?): String? {
        if (domain == null) return null
        val cleaned = domain.trim().lowercase()
        // Reject script/data values and non-http protocol-relative forms.
        if (cleaned.startsWith("javascript:")) return null
        if (cleaned.startsWith("data:"))       return null
        if (cleaned.contains("//") && !cleaned.startsWith("http")) return null
        val withoutScheme = cleaned.removePrefix("https://").removePrefix("http://")
        val host = withoutScheme.split("/").first().trim()
        // Drop any port; what remains must look like a domain.
        val baseHost = host.split(":").first().trim()
        if (baseHost.isEmpty() || !baseHost.contains(".")) return null
        return baseHost
    }
}
