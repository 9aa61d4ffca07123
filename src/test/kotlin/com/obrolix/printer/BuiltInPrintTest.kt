/*
 * Checks printBuiltIn against print services that BuiltInPrinter installs into the Robolectric
 * package manager. The call returns the id of the service that printed, and Sunmi is preferred
 * when several are installed. A failing driver gives way to the next one, no installed service
 * rejects with ERR_NO_PRINTER, and destroy releases every binding.
 */
package com.obrolix.printer

import com.obrolix.printer.devices.BuiltInPrinter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BuiltInPrintTest {
  private val module = loadModule()
  private val receipt = "Total 3.50\n".toByteArray()

  /**
   * Installs one service, expects its id back, and expects exactly one copy of the receipt.
   */
  private fun printsAlone(printer: BuiltInPrinter, id: String) {
    printer.install()
    assertEquals(id, module.call("printBuiltIn", base64(receipt)))
    assertArrayEquals(receipt, printer.printed.single())
  }

  @Test
  fun sunmiPrintsAlone() = printsAlone(BuiltInPrinter.sunmi(), "sunmi")

  @Test
  fun iposPrintsAlone() = printsAlone(BuiltInPrinter.ipos(), "ipos")

  @Test
  fun sunmiWinsWhenAllAreInstalled() {
    val printers = listOf(BuiltInPrinter.sunmi(), BuiltInPrinter.senraise(), BuiltInPrinter.ipos()).onEach { it.install() }
    assertEquals("sunmi", module.call("printBuiltIn", base64(receipt)))
    // Only Sunmi received the receipt, while Senraise and iPOS got nothing.
    assertEquals(listOf(1, 0, 0), printers.map { it.printed.size })
  }

  @Test
  fun aFailingDriverLetsTheNextPrintAndTheLastErrorComesBack() {
    // Sunmi throws Paper out on every call, so the job moves on to Senraise.
    BuiltInPrinter.sunmi().install().failure = "Paper out"
    val senraise = BuiltInPrinter.senraise().install()
    assertEquals("senraise", module.call("printBuiltIn", base64(receipt)))
    assertArrayEquals(receipt, senraise.printed.single())
    senraise.failure = "Cover open"
    // With both failing, the rejection carries the last driver's message, Cover open, not Sunmi's
    // Paper out.
    val error = rejection { module.call("printBuiltIn", base64(receipt)) }
    assertEquals("ERR_PRINT_FAILED: Cover open", "${error?.code}: ${error?.message}")
  }

  @Test
  fun noneInstalledIsNoPrinter() {
    assertEquals("ERR_NO_PRINTER", rejection { module.call("printBuiltIn", base64(receipt)) }?.code)
  }

  @Test
  fun destroyReleasesEveryBinding() {
    BuiltInPrinter.sunmi().install().failure = "Paper out"
    BuiltInPrinter.senraise().install()
    val app = shadowOf(RuntimeEnvironment.getApplication())
    assertEquals("senraise", module.call("printBuiltIn", base64(receipt)))
    // A disconnect of Sunmi's service leaves both connections bound and the next print still goes
    // to Senraise; only destroy brings the count to zero.
    app.boundServiceConnections.first().onServiceDisconnected(null) // Sunmi's, bound first
    assertEquals("senraise", module.call("printBuiltIn", base64(receipt)))
    assertEquals(2, app.boundServiceConnections.size)
    module.destroy()
    assertEquals(0, app.boundServiceConnections.size)
  }
}
