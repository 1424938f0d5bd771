// Stand-in for the Expo runtime (expo-modules-core): the `ModuleDefinition { … }` builder,
// and the host's part: OnCreate, OnDestroy and calls by name. An exception is a rejection.
package expo.modules.kotlin.modules

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  private var onCreate: () -> Unit = {}
  private var onDestroy: () -> Unit = {}
  private val functions = HashMap<String, Function<Any?>>()

  init {
    block()
  }

  /**
   * Name is ignored here, whereas in Expo it sets the name JS uses to require the module.
   */
  fun Name(name: String) {}

  fun Events(vararg names: String) {}

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun AsyncFunction(name: String, body: Function<Any?>) = Function(name, body)

  fun Function(name: String, body: Function<Any?>) {
    functions[name] = body
  }

  fun create() = onCreate()

  fun destroy() = onDestroy()

  /** Calls [name] with [argument]; Unit reads as null. */
  @Suppress("UNCHECKED_CAST")
  fun call(name: String, argument: Any? = null): Any? {
    val result =
        when (val function = functions[name]) {
          null -> throw NoSuchMethodException("$name is not a function")
          is Function0<*> -> function()
          else -> (function as (Any?) -> Any?)(argument)
        }
    return result.takeUnless { it == Unit }
  }
}
