/*
 * Checks what reaches the printer: printed points quioco.printed.dir at a fresh folder, runs a
 * print and, once a file is there and the step has left Printing, renders each page of that single
 * PDF with PDFBox. Inputs are made in a TemporaryFolder as white PNG photos of given sizes and
 * PDFs with a given page count, optionally locked. Tests cover pages times copies, the demo
 * watermark on the 11th print, a job failing at the printer, the test page and refused PDFs. until
 * idles the looper 50 ms per check, for up to 60 s.
 */
package br.com.dormetor.quioco

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.print.PrintJob
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrintManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import java.awt.image.BufferedImage
import java.util.concurrent.TimeUnit
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class PrintTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val tmp = TemporaryFolder()

    private val vm by lazy { ViewModelProvider(compose.activity)[KioskViewModel::class.java] }

    private fun until(done: () -> Boolean) =
        compose.waitUntil(60_000) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); done() }

    private fun pdf(pages: Int, password: String? = null): Uri = Uri.fromFile(tmp.newFile().also { file ->
        PDDocument().use { doc ->
            repeat(pages) { doc.addPage(PDPage()) }
            // The owner password is fixed; the user password makes the file need it to open.
            if (password != null) doc.protect(StandardProtectionPolicy("dono", password, AccessPermission()))
            doc.save(file)
        }
    })

    private fun photo(width: Int, height: Int): Uri = Uri.fromFile(tmp.newFile().also { file ->
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    })

    /** Runs [print] and gives the pages of the PDF the print spooler wrote, as images. */
    private fun printed(print: () -> Unit): List<BufferedImage> {
        val dir = tmp.newFolder()
        System.setProperty("quioco.printed.dir", dir.path)
        print()
        // Waits for both, since the file may appear while the step is still Printing.
        until { dir.list()!!.isNotEmpty() && vm.step != KioskStep.Printing }
        return Loader.loadPDF(dir.listFiles()!!.single()).use { doc ->
            List(doc.numberOfPages) { PDFRenderer(doc).renderImage(it) }
        }
    }

    /**
     * Goes through review and taps Imprimir; the step must be Printing right after the tap and
     * Finished(true, null) once the pages are read.
     */
    private fun checkout() = printed {
        vm.goToReview()
        compose.onNodeWithText("Imprimir").performClick()
        assertEquals(KioskStep.Printing, vm.step)
    }.also { assertEquals(KioskStep.Finished(true, null), vm.step) }

    /**
     * True when any pixel's RGB passes test, scanning the whole image column by column.
     */
    private fun BufferedImage.any(test: (Int) -> Boolean) =
        (0 until width).any { x -> (0 until height).any { y -> test(getRGB(x, y)) } }

    @After
    fun clear() {
        // Cleared so the next test does not write into a folder that no longer exists.
        System.clearProperty("quioco.printed.dir")
    }

    @Test
    fun photosAndPdfPrintAsPagesTimesCopies() {
        vm.addImages(listOf(photo(60, 40), photo(40, 60)))
        vm.addPdfs(listOf(pdf(2)))
        until { vm.items.size == 3 }
        vm.addCopy()
        // Two one-page photos plus a 2-page PDF make 4 pages; with addCopy taking copies to two, 4
        // × 2 = 8.
        assertEquals(8, checkout().size)
    }

    @Test
    fun the11thDemoPrintIsWatermarkedAndThe10thNot() {
        // Nine demo prints are recorded first, so the first checkout is the 10th print and the
        // second the 11th.
        repeat(9) { LicenseStore(compose.activity).recordDemoPrint() }
        vm.addImages(listOf(photo(40, 60)))
        until { vm.items.size == 1 }
        // A pixel counts as red when its red channel is more than 40 above its green; a white page
        // has none.
        val red = { rgb: Int -> (rgb shr 16 and 255) - (rgb shr 8 and 255) > 40 }
        assertFalse(checkout().single().any(red))
        assertTrue(checkout().single().any(red))
    }

    @Test
    fun aQueuedJobThatFailsAtThePrinterIsNoPrintAndSpendsNoDemo() {
        vm.addImages(listOf(photo(40, 60)))
        until { vm.items.size == 1 }
        // The job's state lives in info, which the test changes below to play the printer.
        val info = PrintJobInfo().apply { setId(PrintJobId()); state = PrintJobInfo.STATE_QUEUED }
        val manager = compose.activity.getSystemService(PrintManager::class.java)
        // The launcher returns a PrintJob built by reflection around info, so the kiosk reads
        // whatever state the test sets.
        vm.printLauncher = { _, _ ->
            ReflectionHelpers.callConstructor(
                PrintJob::class.java,
                ClassParameter.from(PrintJobInfo::class.java, info),
                ClassParameter.from(PrintManager::class.java, manager),
            )
        }
        val license = vm.license
        vm.goToReview()
        compose.onNodeWithText("Imprimir").performClick()
        // Five looper seconds with the job still queued must leave the step in Printing.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(KioskStep.Printing, vm.step)
        info.state = PrintJobInfo.STATE_FAILED
        until { vm.step != KioskStep.Printing }
        assertFalse((vm.step as KioskStep.Finished).success)
        // A job that failed at the printer records no demo print, so the licence state is
        // unchanged.
        assertEquals(license, LicenseStore(compose.activity).state())
    }

    @Test
    fun testPageShowsSomethingOnOnePage() {
        val page = printed { vm.printTestPage() }.single()
        // Masks off alpha; any non-white pixel shows that something was drawn.
        assertTrue(page.any { it and 0xFFFFFF != 0xFFFFFF })
    }

    @Test
    fun lockedAndDamagedPdfsSaySo() {
        val damaged = tmp.newFile().apply { writeText("isto não é um PDF") }
        vm.addPdfs(listOf(pdf(1, "senha"), Uri.fromFile(damaged), pdf(2)))
        until { vm.notice != null }
        // One notice names both the locked and the damaged file, and only the good 2-page PDF
        // becomes an item.
        assertTrue(vm.notice!!, "tem senha" in vm.notice!! && "não é um PDF válido" in vm.notice!!)
        assertEquals(listOf(2), vm.items.map { it.pageCount })
    }
}
