// Stand-in for the Expo modules API, the host that loads this module, with the host's side: call, destroy.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  private var onDestroy: () -> Unit = {}

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  /**
   * Bodies run at once on the caller's thread when call is made, whereas Expo runs an
   * AsyncFunction away from the JavaScript thread and settles a promise.
   */
  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0) -> Any?) {
    functions[name] = { body(arg(it[0])) }
  }

  inline fun <reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> Any?) {
    functions[name] = { body(arg(it[0]), arg(it[1])) }
  }

  inline fun <reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> Any?) {
    functions[name] = { body(arg(it[0]), arg(it[1]), arg(it[2])) }
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  /** JS numbers arrive as doubles; an Int parameter takes them whole. */
  inline fun <reified T> arg(value: Any?): T = (if (T::class == Int::class && value is Number) value.toInt() else value) as T

  /** A call from JS: its value (null for Unit); a CodedException rejects the promise. */
  fun call(name: String, vararg args: Any?): Any? = functions.getValue(name)(args.toList()).takeUnless { it == Unit }

  fun destroy() = onDestroy()
}
