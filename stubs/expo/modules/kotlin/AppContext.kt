// Stand-in for the Expo runtime (expo-modules-core); onEvent is the JS side's event listener.
package expo.modules.kotlin

import android.content.Context

class AppContext(
  val reactContext: Context?,
  val onEvent: (name: String, body: Map<String, Any?>) -> Unit,
)
