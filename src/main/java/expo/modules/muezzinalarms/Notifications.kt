/*
 * Creates the two channels and builds the notifications. post shows a fired alarm on the alarms
 * channel and opens its url on tap, or else the app. adhan gives AdhanService the notification it
 * runs in the foreground with. Both go through builder, so the title and text always come from the
 * spec.
 */
package expo.modules.muezzinalarms

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

/** Notification channels, and the notifications of fired alarms and of the adhan. */
object Notifications {
  const val CHANNEL_ADHAN = "muezzin_adhan"
  const val CHANNEL_ALARMS = "muezzin_alarms"

  private fun manager(context: Context): NotificationManager =
      context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  fun ensureChannels(context: Context) {
    // Channels exist only from Android O, so on older versions this does nothing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    // High importance lets both channels show as heads-up notifications.
    val high = NotificationManager.IMPORTANCE_HIGH
    val adhan = NotificationChannel(CHANNEL_ADHAN, context.getString(R.string.channel_adhan), high)
    // AdhanService plays the sound itself.
    adhan.setSound(null, null)
    val alarms =
        NotificationChannel(CHANNEL_ALARMS, context.getString(R.string.channel_alarms), high)
    manager(context).createNotificationChannels(listOf(adhan, alarms))
  }

  fun canPost(context: Context): Boolean = manager(context).areNotificationsEnabled()

  fun post(context: Context, spec: AlarmSpec) {
    val tap =
        spec.url?.let {
          val view =
              Intent(Intent.ACTION_VIEW, Uri.parse(it)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          // Using the alarm id as the request code keeps each alarm's PendingIntent apart from the
          // others.
          PendingIntent.getActivity(context, spec.id, view, PendingIntent.FLAG_IMMUTABLE)
        } ?: AlarmScheduler.openAppPendingIntent(context)
    val notification = builder(context, CHANNEL_ALARMS, spec).setContentIntent(tap)
    // The alarm id is also the notification id, so a later alarm with the same id replaces the
    // earlier notification; auto-cancel removes it once tapped.
    manager(context).notify(spec.id, notification.setAutoCancel(true).build())
  }

  /** The adhan service's notification; it opens the app, also as a full-screen intent. */
  fun adhan(context: Context, spec: AlarmSpec): Notification {
    val open = AlarmScheduler.openAppPendingIntent(context)
    return builder(context, CHANNEL_ADHAN, spec)
        .setContentIntent(open)
        .setFullScreenIntent(open, true)
        .setCategory(Notification.CATEGORY_ALARM)
        .build()
  }

  private fun builder(context: Context, channel: String, spec: AlarmSpec): Notification.Builder =
      (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, channel)
          } else {
            // Before O there are no channels, so the channel argument goes unused on that path.
            @Suppress("DEPRECATION") Notification.Builder(context)
          })
          .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
          .setContentTitle(spec.title)
          .setContentText(spec.body)
}
