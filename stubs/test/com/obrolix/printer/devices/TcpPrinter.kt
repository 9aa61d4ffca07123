// Device stand-in: a raw TCP printer (port 9100 style) listening on 127.0.0.1, keeping each job it gets.
package com.obrolix.printer.devices

import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class TcpPrinter : AutoCloseable {
  private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
  private val jobs = LinkedBlockingQueue<ByteArray>()
  val port = server.localPort

  init {
    // One job per connection: all it gets until the sender closes.
    thread(isDaemon = true) {
      runCatching { while (true) server.accept().use { jobs.put(it.getInputStream().readBytes()) } }
    }
  }

  /** The next job, or null after five seconds without one. */
  fun take(): ByteArray? = jobs.poll(5, TimeUnit.SECONDS)

  override fun close() = server.close()
}
