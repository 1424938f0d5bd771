/*
 * Robolectric tests that drive MuezzinAlarmsModule by function name through JsSide. They check the
 * outcome against the shadow AlarmManager, NotificationManager, AppWidgetManager and context.
 * Alarms fire either through the shadow or by resending their saved intents. idle runs the main
 * looper so that the broadcasts, the async player preparation and the callbacks that follow
 * actually run. Each test gets its own JsSide and application state.
 */
package expo.modules.muezzinalarms

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper.getMainLooper
import android.provider.Settings
import android.widget.TextView
import java.time.Duration
import org.json.JSONArray
import org.json.JSONException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo

/**
 * Serves as a trigger time later than the test clock. spec adds the id to it, so default times
 * follow id order.
 */
private const val FUTURE = 4_102_444_800_000L

/**
 * Example: spec(2) gives {"id":2,"triggerAt":FUTURE+2,"kind":"reminder","title":"T2","body":"B2"}.
 * extra must begin with a comma, since it is pasted before the closing brace.
 */
private fun spec(id: Int, at: Long = FUTURE + id, kind: String = "reminder", extra: String = "") =
    """{"id":$id,"triggerAt":$at,"kind":"$kind","title":"T$id","body":"B$id"$extra}"""

private fun list(vararg specs: String) = specs.joinToString(",", "[", "]")

@RunWith(RobolectricTestRunner::class)
class MuezzinAlarmsTest {
  private val js = JsSide()
  private val context = js.context
  private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
  private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
  private val widgets = shadowOf(AppWidgetManager.getInstance(context))

  private fun storedIds() = AlarmStore.load(context).map { it.id }

  private fun idle() = shadowOf(getMainLooper()).idle()

  @Test
  fun scheduleAllStoresTheEarliest400FutureAlarmsAndCancelsTheOldOnes() {
    // This earlier set with id 9999 must be replaced, not added to.
    js.call("scheduleAll", list(spec(9999)))
    // Ids 0..400 get FUTURE-id, so id 400 is the earliest and id 0 the latest, and id 500 at 1000
    // is already past. Only the 400 earliest future alarms stay: ids 400 down to 1 in time order,
    // while id 0 falls off.
    val specs = (0..400).map { spec(it, FUTURE - it) } + spec(500, 1000)
    assertEquals(400, js.call("scheduleAll", list(*specs.toTypedArray())))
    assertEquals((400 downTo 1).toList(), storedIds())
    assertEquals(400, alarms.scheduledAlarms.size)
  }

  @Test
  fun malformedOrIncompleteJsonRejectsAndGetScheduledShowsTheStoreAsItWas() {
    // A null url is stored without a url key, as the last assertion checks.
    js.call("scheduleAll", list(spec(1, extra = ""","url":null""")))
    // Unclosed JSON and an entry missing most of its fields both throw, which JS sees as a
    // rejection.
    for (bad in listOf("[{", list("""{"id":2,"kind":"adhan"}"""))) {
      assertThrows(JSONException::class.java) { js.call("scheduleAll", bad) }
    }
    val stored = JSONArray(js.call("getScheduled") as String)
    assertEquals(1, stored.length())
    assertTrue(stored.getJSONObject(0).run { getInt("id") == 1 && has("event") && isNull("sound") && !has("url") })
  }

  @Test
  fun corruptedStoreReadsAsEmpty() {
    // Writes unparsable text straight into the store's preferences file and key.
    context.getSharedPreferences("muezzin_alarms", 0).edit().putString("alarms", "{").commit()
    assertEquals("[]", js.call("getScheduled"))
  }

  @Test
  fun cancelAllEmptiesTheStoreAndTheOsAlarms() {
    js.call("scheduleAll", list(spec(1), spec(2)))
    // Cancelling an id that was never scheduled leaves the other alarms as they were.
    AlarmScheduler.cancel(context, 42)
    assertEquals(2, alarms.scheduledAlarms.size)
    js.call("cancelAll")
    assertTrue(storedIds().isEmpty() && alarms.scheduledAlarms.isEmpty())
  }

