/*
 * Gives each caller a new RapidoAndroidDtlsTransportProvider typed as DtlsBackend. A failure in
 * the reflective constructor call is thrown to the caller.
 */
package com.galrilin.app

object TransportProviderFactory {
    /** Instantiates the DTLS transport provider reflectively through its no-arg constructor. */
    fun createProvider(): DtlsBackend =
        RapidoAndroidDtlsTransportProvider::class.java.getDeclaredConstructor().newInstance()
}
