// Device stand-in: a built-in printer's vendor print service (Sunmi, Senraise or iPOS). install() makes its
// package installed and registers the service for the very intent that the module (for Sunmi, the SDK
// stand-in) binds. It keeps the bytes it prints, or reports an exception with the message in failure.
package com.obrolix.printer.devices

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.Parcel
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class BuiltInPrinter(private val pkg: String, private val intent: Intent, private val token: String) : Binder() {
  val printed = mutableListOf<ByteArray>()
  var failure: String? = null
  private var pending: ByteArray? = null

  fun install() = apply {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(pkg, "$pkg.Service"), this)
  }

  override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
    data.enforceInterface(token)
    failure?.let { throw IllegalStateException(it) }
    when (code) {
      // Sunmi's sendRAWData and Senraise's raw print: the bytes come first.
      1 -> printed += data.createByteArray()!!
      // iPOS: 16 hands over the bytes, 18 with 80 prints them.
      16 -> pending = data.createByteArray()
      18 -> if (data.readInt() == 80) printed += pending!!
    }
    reply?.writeNoException()
    return true
  }

  companion object {
    fun sunmi() = BuiltInPrinter(
      InnerPrinterManager.SERVICE_PACKAGE,
      Intent(InnerPrinterManager.SERVICE_ACTION).setPackage(InnerPrinterManager.SERVICE_PACKAGE),
      SunmiPrinterService.SERVICE_ACTION,
    )

    fun senraise() = BuiltInPrinter(
      "recieptservice.com.recieptservice",
      Intent().setClassName("recieptservice.com.recieptservice", "recieptservice.com.recieptservice.service.PrinterService"),
      "recieptservice.com.recieptservice.PrinterInterface",
    )

    fun ipos() = BuiltInPrinter(
      "com.iposprinter.iposprinterservice",
      Intent("com.iposprinter.iposprinterservice.IPosPrintService").setPackage("com.iposprinter.iposprinterservice"),
      "com.iposprinter.iposprinterservice.IPosPrinterService",
    )
  }
}
