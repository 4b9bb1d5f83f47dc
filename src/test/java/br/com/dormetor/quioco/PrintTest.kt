package br.com.dormetor.quioco

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.util.concurrent.TimeUnit
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PrintTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val tmp = TemporaryFolder()

    private val vm by lazy { ViewModelProvider(compose.activity)[KioskViewModel::class.java] }

    private fun until(done: () -> Boolean) =
        compose.waitUntil(20_000) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); done() }

    private fun pdf(pages: Int, password: String? = null): Uri = Uri.fromFile(tmp.newFile().also { file ->
        PDDocument().use { doc ->
            repeat(pages) { doc.addPage(PDPage()) }
            if (password != null) doc.protect(StandardProtectionPolicy("dono", password, AccessPermission()))
            doc.save(file)
        }
    })

    @Test
    fun lockedAndDamagedPdfsSaySo() {
        val damaged = tmp.newFile().apply { writeText("isto não é um PDF") }
        vm.addPdfs(listOf(pdf(1, "senha"), Uri.fromFile(damaged), pdf(2)))
        until { vm.notice != null }
        assertTrue(vm.notice!!, "tem senha" in vm.notice!! && "não é um PDF válido" in vm.notice!!)
        assertEquals(listOf(2), vm.items.map { it.pageCount })
    }
}
