// Stand-in for the Sunmi printer SDK, which no registry serves: binds the Sunmi print service, hands it bytes.
package com.sunmi.peripheral.printer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Parcel

class InnerPrinterManager private constructor() {
  /** False when the system rejects the bind. */
  fun bindService(context: Context, callback: InnerPrinterCallback): Boolean =
    context.bindService(Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE), callback.connection, Context.BIND_AUTO_CREATE)

  fun unBindService(context: Context, callback: InnerPrinterCallback) = context.unbindService(callback.connection)

  companion object {
    const val SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5"
    const val SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService"
    private val instance = InnerPrinterManager()

    fun getInstance() = instance
  }
}

abstract class InnerPrinterCallback {
  abstract fun onConnected(service: SunmiPrinterService)

  abstract fun onDisconnected()

  internal val connection = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
      service?.let { onConnected(SunmiPrinterService(it)) }
    }

    override fun onServiceDisconnected(name: ComponentName?) = onDisconnected()
  }
}

/** The print results, which this stand-in does not report. */
abstract class InnerResultCallback {
  abstract fun onRunResult(isSuccess: Boolean)

  abstract fun onReturnString(result: String?)

  abstract fun onRaiseException(code: Int, msg: String?)

  abstract fun onPrintResult(code: Int, msg: String?)
}

class SunmiPrinterService(private val binder: IBinder) {
  fun sendRAWData(data: ByteArray, callback: InnerResultCallback?) {
    val parcel = Parcel.obtain()
    val reply = Parcel.obtain()
    try {
      parcel.writeInterfaceToken(InnerPrinterManager.SERVICE_ACTION)
      parcel.writeByteArray(data)
      // Only an exception read from the reply signals failure, because the callback argument is
      // ignored. The Sunmi SDK reports print results through that callback.
      binder.transact(1, parcel, reply, 0)
      reply.readException()
    } finally {
      reply.recycle()
      parcel.recycle()
    }
  }
}
