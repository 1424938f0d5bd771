/*
 * Replays a text file of module calls through JsSide and prints each result or rejection, followed
 * by the events that call raised. Each line holds a function name, optionally followed by one JSON
 * value as its argument. JSON numbers and arrays are turned into doubles and lists before the
 * call.
 */
package expo.modules.muezzinalarms

import expo.modules.kotlin.AppContext
import java.io.File
import org.json.JSONArray
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start: plays the JS side with the calls of example/calls.txt, or of -Dcalls=path. */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val js = JsSide()
    for (line in File(System.getProperty("calls") ?: "example/calls.txt").readLines()) {
      if (line.isBlank()) continue
      val name = line.substringBefore(' ')
      // Example: scheduleWidgetRefresh [1000, 2000] passes listOf(1000.0, 2000.0), and a line with
      // no space passes null.
      val argument = line.substringAfter(' ', "").takeIf { it.isNotBlank() }?.let { fromJson(JSONTokener(it).nextValue()) }
      val result = try {
        "-> ${js.call(name, argument)}"
      } catch (error: Exception) {
        "rejected: $error"
      }
      println("$name $result")
      js.events.forEach { (event, body) -> println("event $event $body") }
      // Clearing after printing ties each event to the call that raised it.
      js.events.clear()
    }
  }

  /** As the Expo runtime hands JS values over: numbers as doubles. */
  private fun fromJson(value: Any?): Any? =
      when (value) {
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        is Number -> value.toDouble()
        else -> value
      }
}

/** Joins the module to the Expo stand-in as the runtime does, and keeps the events JS hears. */
class JsSide {
  val context = RuntimeEnvironment.getApplication()
  val events = mutableListOf<Pair<String, Map<String, Any?>>>()
  val module =
      MuezzinAlarmsModule().apply { appContext = AppContext(context) { name, body -> events += name to body } }
  /**
   * create runs the module's OnCreate, as loading the module would.
   */
  val definition = module.definition().also { it.create() }

  fun call(name: String, argument: Any? = null) = definition.call(name, argument)
}

