/*
 * Checks USB listing and printing with devices added to the shadowed UsbManager. A connection
 * shadow records bulk transfers, and a permission shadow answers the request at once. Before each
 * test the shared records are cleared, transfers are uncapped, permission is granted, and one
 * permitted printer is attached at the fixed path.
 */
package com.obrolix.printer

import android.hardware.usb.UsbManager
import com.obrolix.printer.devices.UsbPrinterConnection
import com.obrolix.printer.devices.UserAtPermissionDialog
import com.obrolix.printer.devices.usbDevice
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
@Config(shadows = [UsbPrinterConnection::class, UserAtPermissionDialog::class])
class UsbPrintTest {
  private val module = loadModule()
  private val usb = shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java))
  private val printer = "/dev/bus/usb/001/002"

  @Before
  fun attach() {
    // These values live in companion objects shared across tests, so each one is reset here.
    UsbPrinterConnection.received.reset()
    UsbPrinterConnection.most = Int.MAX_VALUE
    UserAtPermissionDialog.grants = true
    usb.addOrUpdateUsbDevice(usbDevice(printer, 7, 0x01, "Receipt printer"), true)
  }

  @Test
  fun listsPrinterAndVendorDevicesWithABulkOutEndpoint() {
    // Class 255 with an OUT endpoint is listed, and with no product name it is named from its
    // vendor and product ids, 1046 and 20497.
    usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", 255, 0x02, null), true)
    // Class 8 and the IN endpoint, 0x81, keep these two devices off the list.
    usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/004", 8, 0x01, "Memory stick"), true)
    usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/005", 7, 0x81, "Scanner"), true)
    val expected = setOf(
      mapOf("name" to "Receipt printer", "address" to printer),
      mapOf("name" to "USB 1046:20497", "address" to "/dev/bus/usb/001/003"),
    )
    // The results are compared as sets, so listing order is not checked.
    assertEquals(expected, (module.call("listUsbPrinters") as List<*>).toSet())
  }

  @Test
  fun a40000BytePrintArrivesWholeAndInOrderThroughShortWrites() {
    // Each bulkTransfer now takes at most 10000 bytes, so the 40000 bytes need four calls, each
    // resuming where the last one stopped.
    UsbPrinterConnection.most = 10000
    // With period 251, the chunks starting at 0, 10000, 20000 and 30000 begin with bytes 0, 211,
    // 171 and 131, so chunks sent out of order would fail the comparison.
    val receipt = ByteArray(40000) { (it % 251).toByte() }
    module.call("printUsb", printer, base64(receipt))
    assertArrayEquals(receipt, UsbPrinterConnection.received.toByteArray())
  }

  @Test
  fun printsOnceTheUserGrantsPermissionAndADenialIsRejected() {
    // The device is added without permission, so the print goes through the dialog, which grants.
    usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", 7, 0x01, null), false)
    module.call("printUsb", "/dev/bus/usb/001/003", base64("Total 3.50\n".toByteArray()))
    assertEquals("Total 3.50\n", UsbPrinterConnection.received.toString())
    usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/004", 7, 0x01, null), false)
    // The next device has to ask again, and this time the dialog denies.
    UserAtPermissionDialog.grants = false
    assertEquals("ERR_PERMISSION", rejection { module.call("printUsb", "/dev/bus/usb/001/004", base64(byteArrayOf(1))) }?.code)
  }

  @Test
  fun anUnknownDeviceIsRejected() {
    // No device is attached at this path, and the call rejects as a print failure.
    assertEquals("ERR_PRINT_FAILED", rejection { module.call("printUsb", "/dev/bus/usb/009/009", base64(byteArrayOf(1))) }?.code)
  }
}
