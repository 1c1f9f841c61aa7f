/*
 * Asks the Ignite credentials server for a client id and secret. createRequest builds the
 * protobuf IgniteRequest from the package name and the app signature; sendRequest POSTs it on a
 * thread of its own, to the address that HttpClient's request overrider gives, and hands the
 * decoded IgniteResponse, or the exception, to the listener on the main thread. Only HTTP 200
 * counts as success. A request that cannot be built is reported to the listener and gives null.
 * The service callback also keeps an instance of it as its request handler proxy.
 */
package com.fyber.fairbid

import android.os.Handler
import android.os.Looper
import com.fyber.fairbid.http.connection.HttpClient
import com.welsavel.onedt.igniteauth.network.protobuf.IgniteRequestOuterClass.IgniteRequest
import com.welsavel.onedt.igniteauth.network.protobuf.IgniteResponseOuterClass.IgniteResponse
import java.net.HttpURLConnection
import java.net.URL

internal class IgniteCredentialsRequester {
    companion object {
        private const val URL = "https://init-mp.sdk.example/init"

        @JvmStatic
        fun createRequest(packageName: String, appSignature: String, listener: IgniteAuthenticator): IgniteRequest? =
            try {
                IgniteRequest.newBuilder().setC(packageName).apply { setD(appSignature) }.build()
            } catch (t: Throwable) {
                val e = Exception("Failed to build ignite request: ${t.message}")
                Handler(Looper.getMainLooper()).post { listener.onIgniteCredentialsResult(null, e) }
                null
            }

        @JvmStatic
        fun sendRequest(request: IgniteRequest, listener: IgniteAuthenticator) {
            Thread {
                val handler = Handler(Looper.getMainLooper())
                var connection: HttpURLConnection? = null
                try {
                    val address = HttpClient.requestOverrider.overrideUrl("POST", URL)
                    connection = (URL(address).openConnection() as HttpURLConnection).apply {
                        doOutput = true
                        doInput = true
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "application/x-protobuf; messageType=IgniteRequest")
                    }
                    connection.outputStream.use { it.write(request.toByteArray()) }
                    val responseCode = connection.responseCode
                    if (responseCode == 200) {
                        val response = IgniteResponse.parseFrom(connection.inputStream.use { it.readBytes() })
                        handler.post { listener.onIgniteCredentialsResult(response, null) }
                    } else {
                        val e = Exception("HTTP error code: $responseCode")
                        handler.post { listener.onIgniteCredentialsResult(null, e) }
                    }
                } catch (e: Exception) {
                    handler.post { listener.onIgniteCredentialsResult(null, e) }
                } finally {
                    connection?.disconnect()
                }
            }.start()
        }
    }
}

internal typealias IgniteCredentialsRequestHandlerProxy = IgniteCredentialsRequester
