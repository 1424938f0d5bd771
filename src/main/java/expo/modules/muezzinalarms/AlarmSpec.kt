/*
 * Describes one alarm and converts it to and from org.json objects, both singly and as a whole
 * list in one JSON array string. The store's saved text comes from listToJson and is read back
 * through listFromJson, so toJson and fromJson must agree on keys. The kind strings decide
 * behaviour: isAdhan and usesAlarmClock each match two of the seven kind constants.
 */
package expo.modules.muezzinalarms

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Native-side description of one scheduled alarm. [triggerAt] is epoch
 * milliseconds. The JSON shape is
 * { id, triggerAt, kind, event?, title, body, sound?, url? }.
 */
data class AlarmSpec(
  val id: Int,
  val triggerAt: Long,
  val kind: String,
  val event: String?,
  val title: String,
  val body: String,
  val sound: String?,
  val url: String? = null,
) {
  /**
   * A preview counts as adhan here, but unlike adhan it does not take the alarm-clock path.
   */
  val isAdhan: Boolean
    get() = kind == KIND_ADHAN || kind == KIND_PREVIEW

  /** Adhan and rich notifications deserve the most survivable scheduling mode. */
  val usesAlarmClock: Boolean
    get() = kind == KIND_ADHAN || kind == KIND_NOTIFICATION

  fun toJson(): JSONObject =
      JSONObject().apply {
        put("id", id)
        put("triggerAt", triggerAt)
        put("kind", kind)
        // A null event or sound is written as an explicit JSON null, while a null url is omitted;
        // stringOrNull reads both shapes back as null.
        put("event", event ?: JSONObject.NULL)
        put("title", title)
        put("body", body)
        put("sound", sound ?: JSONObject.NULL)
        if (url != null) put("url", url)
      }

  companion object {
    const val KIND_ADHAN = "adhan"
    const val KIND_SUNRISE = "sunrise"
    const val KIND_REMINDER = "reminder"
    const val KIND_NOTIFICATION = "notification"
    const val KIND_AZKAR = "azkar"
    const val KIND_REFRESH = "refresh"
    const val KIND_PREVIEW = "preview"

    /**
     * id, triggerAt and kind are required and throw JSONException when absent, while a missing
     * title or body is filled in with an empty string.
     */
    @Throws(JSONException::class)
    fun fromJson(o: JSONObject): AlarmSpec =
        AlarmSpec(
            id = o.getInt("id"),
            triggerAt = o.getLong("triggerAt"),
            kind = o.getString("kind"),
            event = stringOrNull(o, "event"),
            title = o.optString("title", ""),
            body = o.optString("body", ""),
            sound = stringOrNull(o, "sound"),
            url = stringOrNull(o, "url"))

    /**
     * A single malformed element throws, so the whole list fails rather than returning the good
     * entries.
     */
    fun listFromJson(json: String): List<AlarmSpec> {
      val array = JSONArray(json)
      return (0 until array.length()).map { fromJson(array.getJSONObject(it)) }
    }

    fun listToJson(list: List<AlarmSpec>): String {
      val array = JSONArray()
      list.forEach { array.put(it.toJson()) }
      return array.toString()
    }

    @Throws(JSONException::class)
    private fun stringOrNull(obj: JSONObject, key: String): String? =
        if (obj.has(key) && !obj.isNull(key)) obj.getString(key) else null
  }
}
