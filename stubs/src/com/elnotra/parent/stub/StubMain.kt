// Runs the parent API server stand-in (ParentApiStub) alone: args[0] = loopback port (default 8787), args[1] = seed dir.
package com.elnotra.parent.stub

import java.io.File

fun main(args: Array<String>) {
    val stub = ParentApiStub(File(args.getOrNull(1) ?: "stubs/seed"))
    val port = stub.start(args.getOrNull(0)?.toInt() ?: 8787)
    println("ParentApiStub listening on http://127.0.0.1:$port")
    Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
    Thread.currentThread().join()
}
