// Stand-in for the mesh voice backend, which can't be had here: a small HTTP server on the JDK's
// com.sun.net.httpserver, on a free loopback port. It accepts one bridge token, keeps the prompt
// packs it is sent, reports the DID's IVR state from them and names the newest app build.
package meshstub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

class MeshStub(
    private val token: String,
    private val did: String,
    private val latestCode: Int = 1,
    private val latestName: String = "0.1.1-patha",
    private val apkUrl: String? = null,
) {
    /** Prompt packs by stack_id. */
    val packs = HashMap<String, JSONObject>()
    private var latest: JSONObject? = null
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val base get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/voice/prompt-pack") { ex ->
            val sent = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                ?: ex.requestURI.query?.split('&')?.find { it.startsWith("token=") }?.substring(6)
            if (sent != token) reply(ex, 401, JSONObject().put("error", "bad token"))
            else {
                val pack = JSONObject(ex.requestBody.bufferedReader().readText())
                val stack = pack.getString("stack_id")
                packs[stack] = pack
                latest = pack
                reply(ex, 200, JSONObject().put("stored", stack).put("ai_name", pack.getString("ai_name")))
            }
        }
        server.createContext("/v1/voice/did/status") { ex ->
            val pack = latest
            val status = JSONObject().put("did", did)
            if (pack == null) status.put("ivr", "waiting for prompt pack")
            else status.put("ivr", "live").put("stack_id", pack.getString("stack_id"))
                .put("ai_name", pack.getString("ai_name")).put("opener", pack.getString("custom_prompt"))
            reply(ex, 200, status)
        }
        server.createContext("/v1/app/latest") { ex ->
            reply(ex, 200, JSONObject().put("version_code", latestCode).put("version_name", latestName)
                .put("apk_url", apkUrl ?: "$base/apk/ai-answer-$latestName.apk"))
        }
        server.start()
    }

    private fun reply(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    fun stop() = server.stop(0)
}
