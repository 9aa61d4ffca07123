// Stand-in for the Expo modules API, the host that loads this module (modules/Module.kt).
package expo.modules.kotlin.exception

/** An error that reaches JavaScript as a rejected promise carrying [code]. */
open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)

object Exceptions {
  class ReactContextLost : CodedException("ERR_REACT_CONTEXT_LOST", "The React context has been lost", null)
}
