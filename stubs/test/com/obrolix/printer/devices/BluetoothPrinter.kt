// Device stand-in: a Bluetooth printer, as a shadow of every BluetoothDevice. Its SPP sockets keep what is
// written under their kind, "secure" or "insecure", or refuse to connect when their kind is refused.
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
  @Implementation
  override fun createRfcommSocketToServiceRecord(uuid: UUID?) = socket("secure")

  @Implementation
  protected fun createInsecureRfcommSocketToServiceRecord(uuid: UUID?) = socket("insecure")

  private fun socket(kind: String): BluetoothSocket = Shadow.newInstanceOf(BluetoothSocket::class.java).also {
    val shadow = Shadow.extract<ShadowBluetoothSocket>(it)
    if (kind in refused) {
      // Robolectric throws the connect exception of a socket that is closed.
      shadow.setConnectException(IOException("$kind connection refused"))
      it.close()
    }
    // Unconnected, so nothing blocks: every write is kept.
    shadow.setOutputStream(object : PipedOutputStream() {
      override fun write(b: ByteArray, off: Int, len: Int) = received.getOrPut(kind) { ByteArrayOutputStream() }.write(b, off, len)
    })
  }

  companion object {
    val received = mutableMapOf<String, ByteArrayOutputStream>()
    val refused = mutableSetOf<String>()

    fun reset() {
      received.clear()
      refused.clear()
    }
  }
}
