/*
 * Sends raw print bytes, passed in from JavaScript as Base64, to receipt printers over four
 * transports: built-in vendor print services reached through bound Android services, bonded
 * Bluetooth devices over RFCOMM, USB devices through a bulk OUT endpoint, and network printers
 * over plain TCP. Each exported function decodes its Base64 argument before it touches any device,
 * so bad input fails with one error type. Service bindings and the vendor SDK callback are cached
 * in fields across calls and released in OnDestroy. The listing functions return an "address"
 * value that the matching print function takes back to pick the device.
 */
package com.obrolix.printer

import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.util.Base64
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.InnerResultCallback
import com.sunmi.peripheral.printer.SunmiPrinterService
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ObrolixPrinterModule : Module() {
  // ---------- shared helpers ----------

  private val context get() = appContext.reactContext?.applicationContext ?: throw Exceptions.ReactContextLost()

  /**
   * Base64.decode throws IllegalArgumentException on malformed input; any such failure is turned
   * into PrintFailedException so JavaScript sees the same error as for a failed print.
   */
  private fun decode(base64: String): ByteArray {
    try {
      return Base64.decode(base64, Base64.DEFAULT)
    } catch (e: Throwable) {
      throw PrintFailedException("Invalid print data", e)
    }
  }

  /**
   * getPackageInfo throws NameNotFoundException for a package that is not installed, and that is
   * mapped to false, as is any other error.
   */
  private fun installed(pkg: String): Boolean = try {
    context.packageManager.getPackageInfo(pkg, 0)
    true
  } catch (_: Throwable) {
    false
  }

  // ---------- built-in integrated printers ----------

  private val binders = mutableMapOf<String, IBinder>()
  /**
   * Both maps use the same driver keys. The binder is only filled in by the connection callback,
   * so a key can have a connection but no binder while a bind is pending or after a disconnect.
   */
  private val connections = mutableMapOf<String, ServiceConnection>()

  /**
   * Bind a built-in vendor print service under [key], waiting up to five seconds for it to
   * connect. The connection is kept and reused while its binder is alive.
   */
  private fun bindBinder(key: String, intent: Intent): IBinder? {
    // A cached binder is reused only while its remote process is alive. Otherwise the old
    // connection is unbound before a fresh bind.
    binders[key]?.takeIf { it.isBinderAlive }?.let { return it }
    // Drop a stale/dead connection so the next bind starts clean.
    connections.remove(key)?.let { runCatching { context.unbindService(it) } }

    // The latch makes this thread block until onServiceConnected runs. On a five-second timeout
    // binders[key] is still unset, so null is returned, while the connection stays stored for the
    // next call to unbind.
    val latch = CountDownLatch(1)
    val conn = object : ServiceConnection {
      override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        service?.let { binders[key] = it }
        latch.countDown()
      }

      // Only the binder is dropped here. The stored connection stays, so the next bindBinder call
      // finds no live binder and unbinds that connection before binding again.
      override fun onServiceDisconnected(name: ComponentName?) {
        binders.remove(key)
      }
    }
    // A false result or a thrown exception both count as failure. Android expects unbindService
    // even when bindService returns false, so it is still called.
    if (!runCatching { context.bindService(intent, conn, Context.BIND_AUTO_CREATE) }.getOrDefault(false)) {
      runCatching { context.unbindService(conn) }
      return null
    }
    connections[key] = conn
    latch.await(5, TimeUnit.SECONDS)
    return binders[key]
  }

  /**
   * Makes one synchronous binder call (flags 0). The lambda fills the request parcel, and
   * readException rethrows any exception the service wrote into the reply. Both pooled parcels are
   * recycled even when writing or transact throws.
   */
  private fun IBinder.transact(code: Int, write: Parcel.() -> Unit) {
    val data = Parcel.obtain()
    val reply = Parcel.obtain()
    try {
      data.write()
      transact(code, data, reply, 0)
      reply.readException()
    } finally {
      reply.recycle()
      data.recycle()
    }
  }

  // Sunmi built-in printer.
  private var sunmi: SunmiPrinterService? = null
  /**
   * Holds the callback from the last accepted bindService so it can be passed to unBindService on
   * a rebind and in OnDestroy.
   */
  private var sunmiCallback: InnerPrinterCallback? = null

  /** Bind the Sunmi printer service once; returns null if the system rejects the bind. */
  private fun sunmiService(): SunmiPrinterService? {
    // Once connected, the service is reused until onDisconnected clears it.
    sunmi?.let { return it }
    val latch = CountDownLatch(1)
    val cb = object : InnerPrinterCallback() {
      override fun onConnected(service: SunmiPrinterService) {
        sunmi = service
        latch.countDown()
      }

      override fun onDisconnected() {
        sunmi = null
      }
    }
    // Release a binding left by a timed-out or lost connection before making a new one.
    sunmiCallback?.let { runCatching { InnerPrinterManager.getInstance().unBindService(context, it) } }
    if (!runCatching { InnerPrinterManager.getInstance().bindService(context, cb) }.getOrDefault(false)) {
      return null
    }
    sunmiCallback = cb
    // As in bindBinder, a timeout leaves sunmi null, so null is returned and the caller reports
    // failure.
    latch.await(5, TimeUnit.SECONDS)
    return sunmi
  }

  /** Feed the raw print bytes to the Sunmi service. */
  private fun printSunmi(bytes: ByteArray): Boolean {
    // Returns true as soon as the bytes are handed to the service. The result callbacks are empty,
    // so nothing from the printer side reaches the caller.
    val svc = sunmiService() ?: return false
    svc.sendRAWData(bytes, object : InnerResultCallback() {
      override fun onRunResult(isSuccess: Boolean) {}
      override fun onReturnString(result: String?) {}
      override fun onRaiseException(code: Int, msg: String?) {}
      override fun onPrintResult(code: Int, msg: String?) {}
    })
    return true
  }

  /** Senraise built-in printer: raw bytes via transaction 1 of its PrinterInterface. */
  private fun printSenraise(bytes: ByteArray): Boolean {
    val intent = Intent()
      .setClassName("recieptservice.com.recieptservice", "recieptservice.com.recieptservice.service.PrinterService")
    runCatching { context.startService(intent) } // start the service before binding
    val binder = bindBinder("senraise", intent) ?: return false
    // The request parcel holds the interface token followed by the byte array, sent as transaction
    // code 1.
    binder.transact(1) {
      writeInterfaceToken("recieptservice.com.recieptservice.PrinterInterface")
      writeByteArray(bytes)
    }
    return true
  }

  /**
   * iPOS (IPosPrinterService): send the raw bytes with a callback (transaction 16), then issue
   * transaction 18 with 80 and the same callback.
   */
  private fun printIpos(bytes: ByteArray): Boolean {
    val intent = Intent("com.iposprinter.iposprinterservice.IPosPrintService")
      .setPackage("com.iposprinter.iposprinterservice")
    val binder = bindBinder("ipos", intent) ?: return false
    val callback = IposCallback()
    binder.transact(16) {
      writeInterfaceToken("com.iposprinter.iposprinterservice.IPosPrinterService")
      writeByteArray(bytes)
      writeStrongBinder(callback)
    }
    // The transactions run in order. If transaction 16 throws, transaction 18 is never sent and
    // the exception reaches printBuiltIn.
    binder.transact(18) {
      writeInterfaceToken("com.iposprinter.iposprinterservice.IPosPrinterService")
      writeInt(80)
      writeStrongBinder(callback)
    }
    return true
  }

  /**
   * Tries the drivers in list order and returns the id of the first one whose package is installed
   * and whose print function returns true. For example, with only the second package installed,
   * the first driver is skipped and "senraise" is returned.
   */
  private fun printBuiltIn(bytes: ByteArray): String {
    var lastError: Throwable? = null
    val drivers = listOf<Triple<String, String, (ByteArray) -> Boolean>>(
      Triple("sunmi", "woyou.aidlservice.jiuiv5", ::printSunmi),
      Triple("senraise", "recieptservice.com.recieptservice", ::printSenraise),
      Triple("ipos", "com.iposprinter.iposprinterservice", ::printIpos),
    )
    for ((id, pkg, print) in drivers) {
      if (!installed(pkg)) continue
      try {
        if (print(bytes)) return id
      } catch (e: Throwable) {
        lastError = e
      }
    }
    // An exception from one driver does not stop the loop. After the loop, the last exception is
    // rethrown as PrintFailedException. NoPrinterException means no driver threw, because none was
    // installed or every one returned false.
    throw lastError?.let { PrintFailedException(it.message ?: "Print failed", it) } ?: NoPrinterException()
  }

  // ---------- bluetooth (classic SPP) ----------

  private fun bluetoothAdapter(): BluetoothAdapter? =
    (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

  /**
   * Lists bonded devices only. A missing or disabled adapter yields an empty list rather than an
   * error.
   */
  private fun listBluetooth(): List<Map<String, Any>> {
    val adapter = bluetoothAdapter() ?: return emptyList()
    if (!adapter.isEnabled) return emptyList()
    return adapter.bondedDevices
      .map { device ->
        val name = device.name ?: device.address
        // A device counts as a printer if its major class is imaging or its name contains
        // PRINTER_NAME. A device with no name falls back to its address for this check.
        val imagingClass = device.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.IMAGING
        mapOf("name" to name, "address" to device.address, "printer" to (imagingClass || name.contains(PRINTER_NAME)))
      }
      .sortedByDescending { it["printer"] as Boolean }
  }

  /**
   * Sorting by descending Boolean puts printers first. The sort is stable, so the bonded order is
   * kept within each group.
   */
  private fun printBluetooth(address: String, bytes: ByteArray) {
    val adapter = bluetoothAdapter() ?: throw PrintFailedException("Bluetooth unavailable", null)
    // A disabled adapter gets its own ERR_BT_OFF code, so JavaScript can tell it apart from
    // connection failures.
    if (!adapter.isEnabled) throw CodedException("ERR_BT_OFF", "Bluetooth is off", null)
    // getRemoteDevice sits outside the try blocks, so a malformed address throws its
    // IllegalArgumentException unwrapped.
    val device = adapter.getRemoteDevice(address)
    val socket = try {
      // The secure socket is tried first. Its error is discarded when the insecure fallback also
      // fails, and only the second error is reported. A socket that fails to connect is closed.
      device.createRfcommSocketToServiceRecord(SPP_UUID).apply {
        try { connect() } catch (e: Throwable) { runCatching { close() }; throw e }
      }
    } catch (_: Throwable) {
      // Fall back to an insecure RFCOMM socket.
      try {
        device.createInsecureRfcommSocketToServiceRecord(SPP_UUID).apply {
          try { connect() } catch (e: Throwable) { runCatching { close() }; throw e }
        }
      } catch (e: Throwable) {
        throw PrintFailedException(e.message ?: "Bluetooth connection failed", e)
      }
    }
    try {
      val out = socket.outputStream
      // Writes in 1024-byte pieces, and the last piece may be shorter. For example, 2500 bytes go
      // out as 1024, 1024 and 452.
      bytes.toList().chunked(1024).forEach { chunk ->
        out.write(chunk.toByteArray())
      }
      out.flush()
      // Give the printer time to receive the data before closing the link.
      // The wait is 400 ms plus 1 ms per 8 bytes, capped at 4 s: 8000 bytes wait 1400 ms, and
      // 28800 bytes or more wait the full 4000 ms.
      Thread.sleep(minOf(4000L, 400L + bytes.size / 8))
    } finally {
      runCatching { socket.close() }
    }
  }

  // ---------- USB (bulk) ----------

  private fun usbManager(): UsbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

  /**
   * Returns the first interface and bulk OUT endpoint pair, searching printer-class interfaces
   * before vendor-specific ones. Returns null when no interface has such an endpoint.
   */
  private fun printerEndpoint(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
    (0 until device.interfaceCount)
      .map { device.getInterface(it) }
      // Printer-class interfaces first, vendor-specific (255) as fallback.
      .filter { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER || it.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC }
      .sortedBy { if (it.interfaceClass == UsbConstants.USB_CLASS_PRINTER) 0 else 1 }
      .forEach { intf ->
        (0 until intf.endpointCount).map { intf.getEndpoint(it) }
          .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT }
          ?.let { return intf to it }
      }
    return null
  }

  /**
   * Only devices with a usable bulk OUT endpoint are listed. The address is deviceName, which is
   * the key printUsb uses to look the device up in deviceList.
   */
  private fun listUsb(): List<Map<String, Any>> =
    usbManager().deviceList.values
      .filter { printerEndpoint(it) != null }
      .map { device ->
        mapOf(
          "name" to (runCatching { device.productName }.getOrNull() ?: "USB ${device.vendorId}:${device.productId}"),
          "address" to device.deviceName,
        )
      }

  /**
   * Blocks up to 60 seconds for the user's answer. If permission is already held, no dialog or
   * receiver is used.
   */
  private fun requestUsbPermission(device: UsbDevice): Boolean {
    val manager = usbManager()
    if (manager.hasPermission(device)) return true
    val latch = CountDownLatch(1)
    var granted = false
    val action = "com.obrolix.printer.USB_PERMISSION"
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(ctx: Context?, intent: Intent?) {
        granted = intent?.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ?: false
        latch.countDown()
      }
    }
    // The receiver is registered before requestPermission, so the answer broadcast cannot arrive
    // before anyone is listening for it.
    val filter = IntentFilter(action)
    // From API 33 the receiver is registered as not exported. The broadcast is made explicit with
    // setPackage so it still reaches this app.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      @Suppress("UnspecifiedRegisterReceiverFlag")
      context.registerReceiver(receiver, filter)
    }
    try {
      val intent = Intent(action).setPackage(context.packageName)
      // From API 31 a PendingIntent must declare its mutability. It is mutable because the system
      // adds EXTRA_PERMISSION_GRANTED to it before sending.
      val pending = PendingIntent.getBroadcast(
        context,
        0,
        intent,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
      )
      manager.requestPermission(device, pending)
      latch.await(60, TimeUnit.SECONDS) // wait for the user's answer
    } finally {
      runCatching { context.unregisterReceiver(receiver) }
    }
    // After a timeout, granted is still false, so hasPermission is checked again to catch an
    // answer that came in late.
    return granted || manager.hasPermission(device)
  }

  private fun printUsb(deviceName: String, bytes: ByteArray) {
    val manager = usbManager()
    val device = manager.deviceList[deviceName] ?: throw PrintFailedException("USB printer not connected", null)
    val (intf, endpoint) = printerEndpoint(device) ?: throw PrintFailedException("Not a USB printer", null)
    if (!requestUsbPermission(device)) throw CodedException("ERR_PERMISSION", "USB permission denied", null)
    val connection = manager.openDevice(device) ?: throw PrintFailedException("Cannot open USB printer", null)
    try {
      // The true argument forces the claim, detaching any kernel driver bound to the interface.
      if (!connection.claimInterface(intf, true)) throw PrintFailedException("USB printer busy", null)
      var written = 0
      while (written < bytes.size) {
        // Sends at most 16 KiB per bulk transfer with a 5000 ms timeout, advancing by the count
        // actually sent. For example, 40000 bytes fully accepted go out as 16384, 16384 and 7232.
        val chunk = minOf(16 * 1024, bytes.size - written)
        val sent = connection.bulkTransfer(endpoint, bytes, written, chunk, 5000)
        // A zero or negative result aborts the loop so it cannot spin forever.
        if (sent <= 0) throw PrintFailedException("USB transfer failed", null)
        written += sent
      }
      // The interface is released only after every byte is sent. The connection is closed in all
      // cases.
      connection.releaseInterface(intf)
    } finally {
      connection.close()
    }
  }

  // ---------- network (raw TCP) ----------

  private fun printNetwork(host: String, port: Int, bytes: ByteArray) {
    try {
      // use closes the socket on every path. The 5000 ms timeout bounds only the connect, and
      // soTimeout affects reads only.
      Socket().use { socket ->
        socket.connect(InetSocketAddress(host, port), 5000)
        socket.soTimeout = 10000
        val out = socket.getOutputStream()
        out.write(bytes)
        out.flush()
      }
    } catch (e: Throwable) {
      // Any connect, DNS or write failure is rethrown as PrintFailedException, keeping its message
      // where there is one.
      throw PrintFailedException(e.message ?: "Network printer unreachable", e)
    }
  }

  override fun definition() = ModuleDefinition {
    Name("ObrolixPrinter")

    AsyncFunction("printBuiltIn") { base64: String -> printBuiltIn(decode(base64)) }

    AsyncFunction("listBluetoothPrinters") { listBluetooth() }
    AsyncFunction("printBluetooth") { address: String, base64: String -> printBluetooth(address, decode(base64)) }

    AsyncFunction("listUsbPrinters") { listUsb() }
    AsyncFunction("printUsb") { deviceName: String, base64: String -> printUsb(deviceName, decode(base64)) }

    AsyncFunction("printNetwork") { host: String, port: Int, base64: String ->
      printNetwork(host, port, decode(base64))
    }

    // Unbinds every cached service connection and the vendor SDK callback. runCatching swallows
    // errors from bindings that are already gone.
    OnDestroy {
      connections.values.forEach { runCatching { context.unbindService(it) } }
      connections.clear()
      sunmiCallback?.let { runCatching { InnerPrinterManager.getInstance().unBindService(context, it) } }
    }
  }
}
