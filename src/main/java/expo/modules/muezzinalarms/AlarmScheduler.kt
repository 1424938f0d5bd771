package expo.modules.muezzinalarms

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log

/**
 * Wraps AlarmManager. Adhan and notification alarms use setAlarmClock(); the
 * other kinds use exact idle-allowed alarms. Scheduling checks the exact-alarm
 * permission and degrades to inexact alarms without crashing.
 */
object AlarmScheduler {
  private const val TAG = "MuezzinAlarms"

  const val ACTION_FIRE = "expo.modules.muezzinalarms.FIRE"
  const val EXTRA_ID = "id"

  private const val MAX_ALARMS = 400

  fun alarmManager(context: Context): AlarmManager =
      context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

  fun canScheduleExact(context: Context): Boolean =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        alarmManager(context).canScheduleExactAlarms()
      } else {
        true
      }

  /**
   * Cancels every previously scheduled alarm, persists [specs], and programs
   * the OS alarms. Specs already in the past are ignored.
   */
  fun replaceAll(context: Context, specs: List<AlarmSpec>) {
    // Cancels by the ids in the store before the store is overwritten. An OS alarm whose id is no
    // longer stored is not cancelled here.
    AlarmStore.load(context).forEach { cancel(context, it.id) }

    val now = System.currentTimeMillis()
    // Sorting before take() keeps the earliest MAX_ALARMS. For example, 450 future specs leave the
    // 50 latest unscheduled and unsaved.
    val future = specs.filter { it.triggerAt > now }.sortedBy { it.triggerAt }.take(MAX_ALARMS)

    AlarmStore.save(context, future)
    future.forEach { schedule(context, it) }
    Log.i(TAG, "Scheduled ${future.size} alarms")
  }

  /**
   * Reprograms the stored future alarms from the persisted list and drops the
   * past ones from the store.
   */
  fun rescheduleStored(context: Context) {
    val now = System.currentTimeMillis()
    // Not re-sorted or capped, because the store only holds what replaceAll already limited.
    val future = AlarmStore.load(context).filter { it.triggerAt > now }
    AlarmStore.save(context, future)
    future.forEach { schedule(context, it) }
    Log.i(TAG, "Rescheduled ${future.size} stored alarms")
  }

  fun schedule(context: Context, spec: AlarmSpec) {
    val am = alarmManager(context)
    // If no PendingIntent is returned, nothing is scheduled.
    val pendingIntent = firePendingIntent(context, spec.id, create = true) ?: return

    try {
      // Without the exact-alarm permission the alarm still fires, but the OS may delay it.
      if (!canScheduleExact(context)) {
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, spec.triggerAt, pendingIntent)
      } else if (spec.usesAlarmClock) {
        am.setAlarmClock(
            AlarmManager.AlarmClockInfo(spec.triggerAt, openAppPendingIntent(context)),
            pendingIntent)
      } else {
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, spec.triggerAt, pendingIntent)
      }
    } catch (securityException: SecurityException) {
      Log.w(TAG, "Exact alarm not permitted, falling back", securityException)
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, spec.triggerAt, pendingIntent)
    }
  }

  fun cancel(context: Context, id: Int) {
    val pendingIntent = firePendingIntent(context, id, create = false) ?: return
    alarmManager(context).cancel(pendingIntent)
    // Also cancels the PendingIntent so a later FLAG_NO_CREATE lookup for this id finds nothing.
    pendingIntent.cancel()
  }

  /** Earliest future alarm in the store. */
  fun next(context: Context): AlarmSpec? {
    val now = System.currentTimeMillis()
    return AlarmStore.load(context)
        .filter { it.triggerAt > now }
        .minByOrNull { it.triggerAt }
  }

  private fun firePendingIntent(
      context: Context,
      id: Int,
      create: Boolean,
  ): PendingIntent? {
    val intent =
        Intent(context, AlarmReceiver::class.java)
            .setAction(ACTION_FIRE)
            .setData(Uri.parse("muezzin://alarm/$id"))
            .putExtra(EXTRA_ID, id)
    // FLAG_NO_CREATE returns null when none exists, so cancelling an unscheduled id is a no-op.
    // FLAG_UPDATE_CURRENT refreshes the extras on reuse.
    val flags =
        (if (create) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_NO_CREATE) or
            PendingIntent.FLAG_IMMUTABLE
    return PendingIntent.getBroadcast(context, id, intent, flags)
  }

  /** Shown as the alarm-clock entry intent; opens the app. */
  fun openAppPendingIntent(context: Context): PendingIntent {
    val launch =
        context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent()
    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
    // Request code 0 is shared, so every alarm-clock entry uses this one intent.
    return PendingIntent.getActivity(
        context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
  }
}
