// The start (README): plays Expo's part, loading the module as the tests do (Host.kt).
package com.obrolix.printer

import android.bluetooth.BluetoothManager
import android.hardware.usb.UsbManager
import com.obrolix.printer.devices.BluetoothPrinter
import com.obrolix.printer.devices.BuiltInPrinter
import com.obrolix.printer.devices.PrinterSocket
import com.obrolix.printer.devices.TcpPrinter
import com.obrolix.printer.devices.UsbPrinterConnection
import com.obrolix.printer.devices.UserAtPermissionDialog
import com.obrolix.printer.devices.usbDevice
import expo.modules.kotlin.exception.CodedException
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs every transport once under Robolectric with the device shadows, printing each call's answer
 * and then what that printer received, so a single run shows the module end to end.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BluetoothPrinter::class, PrinterSocket::class, UsbPrinterConnection::class, UserAtPermissionDialog::class])
class ObrolixPrinterExample {
  @Test
  fun start() {
    // A system property named text replaces the receipt; without it the fixed three-line receipt
    // is sent.
    val text = System.getProperty("text") ?: "OBROLIX CAFE\n1 x Coffee     3.50\nTOTAL         3.50\n"
    // Every print call takes its bytes as Base64, the form the JS side passes.
    val data = base64(text.toByteArray())
    val app = RuntimeEnvironment.getApplication()
    val module = loadModule()
    // A rejection is printed as its code and message instead of ending the run, so one failing
    // transport does not hide the others.
    fun js(name: String, vararg args: Any?) = "$name -> " + try {
      module.call(name, *args)
    } catch (e: CodedException) {
      "${e.code}: ${e.message}"
    }
    // A printer that got nothing gives null bytes, which prints as null.
    fun show(what: String, bytes: ByteArray?) = println("$what holds:\n${bytes?.decodeToString()}")

    // Only the Sunmi service is installed in this run, so printBuiltIn has just that one to reach.
    val sunmi = BuiltInPrinter.sunmi().install()
    println(js("printBuiltIn", data))
    show("built-in Sunmi printer", sunmi.printed.firstOrNull())

    val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    // The adapter has to be on: BluetoothPrintTest shows that an off adapter lists nothing and
    // rejects prints.
    shadowOf(adapter).setEnabled(true)
    // The headset is there as a non-printer beside the one whose name contains printer.
    val bonded = mapOf("00:11:22:33:44:01" to "Headset", "00:11:22:33:44:02" to "BlueTooth Printer")
    shadowOf(adapter).setBondedDevices(bonded.map { (address, name) -> adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) } }.toSet())
    println(js("listBluetoothPrinters"))
    println(js("printBluetooth", "00:11:22:33:44:02", data))
    // The secure socket is tried first, so the bytes are kept under secure unless that socket is
    // refused.
    show("Bluetooth printer", BluetoothPrinter.received["secure"]?.toByteArray())

    // Neither is permitted yet: the user grants the printer at the dialog.
    val usb = shadowOf(app.getSystemService(UsbManager::class.java))
    usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", 7, 0x01, "USB Receipt Printer"), false)
    // Interface class 8 keeps the memory stick off the list, while 7 is the USB printer class.
    usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", 8, 0x01, "Memory stick"), false)
    println(js("listUsbPrinters"))
    println(js("printUsb", "/dev/bus/usb/001/002", data))
    show("USB printer", UsbPrinterConnection.received.toByteArray())

    // use closes the listening socket once the job is taken, and the port goes in as a Double
    // because JS numbers arrive that way.
    TcpPrinter().use { printer ->
      println(js("printNetwork", "127.0.0.1", printer.port.toDouble(), data))
      show("network printer", printer.take())
    }

    // BuiltInPrintTest expects no bound service connections to remain after destroy.
    module.destroy()
    println("service bindings left after destroy: ${shadowOf(app).boundServiceConnections.size}")
  }
}
