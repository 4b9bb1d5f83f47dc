/*
 * Stands in for Android's PdfRenderer (a Robolectric shadow, named in robolectric.properties):
 * Apache PDFBox reads the file; a password-protected one throws SecurityException as on Android.
 */
package br.com.dormetor.quioco

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var real: PdfRenderer
    lateinit var document: PDDocument
    lateinit var renderer: PDFRenderer

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        document = try {
            Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
        } catch (e: InvalidPasswordException) {
            throw SecurityException("password required or incorrect password")
        }
        renderer = PDFRenderer(document)
    }

    @Implementation
    fun getPageCount(): Int = document.numberOfPages

    /**
     * Unlike Android's PdfRenderer, which throws when another page is still open or the index is
     * outside the document, this stub opens any index without checking.
     */
    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, real),
        ClassParameter.from(Int::class.javaPrimitiveType, index)
    )

    @Implementation
    fun close() = document.close()
}
