/*
 * Helpers every test shares: a freshly loaded module, Base64 encoding in the form the JS side
 * sends print data, and capture of the CodedException a call rejects with.
 */
package com.obrolix.printer

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.ModuleDefinition
import org.robolectric.RuntimeEnvironment
import java.util.Base64

/** Loads the module as Expo does, over the Robolectric application. */
fun loadModule(): ModuleDefinition = ObrolixPrinterModule().apply { appContext = AppContext(RuntimeEnvironment.getApplication()) }.definition()

fun base64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

/** The CodedException that rejects the call's promise. */
fun rejection(call: () -> Any?): CodedException? = try {
  call()
  // Null means the call finished without rejecting; exceptions other than CodedException still
  // propagate.
  null
} catch (e: CodedException) {
  e
}
