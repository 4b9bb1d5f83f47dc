package br.com.dormetor.quioco

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Response.Status
import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.UUID
import org.json.JSONObject

/**
 * Servidor local do envio pelo celular: GET /u/{token} devolve a página; POST /u/{token}?n={nome}
 * traz um arquivo no corpo, gravado em [dir] e entregue a [receiver]. Outros caminhos: 404.
 */
class UploadServer(
    private val token: String,
    private val page: String,
    private val dir: File,
    private val receiver: (File, String, String) -> UploadResult,
) {
    private val http = object : NanoHTTPD(0) {
        override fun serve(session: IHTTPSession): Response = answer(session)
    }

    /** Abre uma porta livre em todas as interfaces e a devolve; null se não conseguir. */
    fun start(): Int? = try {
        http.start()
        http.listeningPort
    } catch (e: IOException) {
        null
    }

    fun stop() = http.stop()

    private fun answer(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        if (session.uri != "/u/$token") {
            return NanoHTTPD.newFixedLengthResponse(Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Não encontrado")
        }
        if (session.method != NanoHTTPD.Method.POST) {
            return NanoHTTPD.newFixedLengthResponse(Status.OK, "text/html; charset=utf-8", page)
        }
        val file = File(dir, UUID.randomUUID().toString())
        var left = session.headers["content-length"]?.toLongOrNull() ?: 0L
        val buffer = ByteArray(8192)
        file.outputStream().use { out ->
            while (left > 0) {
                val n = session.inputStream.read(buffer, 0, minOf(left, buffer.size.toLong()).toInt())
                if (n < 0) break
                out.write(buffer, 0, n)
                left -= n
            }
        }
        val name = session.parameters["n"]?.firstOrNull().orEmpty()
        val result = receiver(file, name, session.headers["content-type"].orEmpty())
        val json = JSONObject().put("ok", result.ok).put("message", result.message)
        return NanoHTTPD.newFixedLengthResponse(Status.OK, "application/json; charset=utf-8", json.toString())
    }

    companion object {
        /** O primeiro IPv4 de uma interface ativa que não seja a de loopback (o Wi-Fi do tablet). */
        fun localIpAddress(): String? = NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address }
            ?.hostAddress
    }
}
