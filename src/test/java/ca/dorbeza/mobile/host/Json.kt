package ca.dorbeza.mobile.host

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** JSON in and out for the JavaScript stand-in: JSON values become Kotlin lists, maps and numbers. */
object Json {
    fun read(text: String): Any? = unwrap(JSONTokener(text).nextValue())

    private fun unwrap(v: Any?): Any? = when (v) {
        // JSONObject.NULL becomes Kotlin null, so callers see only one kind of null.
        JSONObject.NULL, null -> null
        is JSONObject -> v.keys().asSequence().associateWith { unwrap(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { unwrap(v.get(it)) }
        else -> v
    }

    fun write(v: Any?): String = when (v) {
        null -> "null"
        is String -> JSONObject.quote(v).replace("\\/", "/")
        is Map<*, *> -> v.entries.joinToString(",", "{", "}") { JSONObject.quote(it.key.toString()) + ":" + write(it.value) }
        is Iterable<*> -> v.joinToString(",", "[", "]") { write(it) }
        is Array<*> -> write(v.toList())
        else -> v.toString()
    }
}
