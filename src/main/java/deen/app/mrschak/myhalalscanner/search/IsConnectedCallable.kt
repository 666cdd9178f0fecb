/*
 * Provides a Callable that resolves a fixed host name, to be submitted as a connectivity check.
 * ConnectivityCheck delegates every call to it.
 */
package deen.app.mrschak.myhalalscanner.search

import java.net.InetAddress
import java.util.concurrent.Callable

/**
 * The connection check's task: resolves the same host as the app's other checks. Throws (inside
 * the Future) when the name does not resolve.
 */
object IsConnectedCallable : Callable<InetAddress> {
    override fun call(): InetAddress = InetAddress.getByName("google.com")
}

/**
 * SearchDetailProductActivity's name for the same check.
 */
object ConnectivityCheck : Callable<InetAddress> by IsConnectedCallable
