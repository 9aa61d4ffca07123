// Device stand-in: a Bluetooth printer, as a shadow of every BluetoothDevice, and its SPP sockets: they keep
// what is written under their kind, "secure" or "insecure", refuse to connect when it is refused, and stay
// in `open` until closed.
package com.obrolix.printer.devices

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PipedOutputStream
import java.util.UUID

@Implements(BluetoothDevice::class)
class BluetoothPrinter : ShadowBluetoothDevice() {
  /**
   * The UUID is ignored and every socket is made alike, whereas Android looks the UUID up on the
   * remote device when connecting.
   */
  @Implementation
  override fun createRfcommSocketToServiceRecord(uuid: UUID?) = socket("secure")

  @Implementation
  protected fun createInsecureRfcommSocketToServiceRecord(uuid: UUID?) = socket("insecure")

  private fun socket(kind: String): BluetoothSocket = Shadow.newInstanceOf(BluetoothSocket::class.java).also {
    val shadow = Shadow.extract<PrinterSocket>(it).also { s -> s.kind = kind }
    open += shadow
    // Unconnected, so nothing blocks: every write is kept.
    shadow.setOutputStream(object : PipedOutputStream() {
      override fun write(b: ByteArray, off: Int, len: Int) = received.getOrPut(kind) { ByteArrayOutputStream() }.write(b, off, len)
    })
  }

  companion object {
    val received = mutableMapOf<String, ByteArrayOutputStream>()
    val refused = mutableSetOf<String>()
    val open = mutableListOf<PrinterSocket>()

    fun reset() {
      received.clear()
      refused.clear()
      open.clear()
    }
  }
}

@Implements(BluetoothSocket::class)
class PrinterSocket : ShadowBluetoothSocket() {
  var kind = ""

  @Implementation
  override fun connect() {
    if (kind in BluetoothPrinter.refused) throw IOException("$kind connection refused")
    super.connect()
  }

  @Implementation
  override fun close() {
    BluetoothPrinter.open -= this
    super.close()
  }
}
