/*
 * Plays an alarm's sound in the foreground and reports playback to listeners. start packs the
 * AlarmSpec as JSON into the intent. onStartCommand unpacks it, goes foreground with the adhan
 * notification and prepares a MediaPlayer asynchronously; once prepared, the player starts the
 * sound and sets playing. Completion or a player error calls stopSelf, and onDestroy releases the
 * player and reports false. playing and listeners live in the companion, so every instance shares
 * them and they can be read while no service runs.
 */
package expo.modules.muezzinalarms

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONObject

/** Foreground service that plays the adhan until the sound completes or [stop] is called. */
class AdhanService : Service() {
  private var player: MediaPlayer? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val json = intent?.getStringExtra(EXTRA_SPEC) ?: return START_NOT_STICKY
    val spec = AlarmSpec.fromJson(JSONObject(json))
    val notification = Notifications.adhan(this, spec)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(
          NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
    // A new start while a sound plays replaces it, and the old player is released first.
    player?.release()
    player = MediaPlayer().apply {
      // Alarm usage makes the sound play at the alarm volume.
      setAudioAttributes(
          AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_ALARM)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build())
      setOnPreparedListener {
        it.start()
        setPlaying(true)
      }
      setOnCompletionListener { stopSelf() }
      // Returning true marks the error as handled, so the completion listener does not also fire.
      setOnErrorListener { _, _, _ ->
        stopSelf()
        true
      }
      setDataSource(this@AdhanService, soundUri(spec.sound))
      prepareAsync()
    }
    return START_NOT_STICKY
  }

  /** A sound with a scheme is a URI, any other a raw resource's name; none, the alarm sound. */
  private fun soundUri(sound: String?): Uri =
      when {
        sound == null -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        Uri.parse(sound).scheme != null -> Uri.parse(sound)
        else -> Uri.parse("android.resource://$packageName/raw/$sound")
      }

  /** Ending the service also takes down its notification; listeners hear false if it played. */
  override fun onDestroy() {
    player?.release()
    player = null
    if (playing) setPlaying(false)
    super.onDestroy()
  }

  companion object {
    private const val EXTRA_SPEC = "spec"
    private const val NOTIFICATION_ID = 1

    @Volatile private var playing = false
    private val listeners = CopyOnWriteArraySet<(Boolean) -> Unit>()

    private fun setPlaying(value: Boolean) {
      playing = value
      listeners.forEach { it(value) }
    }

    fun start(context: Context, spec: AlarmSpec) {
      val intent =
          Intent(context, AdhanService::class.java).putExtra(EXTRA_SPEC, spec.toJson().toString())
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // A service started this way must call startForeground promptly, and onStartCommand does
        // so before preparing the player.
        context.startForegroundService(intent)
      } else {
        context.startService(intent)
      }
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, AdhanService::class.java))
    }

    fun isPlaying(): Boolean = playing

    fun addListener(listener: (Boolean) -> Unit) = listeners.add(listener)

    fun removeListener(listener: (Boolean) -> Unit) = listeners.remove(listener)
  }
}
