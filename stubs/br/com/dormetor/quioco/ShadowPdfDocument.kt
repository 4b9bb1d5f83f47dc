/*
 * Stands in for Android's PdfDocument as PrintedPdfDocument uses it (a Robolectric shadow, named in
 * robolectric.properties): each page is drawn on a canvas over a white bitmap of the page's size,
 * and writeTo puts one bitmap per page into a PDF made with Apache PDFBox.
 */
package br.com.dormetor.quioco

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.awt.image.BufferedImage
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Bitmap>()
    private var current: Bitmap? = null

    /** No native document, and so no close guard left open. */
    @Implementation
    fun __constructor__() {}

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        current = bitmap
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, Canvas(bitmap)),
            ClassParameter.from(PdfDocument.PageInfo::class.java, info)
        )
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        pages += current!!
        current = null
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        PDDocument().use { doc ->
            for (bitmap in pages) {
                val w = bitmap.width
                val h = bitmap.height
                val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
                val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, w, h, pixels, 0, w) }
                val page = PDPage(PDRectangle(w.toFloat(), h.toFloat()))
                doc.addPage(page)
                PDPageContentStream(doc, page).use {
                    it.drawImage(LosslessFactory.createFromImage(doc, image), 0f, 0f, w.toFloat(), h.toFloat())
                }
            }
            doc.save(out)
        }
    }
}
