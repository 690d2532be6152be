/*
 * Fetches DID status with a GET on a new thread, using 8-second timeouts. It passes "HTTP code"
 * plus the body, or "fail:" plus the exception message, to the callback on that worker thread, so
 * callers must move to the UI thread themselves.
 */
package com.selletec.aianswer

import java.net.HttpURLConnection
import java.net.URL

object MeshClient {
    fun didStatus(onResult: (String) -> Unit) {
        Thread {
            try {
                val c = (URL("${GtvConfig.meshBase}/v1/voice/did/status").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000; readTimeout = 8000
                }
                try {
                    val code = c.responseCode
                    val body = (if (code in 200..299) c.inputStream else c.errorStream)
                        ?.bufferedReader()?.readText().orEmpty()
                    onResult("HTTP $code\n$body")
                } finally { c.disconnect() }
            } catch (e: Exception) {
                onResult("fail: ${e.message}")
            }
        }.start()
    }
}
