// The start: plays Expo's part and no more. It loads the module over the Robolectric application, calls
// each JS function once by name with -Dtext as base64, and shows each answer and what each printer
// stand-in received. Run: mvn -B -q test -Dtest=ObrolixPrinterExample -Dtext="..."
package com.obrolix.printer

import android.bluetooth.BluetoothManager
import com.obrolix.printer.devices.BluetoothPrinter
import com.obrolix.printer.devices.BuiltInPrinter
import com.obrolix.printer.devices.TcpPrinter
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BluetoothPrinter::class])
class ObrolixPrinterExample {
  @Test
  fun start() {
    val text = System.getProperty("text") ?: "OBROLIX CAFE\n1 x Coffee     3.50\nTOTAL         3.50\n"
    val data = Base64.getEncoder().encodeToString(text.toByteArray())
    val app = RuntimeEnvironment.getApplication()
    val module = ObrolixPrinterModule().apply { appContext = AppContext(app) }.definition()
    fun js(name: String, vararg args: Any?) = try {
      "$name -> ${module.call(name, *args)}"
    } catch (e: CodedException) {
      "$name -> ${e.code}: ${e.message}"
    }
    fun show(what: String, bytes: ByteArray?) = println("$what holds:\n${bytes?.decodeToString()}")

    val sunmi = BuiltInPrinter.sunmi().install()
    println(js("printBuiltIn", data))
    show("built-in Sunmi printer", sunmi.printed.firstOrNull())

    val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    shadowOf(adapter).setEnabled(true)
    val printer = "00:11:22:33:44:02"
    val headset = adapter.getRemoteDevice("00:11:22:33:44:01").also { shadowOf(it).setName("Headset") }
    shadowOf(adapter).setBondedDevices(setOf(headset, adapter.getRemoteDevice(printer).also { shadowOf(it).setName("BlueTooth Printer") }))
    println(js("listBluetoothPrinters"))
    println(js("printBluetooth", printer, data))
    show("Bluetooth printer $printer", BluetoothPrinter.received["secure"]?.toByteArray())

    TcpPrinter().use { printer ->
      println(js("printNetwork", "127.0.0.1", printer.port.toDouble(), data))
      show("network printer 127.0.0.1:${printer.port}", printer.take())
    }

    val bindings = shadowOf(app).boundServiceConnections
    println("service bindings before destroy: ${bindings.size}")
    module.destroy()
    println("service bindings after destroy: ${bindings.size}")
  }
}
