/*
 * One timestamped state change that serialises to JSON, leaving out detail when it is null.
 */
package ca.dorbeza.mobile.unifiedpush

import org.json.JSONObject

internal data class Transition(
    val at: Long,
    val kind: String,
    val state: SseState,
    val detail: String?
) {
  fun toJson(): JSONObject =
      JSONObject().apply {
        put("at", at)
        put("kind", kind)
        put("state", state.name)
        detail?.let { put("detail", it) }
      }
}
