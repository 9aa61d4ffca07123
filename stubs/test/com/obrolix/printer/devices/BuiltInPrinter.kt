// Device stand-in: a built-in printer's print service (Sunmi, Senraise or iPOS), installed and bound by
// its intent. It keeps what it prints, or fails.
package com.obrolix.printer.devices

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.Parcel
import com.sunmi.peripheral.printer.InnerPrinterManager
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
    // Any other code is answered with no exception and true, whereas an AIDL stub passes unknown
    // codes to Binder.onTransact, which returns false.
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
    private const val SUNMI = InnerPrinterManager.SERVICE_PACKAGE
    private const val SENRAISE = "recieptservice.com.recieptservice"
    private const val IPOS = "com.iposprinter.iposprinterservice"
    private val sunmiAction = InnerPrinterManager.SERVICE_ACTION

    fun sunmi() = BuiltInPrinter(SUNMI, Intent(sunmiAction).setPackage(SUNMI), sunmiAction)

    fun senraise() = BuiltInPrinter(SENRAISE, Intent().setClassName(SENRAISE, "$SENRAISE.service.PrinterService"), "$SENRAISE.PrinterInterface")

    fun ipos() = BuiltInPrinter(IPOS, Intent("$IPOS.IPosPrintService").setPackage(IPOS), "$IPOS.IPosPrinterService")
  }
}