  @Test
  fun adhanAndNotificationUseAlarmClockOthersExactAndWithoutPermissionInexact() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    js.call("scheduleAll", list(spec(1, kind = "adhan"), spec(2, kind = "notification"), spec(3, kind = "preview")))
    val programmed = alarms.scheduledAlarms.sortedBy { it.triggerAtMs }
    // Sorted by time the order is ids 1, 2, 3: adhan and notification are set as alarm clocks, and
    // preview is not.
    assertEquals(listOf(true, true, false), programmed.map { it.alarmClockInfo != null })
    // A zero window means exact delivery.
    assertTrue(programmed.all { it.windowLengthMs == 0L })
    ShadowAlarmManager.setCanScheduleExactAlarms(false)
    js.call("scheduleAll", list(spec(1, kind = "adhan")))
    // When exact alarms are not allowed, the test expects the shadow to report a window of -1.
    assertEquals(-1L, alarms.scheduledAlarms.single().windowLengthMs)
  }

  @Test
  fun getStatusGetVersionCodeAndCanInstallPackagesReadThePlatform() {
    ShadowAlarmManager.setCanScheduleExactAlarms(false)
    notifications.setNotificationsEnabled(false)
    val status = js.call("getStatus") as Map<*, *>
    // sdkInt reads 35, the SDK these tests run on.
    assertEquals(listOf(false, false, 35), listOf("notifications", "exactAlarms", "sdkInt").map { status[it] })
    shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).longVersionCode = 42
    // The version code comes back as a double, 42.0 for 42.
    assertEquals(42.0, js.call("getVersionCode"))
    shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
    assertEquals(true, js.call("canInstallPackages"))
  }

  private fun startedScreen(call: String): String? {
    js.call(call)
    // The action of the activity the call started shows which settings screen it asked for.
    return shadowOf(context).nextStartedActivity.action
  }

  @Test
  fun settingsLinksStartTheirScreens() {
    mapOf(
        "openInstallPermissionSettings" to Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        "openExactAlarmSettings" to Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
        "requestIgnoreBatteryOptimizations" to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        "openFullScreenIntentSettings" to Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
        "openNotificationSettings" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
        "openAppSettings" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
    ).forEach { (call, action) -> assertEquals(call, action, startedScreen(call)) }
  }

  @Test
  fun settingsLinkThatCannotStartFallsBackToAppDetails() {
    // With checkActivities on, starting an activity that nothing resolves throws, as it would on a
    // device.
    shadowOf(context).checkActivities(true)
    val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
    val settings = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android" } }
    // Only the app details screen resolves, so the battery request has to fall back to it.
    shadowOf(context.packageManager).addResolveInfoForIntent(details, settings)
    assertEquals(details.action, startedScreen("requestIgnoreBatteryOptimizations"))
  }

  @Test
  fun firedReminderPostsItsNotificationAndFiredAdhanStartsTheService() {
    js.call("scheduleAll", list(spec(1, extra = ""","url":"https://x.org""""), spec(2, kind = "adhan")))
    // Each firing runs AlarmReceiver: the reminder posts a notification and the adhan starts
    // AdhanService.
    alarms.scheduledAlarms.forEach { alarms.fireAlarm(it) }
    idle()
    val posted = notifications.allNotifications.single()
    assertEquals("T1", posted.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("B1", posted.extras.getString(Notification.EXTRA_TEXT))
    // Tapping opens the spec's url rather than the app.
    assertEquals(Uri.parse("https://x.org"), shadowOf(posted.contentIntent).savedIntent.data)
    assertEquals(AdhanService::class.java.name, shadowOf(context).nextStartedService.component!!.className)
    // Both fired alarms were removed from the store.
    assertTrue(storedIds().isEmpty())
  }

  @Test
  fun alarmNoLongerStoredPostsNothing() {
    js.call("scheduleAll", list(spec(1)))
    val alarm = alarms.scheduledAlarms.single()
    js.call("cancelAll")
    // The saved operation intent is resent after cancelAll, as if the OS alarm arrived anyway; the
    // receiver finds no stored spec and returns.
    context.sendBroadcast(shadowOf(alarm.operation).savedIntent)
    idle()
    assertTrue(notifications.allNotifications.isEmpty())
  }

  @Test
  fun bootReprogramsTheStoredFutureAlarmsAndDropsThePastOnes() {
    // Spec 1 at 1000 is already past, and spec 2 lies in the future.
    AlarmStore.save(context, AlarmSpec.listFromJson(list(spec(1, 1000), spec(2))))
    context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    idle()
    assertEquals(FUTURE + 2, alarms.scheduledAlarms.single().triggerAtMs)
    // The past alarm is dropped from the store as well as not programmed.
    assertEquals(listOf(2), storedIds())
  }

  /** Calls playNow, then runs the service it started, as Android would. */
  private fun playNow(spec: String): ServiceController<AdhanService> {
    js.call("playNow", spec)
    // Every data source reports 1000 ms of sound and no preparation delay, so idling prepares the
    // player and, later, completes it.
    ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(1000, 0) }
    // Robolectric only records started services, so the service is built from the recorded intent
    // and its lifecycle is run by hand.
    val service = Robolectric.buildService(AdhanService::class.java, shadowOf(context).nextStartedService)
    // idle delivers the async prepare, which starts playback and sends the true event.
    return service.create().startCommand(0, 1).also { idle() }
  }

  private fun playingEvents() = js.events.map { (name, body) -> "$name ${body["playing"]}" }

  @Test
  fun playNowPlaysInTheForegroundUntilStopAdhan() {
    // A spec of kind preview still plays through the service.
    val service = playNow(spec(1, kind = "preview"))
    val shown = shadowOf(service.get()).lastForegroundNotification
    assertEquals(Notifications.CHANNEL_ADHAN + " T1", shown.channelId + " " + shown.extras.getString(Notification.EXTRA_TITLE))
    // The adhan notification always carries a full-screen intent.
    assertNotNull(shown.fullScreenIntent)
    assertEquals(true, js.call("isAdhanPlaying"))
    js.call("stopAdhan")
    // stopAdhan only asks for a stop, so the service is destroyed by hand to run onDestroy.
    assertEquals(AdhanService::class.java.name, shadowOf(context).nextStoppedService.component!!.className)
    service.destroy()
    assertEquals(false, js.call("isAdhanPlaying"))
    // Exactly one event each way, in this order.
    assertEquals(listOf("onAdhanStateChange true", "onAdhanStateChange false"), playingEvents())
  }

  @Test
  fun adhanEndsWhenTheSoundCompletes() {
    val service = playNow(spec(1, kind = "adhan", extra = ""","sound":"content://a/b""""))
    // Two seconds pass the 1000 ms the sound lasts, so the completion listener calls stopSelf.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    service.destroy()
    assertEquals(false, js.call("isAdhanPlaying"))
    assertEquals(listOf("onAdhanStateChange true", "onAdhanStateChange false"), playingEvents())
  }

  @Test
  fun noEventReachesJsAfterOnDestroy() {
    // After OnDestroy the module must stop forwarding playing changes, so neither event gets
    // recorded.
    js.definition.destroy()
    playNow(spec(1, kind = "adhan")).destroy()
    assertTrue(js.events.isEmpty())
  }

  private fun placeWidget() = widgets.createWidget(NextAlarmWidget::class.java, R.layout.next_alarm_widget)

  private fun widgetTitle(widget: Int) =
      widgets.getViewFor(widget).findViewById<TextView>(R.id.widget_title)!!.text.toString()

  @Test
  fun widgetShowsTheNextAlarmOrPlainText() {
    val widget = placeWidget()
    // Spec 1 triggers at FUTURE+1, before spec 2, so it is the next alarm even though it is listed
    // second.
    js.call("scheduleAll", list(spec(2), spec(1)))
    js.call("requestWidgetRefresh")
    assertEquals("T1", widgetTitle(widget))
    js.call("cancelAll")
    js.call("requestWidgetRefresh")
    assertEquals(context.getString(R.string.widget_empty), widgetTitle(widget))
  }

  @Test
  fun widgetRefreshAlarmsReplaceTheEarlierOnesAndRedrawWhenFired() {
    val widget = placeWidget()
    // 1000 is past and dropped, which leaves two refresh alarms.
    js.call("scheduleWidgetRefresh", listOf(FUTURE.toDouble(), FUTURE + 1.0, 1000.0))
    assertEquals(2, alarms.scheduledAlarms.size)
    // The new call cancels both earlier refresh alarms and sets only its own.
    js.call("scheduleWidgetRefresh", listOf(FUTURE + 2.0))
    assertEquals(FUTURE + 2, alarms.scheduledAlarms.single().triggerAtMs)
    // Saving directly shows that the redraw reads the store at fire time.
    AlarmStore.save(context, AlarmSpec.listFromJson(list(spec(1))))
    alarms.fireAlarm(alarms.scheduledAlarms.single())
    idle()
    assertEquals("T1", widgetTitle(widget))
  }
}
