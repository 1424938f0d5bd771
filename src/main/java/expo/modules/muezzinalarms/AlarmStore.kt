/*
 * Keeps the full alarm list as one JSON string in a private SharedPreferences file, so every
 * change reads, edits and rewrites the whole list. load, save and remove lock on this object, so
 * remove's read-then-write cannot interleave with another locked call.
 */
package expo.modules.muezzinalarms

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * Native-side store of the scheduled alarms, kept as a JSON list in
 * SharedPreferences so the OS alarms can be rebuilt from it.
 */
object AlarmStore {
  private const val TAG = "MuezzinAlarms"
  private const val PREFS = "muezzin_alarms"
  private const val KEY_ALARMS = "alarms"

  private fun prefs(context: Context): SharedPreferences =
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  @Synchronized
  fun load(context: Context): List<AlarmSpec> =
      try {
        val raw = prefs(context).getString(KEY_ALARMS, "[]") ?: "[]"
        AlarmSpec.listFromJson(raw)
      } catch (error: Exception) {
        Log.w(TAG, "Corrupted alarm store, resetting", error)
        emptyList()
      }

  @Synchronized
  fun save(context: Context, alarms: List<AlarmSpec>) {
    prefs(context).edit().putString(KEY_ALARMS, AlarmSpec.listToJson(alarms)).commit()
  }

  fun find(context: Context, id: Int): AlarmSpec? = load(context).firstOrNull { it.id == id }

  @Synchronized
  fun remove(context: Context, id: Int) {
    save(context, load(context).filterNot { it.id == id })
  }
}
