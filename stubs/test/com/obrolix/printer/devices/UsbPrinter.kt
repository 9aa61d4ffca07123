// Device stand-ins for USB: a device with one bulk endpoint; a connection that keeps what bulk transfers
// send, at most `most` bytes each; the user, answering the permission dialog as `grants` says.
package com.obrolix.printer.devices

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import java.io.ByteArrayOutputStream

/** Vendor 1046, product 20497; an endpoint address with bit 0x80 is IN, else OUT. */
fun usbDevice(name: String, interfaceClass: Int, endpointAddress: Int, productName: String?): UsbDevice {
  val endpoint = UsbEndpoint(endpointAddress, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
  val intf = UsbInterface(0, 0, null, interfaceClass, 0, 0).apply { setEndpoints(arrayOf(endpoint)) }
  val config = UsbConfiguration(0, null, 0, 0).apply { setInterfaces(arrayOf(intf)) }
  return UsbDevice.Builder(name, 0x0416, 0x5011, 0, 0, 0, null, productName, "1.0", arrayOf(config), null, false, false, false, false, false)
    .build(IUsbSerialReader.Default())
}

@Implements(UsbDeviceConnection::class)
class UsbPrinterConnection : ShadowUsbDeviceConnection() {
  /**
   * The endpoint and timeout are ignored and no transfer ever fails, whereas Android's
   * bulkTransfer returns a negative value on failure.
   */
  @Implementation
  override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
    val sent = minOf(length, most)
    received.write(buffer, offset, sent)
    return sent
  }

  companion object {
    val received = ByteArrayOutputStream()
    var most = Int.MAX_VALUE
  }
}

@Implements(UsbManager::class)
class UserAtPermissionDialog : ShadowUsbManager() {
  /**
   * The answer is sent within this call, whereas Android shows a dialog and sends the answer
   * later.
   */
  @Implementation
  protected fun requestPermission(device: UsbDevice, intent: PendingIntent) {
    if (grants) grantPermission(device)
    val answer = Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grants)
    intent.send(RuntimeEnvironment.getApplication(), 0, answer)
  }

  companion object {
    var grants = true
  }
}
