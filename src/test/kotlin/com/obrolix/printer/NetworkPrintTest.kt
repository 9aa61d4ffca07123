/*
 * Checks printNetwork against a real loopback listener: the bytes must arrive unchanged, and both
 * a refused connection and data that is not Base64 must reject with ERR_PRINT_FAILED.
 */
package com.obrolix.printer

import com.obrolix.printer.devices.TcpPrinter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class NetworkPrintTest {
  private val module = loadModule()

  @Test
  fun printsTheBytesToTheListener() {
    // The control bytes at the end, including a zero byte, must pass through untouched.
    val receipt = "Total 3.50\n\u001dV\u0000".toByteArray()
    TcpPrinter().use { printer ->
      // JS numbers reach the module as doubles.
      module.call("printNetwork", "127.0.0.1", printer.port.toDouble(), base64(receipt))
      assertArrayEquals(receipt, printer.take())
    }
  }

  @Test
  fun closedPortAndBadBase64AreRejected() {
    // Binding port 0 and closing at once gives a port with no listener, so the connection is
    // refused.
    val closed = ServerSocket(0).use { it.localPort }
    // Here the port is passed as an Int rather than a Double, and arg accepts both.
    assertEquals("ERR_PRINT_FAILED", rejection { module.call("printNetwork", "127.0.0.1", closed, base64(byteArrayOf(1))) }?.code)
    val bad = rejection { module.call("printNetwork", "127.0.0.1", closed, "@@not base64@@") }
    assertEquals("ERR_PRINT_FAILED: Invalid print data", "${bad?.code}: ${bad?.message}")
  }
}
