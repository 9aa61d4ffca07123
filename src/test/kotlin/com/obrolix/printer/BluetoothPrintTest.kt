/*
 * Checks Bluetooth listing and printing against shadowed bonded devices. Before each test the
 * shared BluetoothPrinter records are cleared and the adapter is turned on and bonded to four
 * devices. Each test then calls the module and reads what the socket shadows kept. It covers
 * listing order, an adapter that is off, a print over two kilobytes, and falling back from a
 * secure to an insecure socket.
 */
package com.obrolix.printer

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothManager
import com.obrolix.printer.devices.BluetoothPrinter
import com.obrolix.printer.devices.PrinterSocket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BluetoothPrinter::class, PrinterSocket::class])
class BluetoothPrintTest {
  private val module = loadModule()
  private val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter
  private val printer = "00:11:22:33:44:55"

  @Before
  fun bond() {
    // The records live in a companion object shared by every test, so they are cleared before each
    // one.
    BluetoothPrinter.reset()
    shadowOf(adapter).setEnabled(true)
    // Major classes 0x0400 audio/video, 0x0200 phone and 0x0600 imaging; PRINTER-58 has class 0,
    // so only its name marks it as a printer.
    val devices = listOf("Headset" to 0x0400, "PRINTER-58" to 0, "Phone" to 0x0200, "Label maker" to 0x0600)
      .mapIndexed { i, (name, major) ->
        adapter.getRemoteDevice("00:11:22:33:44:5$i").also {
          shadowOf(it).setName(name)
          shadowOf(it).setBluetoothClass(BluetoothClass(major))
        }
      }
    // A LinkedHashSet keeps insertion order, which the listing test relies on for the devices that
    // are not printers.
    shadowOf(adapter).setBondedDevices(devices.toCollection(LinkedHashSet()))
  }

  @Test
  fun listsPrintersFirstByClassOrNameThenTheRestInAdapterOrder() {
    // Each entry is reduced to its values joined in map order, for example PRINTER-58, its
    // address, true.
    val list = (module.call("listBluetoothPrinters") as List<*>).map { (it as Map<*, *>).values.joinToString() }
    val expected = listOf("PRINTER-58, 00:11:22:33:44:51, true", "Label maker, 00:11:22:33:44:53, true")
    // Label maker counts as a printer by its imaging class and PRINTER-58 by its name, and both
    // come first. The two others follow in bonded order, with false as their last value.
    assertEquals(expected + listOf("Headset, 00:11:22:33:44:50, false", "Phone, 00:11:22:33:44:52, false"), list)
  }

  @Test
  fun adapterOffListsNothingAndRejectsPrints() {
    shadowOf(adapter).setEnabled(false)
    assertEquals(emptyList<Any>(), module.call("listBluetoothPrinters"))
    assertEquals("ERR_BT_OFF", rejection { module.call("printBluetooth", printer, base64(byteArrayOf(1))) }?.code)
  }

  @Test
  fun aPrintOverTwoKilobytesArrivesWhole() {
    // 2500 bytes is more than 2048, and every byte has to reach the secure socket in order.
    val receipt = ByteArray(2500) { it.toByte() }
    module.call("printBluetooth", printer, base64(receipt))
    assertArrayEquals(receipt, BluetoothPrinter.received.getValue("secure").toByteArray())
  }

  @Test
  fun aRefusedSecureSocketFallsBackToInsecureAndBothRefusedFails() {
    BluetoothPrinter.refused += "secure"
    module.call("printBluetooth", printer, base64("Total 3.50\n".toByteArray()))
    // Only the insecure socket received anything, because the refused secure socket never
    // connected.
    assertEquals(setOf("insecure"), BluetoothPrinter.received.keys)
    assertEquals("Total 3.50\n", BluetoothPrinter.received.getValue("insecure").toString())
    // Both sockets, including the refused one, were closed after the print.
    assertEquals(emptyList<Any>(), BluetoothPrinter.open)
    BluetoothPrinter.refused += "insecure"
    // With both kinds refused the print rejects, and it still leaves no socket open.
    assertEquals("ERR_PRINT_FAILED", rejection { module.call("printBluetooth", printer, base64(byteArrayOf(1))) }?.code)
    assertEquals(emptyList<Any>(), BluetoothPrinter.open)
  }
}
