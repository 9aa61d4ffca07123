/*
 * Holds the coded errors that calls reject with, a binder that accepts iPOS service callbacks and
 * ignores them, and the name pattern and SPP UUID used to find and reach Bluetooth printers.
 */
package com.obrolix.printer

import android.os.Binder
import android.os.Parcel
import expo.modules.kotlin.exception.CodedException
import java.util.UUID

/**
 * Callers match the code; the message carries the driver's own text, as Cover open does in
 * BuiltInPrintTest.
 */
class PrintFailedException(message: String, cause: Throwable?) : CodedException("ERR_PRINT_FAILED", message, cause)

class NoPrinterException : CodedException("ERR_NO_PRINTER", "No built-in printer found", null)

/** The iPOS print callback: it takes the service's calls and drops their results, as printSunmi's does. */
class IposCallback : Binder() {
  override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) = true
}

/** A bonded device whose name says printer counts as one, whatever its class. */
val PRINTER_NAME = Regex("printer", RegexOption.IGNORE_CASE)

/** The serial port profile, which Bluetooth receipt printers speak. */
val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
