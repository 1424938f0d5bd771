/*
 * Bridges JavaScript calls to native alarm scheduling, adhan playback, widget refreshes and
 * Android permission screens. When the module is created, it makes sure the notification channels
 * exist and registers a listener on AdhanService. That listener re-emits each playing/stopped
 * change to JavaScript as onAdhanStateChange, and it is removed again in OnDestroy. The scheduling
 * calls always replace the whole stored alarm set. The settings calls check the SDK level and then
 * go through launch, which tries intents in order and falls back to the app-details screen.
 */
package expo.modules.muezzinalarms

import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject

/**
 * Native surface the JS layer uses to manage alarms, adhan playback, the
 * home-screen widget and permission settings.
 */
class MuezzinAlarmsModule : Module() {

  /**
   * Re-evaluated on every access, so each call throws ReactContextLost once the React context is
   * gone rather than working with a null context.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  /**
   * Kept in a field so the same instance is passed to both addListener and removeListener.
   */
  private val adhanListener: (Boolean) -> Unit = { playing ->
    sendEvent("onAdhanStateChange", mapOf("playing" to playing))
  }

  override fun definition() = ModuleDefinition {
    Name("MuezzinAlarms")

    Events("onAdhanStateChange")

    OnCreate {
      Notifications.ensureChannels(context)
      AdhanService.addListener(adhanListener)
    }

    OnDestroy { AdhanService.removeListener(adhanListener) }

    // ---- scheduling ------------------------------------------------------

    /** Replace the full set of scheduled alarms; returns how many are stored afterwards. */
    AsyncFunction("scheduleAll") { json: String ->
      AlarmScheduler.replaceAll(context, AlarmSpec.listFromJson(json))
      // Returns the count read back from AlarmStore after the replacement, not the size of the
      // parsed input list.
      AlarmStore.load(context).size
    }

    AsyncFunction("cancelAll") {
      // Cancelling is done as a replacement with an empty list, so it follows the same path as
      // scheduleAll.
      AlarmScheduler.replaceAll(context, emptyList())
    }

    AsyncFunction("getScheduled") { AlarmSpec.listToJson(AlarmStore.load(context)) }

    // ---- foreground playback --------------------------------------------

    AsyncFunction("playNow") { json: String ->
      AdhanService.start(context, AlarmSpec.fromJson(JSONObject(json)))
    }

    AsyncFunction("stopAdhan") { AdhanService.stop(context) }

    // A synchronous Function, so JavaScript gets the value without awaiting a promise.
    Function("isAdhanPlaying") { AdhanService.isPlaying() }

    // ---- home-screen widget ----------------------------------------------

    /** Schedule widget refreshes at the given epoch-ms times. */
    Function("scheduleWidgetRefresh") { epochMs: List<Double> ->
      WidgetRefresher.schedule(context, epochMs.map { it.toLong() })
    }

    /** Force an immediate widget redraw. */
    Function("requestWidgetRefresh") { WidgetRefresher.requestUpdate(context) }

    // ---- capability / permission status ---------------------------------

    AsyncFunction("getStatus") {
      val ctx = context
      val power = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
      val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // Below API 34, canUseFullScreenIntent does not exist, so fullScreenIntent is reported as
      // true there.
      mapOf(
        "notifications" to Notifications.canPost(ctx),
        "exactAlarms" to AlarmScheduler.canScheduleExact(ctx),
        "ignoringBatteryOptimizations" to power.isIgnoringBatteryOptimizations(ctx.packageName),
        "fullScreenIntent" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) nm.canUseFullScreenIntent() else true,
        "sdkInt" to Build.VERSION.SDK_INT,
        "manufacturer" to Build.MANUFACTURER,
      )
    }

    // ---- current build version -------------------------------------------
    Function("getVersionCode") {
      val ctx = context
      val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
      // longVersionCode exists from API 28. Older devices read the deprecated int field instead.
      // Both are converted to Double so the value crosses to JavaScript as a number.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        info.longVersionCode.toDouble()
      } else {
        @Suppress("DEPRECATION")
        info.versionCode.toDouble()
      }
    }

    // ---- install ----------------------------------------------------------

    Function("canInstallPackages") {
      // Below API 26 there is no per-app install permission to check, so true is returned.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.packageManager.canRequestPackageInstalls()
      } else true
    }

    AsyncFunction("openInstallPermissionSettings") {
      // On older SDKs this call and the other version-gated openers do nothing and launch no
      // fallback screen.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri()))
      }
    }

    // ---- settings deep-links --------------------------------------------

    AsyncFunction("openExactAlarmSettings") {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        launch(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, packageUri()))
      }
    }

    // Tries the per-app request dialog first. If that cannot start, it opens the general
    // battery-optimization list.
    AsyncFunction("requestIgnoreBatteryOptimizations") {
      launch(
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri()),
        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
      )
    }

    AsyncFunction("openFullScreenIntentSettings") {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        launch(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, packageUri()))
      }
    }

    AsyncFunction("openNotificationSettings") {
      // This screen identifies the app through EXTRA_APP_PACKAGE rather than a package: data URI.
      launch(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName))
    }

    AsyncFunction("openAppSettings") {
      launch(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri()))
    }
  }

  /**
   * The package: URI scheme is how the per-app settings actions target this app.
   */
  private fun packageUri(): Uri = Uri.parse("package:${context.packageName}")

  /**
   * Start the first intent that can be launched, falling back to the system
   * app-details screen when none of them can.
   */
  private fun launch(vararg intents: Intent) {
    val ctx = context
    // An intent that throws ActivityNotFoundException or SecurityException is skipped, and the
    // next one is tried. NEW_TASK is added because startActivity from a non-Activity context
    // requires it.
    for (intent in intents) {
      try {
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return
      } catch (_: ActivityNotFoundException) {
      } catch (_: SecurityException) {
      }
    }
    // This last start is outside any try, so its exceptions reach the calling async function.
    ctx.startActivity(
      Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri())
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
  }
}
