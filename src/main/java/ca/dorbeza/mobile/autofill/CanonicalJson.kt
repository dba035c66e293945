package ca.dorbeza.mobile.autofill

/**
 * A JSON value with one text per value: object keys sorted by UTF-16 code units, no whitespace,
 * integers only, strings escaped only where JSON requires (quote, backslash, control characters).
 * The bytes of a pending record's header are sealed into its tag, so they must not depend on
 * map order.
 */
sealed class CanonicalJson {
    data class Obj(val members: Map<String, CanonicalJson>) : CanonicalJson()
    data class Arr(val items: List<CanonicalJson>) : CanonicalJson()
    data class Str(val value: String) : CanonicalJson()
    data class Integer(val value: Long) : CanonicalJson()
    object Null : CanonicalJson()

    fun encoded(): String = StringBuilder().also { write(it) }.toString()

    private fun write(out: StringBuilder) {
        when (this) {
            is Obj -> {
                out.append('{')
                members.keys.sorted().forEachIndexed { i, key ->
                    if (i > 0) out.append(',')
                    quote(key, out)
                    out.append(':')
                    members.getValue(key).write(out)
                }
                out.append('}')
            }
            is Arr -> {
                out.append('[')
                items.forEachIndexed { i, item ->
                    if (i > 0) out.append(',')
                    item.write(out)
                }
                out.append(']')
            }
            is Str -> quote(value, out)
            is Integer -> out.append(value)
            Null -> out.append("null")
        }
    }

    private fun quote(text: String, out: StringBuilder) {
        out.append('"')
        for (c in text) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                else -> if (c < ' ') out.append("\\u%04x".format(c.code)) else out.append(c)
            }
        }
        out.append('"')
    }
}
