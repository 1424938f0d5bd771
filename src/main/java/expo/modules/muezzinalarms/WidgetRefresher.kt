/*
 * Keeps NextAlarmWidget current. requestUpdate draws the next stored alarm into every placed
 * widget at once. schedule sets broadcast alarms that reach NextAlarmWidget as ACTION_REFRESH, and
 * these call requestUpdate again at the given times.
 */
package expo.modules.muezzinalarms

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.format.DateFormat
import android.widget.RemoteViews
import java.util.Date

object WidgetRefresher {
  const val ACTION_REFRESH = "expo.modules.muezzinalarms.WIDGET_REFRESH"

  /** Draws every placed widget with the next stored alarm, or a plain text when there is none. */
  fun requestUpdate(context: Context) {
    val manager = AppWidgetManager.getInstance(context)
    val ids = manager.getAppWidgetIds(ComponentName(context, NextAlarmWidget::class.java))
    val next = AlarmScheduler.next(context)
    val views = RemoteViews(context.packageName, R.layout.next_alarm_widget)
    views.setTextViewText(
        R.id.widget_title, next?.title ?: context.getString(R.string.widget_empty))
    views.setTextViewText(
        R.id.widget_time,
        next?.let { DateFormat.getTimeFormat(context).format(Date(it.triggerAt)) } ?: "")
    manager.updateAppWidget(ids, views)
  }

  fun schedule(context: Context, times: List<Long>) {
    val am = AlarmScheduler.alarmManager(context)
    // Request codes run from 0 without gaps, so the first one not found ends the earlier set.
    var code = 0
    while (true) {
      val old = refreshIntent(context, code++, PendingIntent.FLAG_NO_CREATE) ?: break
      am.cancel(old)
      // Cancelling the PendingIntent itself means FLAG_NO_CREATE no longer finds it, so a later
      // call does not meet this set again.
      old.cancel()
    }
    val now = System.currentTimeMillis()
    // Past times are dropped before indexing, so the codes stay gapless: [t1, t2, 1000] sets codes
    // 0 and 1 and skips 1000.
    times.filter { it > now }.forEachIndexed { index, at ->
      val refresh = refreshIntent(context, index, PendingIntent.FLAG_UPDATE_CURRENT)!!
      // RTC does not wake the device, so the redraw runs once the device is next awake.
      am.set(AlarmManager.RTC, at, refresh)
    }
  }

  private fun refreshIntent(context: Context, code: Int, flag: Int): PendingIntent? =
      PendingIntent.getBroadcast(
          context,
          code,
          Intent(context, NextAlarmWidget::class.java).setAction(ACTION_REFRESH),
          flag or PendingIntent.FLAG_IMMUTABLE)
}
