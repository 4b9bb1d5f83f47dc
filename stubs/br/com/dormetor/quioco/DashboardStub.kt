/*
 * Stand-in for the dashboard server at CloudSync.SERVER_URL, a small working replacement with its
 * state in memory: the kiosk sync (store, secret, licence state, version, settings, the print
 * jobs once each by id, the store's config by version), vouchers (redeem and refund) and the
 * 4G/5G relay (a channel per kiosk, the page where a phone sends files, list, download, delete,
 * close). As the licence server it never hands out an activation code. start() serves it on
 * 127.0.0.1 (a free port) and points quioco.dashboard.url at it; as a JUnit rule it runs around
 * each test. Tests set its state (vouchers, configs, channels) through its maps.
 */
package br.com.dormetor.quioco

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.ExternalResource

class DashboardStub : ExternalResource() {
    /** O segredo que cada loja mandou no primeiro sync. */
    val secrets = ConcurrentHashMap<String, String>()
    /** O último sync aceito de cada loja, sem o segredo e os jobs. */
    val kiosks = ConcurrentHashMap<String, JSONObject>()
    /** Os registros de impressão recebidos, pelo id. */
    val jobs = ConcurrentHashMap<String, JSONObject>()
    /** A configuração de cada loja, com a sua versão. */
    val configs = ConcurrentHashMap<String, Pair<Int, JSONObject>>()
    /** Saldo de cada voucher pelo código, em centavos. */
    val vouchers = ConcurrentHashMap<String, Int>()
    /** O que cada resgate tirou: ref → (código, valor). */
    private val redeemed = ConcurrentHashMap<String, Pair<String, Int>>()
    /** Os canais do relay pelo id. */
    val channels = ConcurrentHashMap<String, Channel>()
    private var uploads = 0
    private var server: HttpServer? = null
    private var previous: String? = null
    var url = ""
        private set

    /** Um canal de um quiosque: os arquivos enviados pelo caminho, com tipo e conteúdo. */
    class Channel(val storeCode: String) {
        val files = LinkedHashMap<String, Pair<String, ByteArray>>()
    }

    private class Reply(val code: Int, val type: String, val body: ByteArray)

    fun start(): DashboardStub {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { ex -> ex.use { handle(it) } }
        s.start()
        server = s
        url = "http://127.0.0.1:${s.address.port}"
        previous = System.getProperty(KEY)
        System.setProperty(KEY, url)
        return this
    }

    fun stop() {
        server?.stop(0)
        previous?.let { System.setProperty(KEY, it) } ?: System.clearProperty(KEY)
    }

    override fun before() {
        start()
    }

    override fun after() = stop()

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val method = ex.requestMethod
        val param = ex.requestURI.rawQuery?.substringAfter('=')?.let { URLDecoder.decode(it, "UTF-8") }
        val body = ex.requestBody.readBytes()
        val reply = when {
            path == "/api/kiosk/sync" -> sync(JSONObject(String(body)))
            path == "/api/kiosk/voucher" -> voucher(JSONObject(String(body)))
            path == "/api/relay" -> open(JSONObject(String(body)).getString("storeCode"))
            path.startsWith("/api/relay/") -> relay(method, path.substringAfterLast('/'), param)
            path.startsWith("/r/") -> page(ex, method, path.substringAfterLast('/'), param, body)
            else -> json(fail("Não encontrado."), 404)
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, reply.body.size.toLong())
        ex.responseBody.write(reply.body)
    }

    private fun json(o: JSONObject, code: Int = 200) = Reply(code, "application/json", o.toString().toByteArray())

    private fun fail(error: String) = JSONObject().put("ok", false).put("error", error)

    private fun ok() = JSONObject().put("ok", true)

    private fun sync(o: JSONObject): Reply {
        val store = o.getString("storeCode")
        val secret = o.getString("secret")
        if (secrets.getOrPut(store) { secret } != secret) {
            return json(fail("Este código de loja já está ligado a outro quiosque."), 403)
        }
        val sent = o.getJSONArray("jobs")
        for (i in 0 until sent.length()) {
            val job = sent.getJSONObject(i)
            jobs.putIfAbsent(job.getString("id"), job.put("storeCode", store))
        }
        o.remove("jobs")
        o.remove("secret")
        kiosks[store] = o
        val answer = ok().put("dashboardUrl", "$url/loja/$store")
        val config = configs[store]
        if (config != null && config.first > o.optInt("configVersion")) {
            answer.put("config", config.second).put("configVersion", config.first)
        }
        return json(answer)
    }

    private fun voucher(o: JSONObject): Reply {
        if (o.getString("action") == "refund") {
            val (code, amount) = redeemed.remove(o.getString("ref"))
                ?: return json(fail("Resgate não encontrado."), 404)
            return json(ok().put("balanceCents", vouchers.merge(code, amount, Int::plus)))
        }
        val code = o.optString("code")
        val amount = o.getInt("amountCents")
        val balance = vouchers[code] ?: return json(fail("Voucher não encontrado. Confira o código."), 404)
        if (balance < amount) {
            return json(fail("Saldo insuficiente: o voucher tem ${Money.format(balance)}."), 409)
        }
        vouchers[code] = balance - amount
        redeemed[o.getString("ref")] = code to amount
        return json(ok().put("balanceCents", balance - amount))
    }

    /** Abre o canal do quiosque, fechando o anterior da mesma loja. */
    private fun open(store: String): Reply {
        channels.values.removeIf { it.storeCode == store }
        val id = UUID.randomUUID().toString()
        channels[id] = Channel(store)
        return json(ok().put("channel", id).put("url", "$url/r/$id"))
    }

    private fun relay(method: String, id: String, path: String?): Reply {
        val files = channels[id]?.files ?: return json(fail("Este canal expirou."), 410)
        return when {
            path == null && method == "DELETE" -> json(ok().also { channels.remove(id) })
            path == null -> json(ok().put("files", JSONArray(files.keys)))
            method == "DELETE" -> json(ok().also { files.remove(path) })
            else -> files[path]?.let { Reply(200, it.first, it.second) } ?: json(fail("Arquivo não encontrado."), 404)
        }
    }

    /** A página que o celular abre; cada arquivo chega num POST com ?name=. */
    private fun page(ex: HttpExchange, method: String, id: String, name: String?, body: ByteArray): Reply {
        val files = channels[id]?.files
            ?: return Reply(410, HTML, "<p>Este link expirou. Leia o QR Code do quiosque de novo.</p>".toByteArray())
        if (method == "POST" && name != null) {
            val type = ex.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream"
            files["${++uploads}/$name"] = type to body
            return json(ok())
        }
        return Reply(200, HTML, PAGE.toByteArray())
    }

    private companion object {
        const val KEY = "quioco.dashboard.url"
        const val HTML = "text/html; charset=utf-8"
        val PAGE = """
            <!DOCTYPE html><html lang="pt-BR"><head><meta charset="utf-8">
            <meta name="viewport" content="width=device-width"><title>Enviar ao quiosque</title></head>
            <body><h1>Enviar fotos e PDFs ao quiosque</h1>
            <input type="file" multiple accept="image/*,application/pdf" onchange="send(this.files)">
            <p id="s"></p><script>
            async function send(fs) {
              for (const f of fs) await fetch(location.pathname + '?name=' + encodeURIComponent(f.name),
                { method: 'POST', headers: { 'Content-Type': f.type }, body: f });
              document.getElementById('s').textContent = fs.length + ' arquivo(s) enviado(s).';
            }
            </script></body></html>
        """.trimIndent()
    }
}
