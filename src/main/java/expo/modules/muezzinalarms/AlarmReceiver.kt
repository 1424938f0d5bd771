/*
 * Turns each fired OS alarm into its action, and after a reboot programs the stored alarms again,
 * because alarms set with AlarmManager do not survive one.
 */
package expo.modules.muezzinalarms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the OS alarms that [AlarmScheduler] programs, and the boot broadcast. */
class AlarmReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    when (intent.action) {
      Intent.ACTION_BOOT_COMPLETED -> AlarmScheduler.rescheduleStored(context)
      AlarmScheduler.ACTION_FIRE -> {
        // An id no longer stored was cancelled or replaced.
        val spec =
            AlarmStore.find(context, intent.getIntExtra(AlarmScheduler.EXTRA_ID, -1)) ?: return
        // The spec is removed before acting, so a stored alarm fires at most once.
        AlarmStore.remove(context, spec.id)
        if (spec.isAdhan) AdhanService.start(context, spec) else Notifications.post(context, spec)
      }
    }
  }
}
