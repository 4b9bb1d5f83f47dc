package br.com.dormetor.quioco

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PhoneUploadTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter: each use asks the provider again, which returns the same view model while the
     * activity lives.
     */
    private val model get() = ViewModelProvider(compose.activity)[KioskViewModel::class.java]

    /** "Do celular": o link do QR, levado a 127.0.0.1 com a mesma porta e o mesmo caminho. */
    private fun open(): URL {
        model.start()
        model.openPhoneUpload()
        compose.waitUntil(10_000) { model.phoneUpload is PhoneUploadState.Ready }
        val url = URL((model.phoneUpload as PhoneUploadState.Ready).url)
        // Only port and path are kept, so the request reaches the server whatever host the link
        // names.
        return URL("http", "127.0.0.1", url.port, url.path)
    }

    /** Roda [block] fora da thread principal, girando o looper dela (receiveUpload volta a ela). */
    private fun <T> offMain(block: () -> T): T {
        // A new executor per call; the future is polled instead of blocked on so the main looper
        // keeps running.
        val result = Executors.newSingleThreadExecutor().submit(block)
        while (!result.isDone) ShadowLooper.idleMainLooper().also { Thread.sleep(5) }
        return result.get()
    }

    private fun call(url: URL, body: ByteArray? = null, type: String = ""): Pair<Int, String> = offMain {
        val c = url.openConnection() as HttpURLConnection
        if (body != null) {
            c.doOutput = true
            if (type.isNotEmpty()) c.setRequestProperty("Content-Type", type)
            c.outputStream.use { it.write(body) }
        }
        // HttpURLConnection throws from inputStream for codes of 400 and up, so the body is read
        // from errorStream instead.
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        c.responseCode to stream.bufferedReader().use { it.readText() }
    }

    /**
     * The file name goes in the n query parameter; only the body is returned.
     */
    private fun send(url: URL, name: String, body: ByteArray, type: String) =
        call(URL("$url?n=$name"), body, type).second

    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * A minimal valid PDF with a single page.
     */
    private val pdf = ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n" +
        "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n" +
        "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\n" +
        "trailer<</Root 1 0 R>>\n%%EOF\n").toByteArray()

    private val ok = """{"ok":true,"message":"Enviado"}"""

    @Test
    fun photosAndPdfFromThePhoneArriveAsItems() {
        val url = open()
        val page = call(url)
        assertEquals(200, page.first)
        assertTrue(page.second.contains("<h1>Estação de Impressão</h1>"))
        // Each accepted file gets the same ok reply.
        assertEquals(ok, send(url, "a.png", png(), "image/png"))
        assertEquals(ok, send(url, "b.png", png(), "image/png"))
        assertEquals(ok, send(url, "doc.pdf", pdf, "application/pdf"))
        assertEquals(
            """{"ok":false,"message":"Envie apenas fotos ou arquivos PDF."}""",
            send(url, "nota.txt", "oi".toByteArray(), "text/plain"),
        )
        // Photos are named Foto 1, Foto 2 in arrival order, the PDF keeps its file name without
        // the extension, and the text file adds no item.
        assertEquals(listOf("Foto 1", "Foto 2", "doc"), model.items.map { it.name })
        assertEquals(3, model.phoneReceivedCount)
        // Any path but the one in the link gets 404.
        assertEquals(404, call(URL("http", "127.0.0.1", url.port, "/u/outro")).first)
        model.closePhoneUpload()
        // After closing nothing listens on the port, so connecting throws.
        assertThrows(IOException::class.java) { Socket("127.0.0.1", url.port).close() }
    }

    @Test
    fun refusesPastTheItemLimitAndOnceClosed() {
        model.updateSettings { it.copy(maxItems = 1) }
        val url = open()
        assertEquals(ok, send(url, "a.png", png(), "image/png"))
        // With maxItems 1 the second photo is refused with the limit in its message.
        assertEquals(
            """{"ok":false,"message":"Limite de 1 itens atingido no quiosque."}""",
            send(url, "b.png", png(), "image/png"),
        )
        // Held in a local so the late call after closing uses this same instance.
        val model = model
        model.closePhoneUpload()
        val late = File(compose.activity.cacheDir, "tarde").apply { writeBytes(png()) }
        assertEquals(
            UploadResult(false, "O recebimento foi encerrado no quiosque."),
            offMain { model.receiveUpload(late, "c.png", "image/png") },
        )
    }
}
