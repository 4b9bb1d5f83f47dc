/*
 * Stands in for Android's PdfRenderer.Page (a Robolectric shadow, named in robolectric.properties):
 * the page's size in points and the page drawn by Apache PDFBox over the given bitmap.
 */
package br.com.dormetor.quioco

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.RenderDestination
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private lateinit var owner: ShadowPdfRenderer
    private var index = 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        owner = Shadow.extract(renderer)
        this.index = index
    }

    private fun size(): Pair<Int, Int> {
        val page = owner.document.getPage(index)
        val box = page.cropBox
        return if (page.rotation % 180 == 0) box.width.toInt() to box.height.toInt()
        else box.height.toInt() to box.width.toInt()
    }

    @Implementation
    fun getWidth(): Int = size().first

    @Implementation
    fun getHeight(): Int = size().second

    /** Scales the page to the whole bitmap, drawn over what the bitmap already holds. */
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val to = if (renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT) RenderDestination.PRINT
        else RenderDestination.VIEW
        val image = owner.renderer.renderImage(index, destination.width / getWidth().toFloat(), ImageType.ARGB, to)
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        val page = Bitmap.createBitmap(pixels, image.width, image.height, Bitmap.Config.ARGB_8888)
        Canvas(destination).drawBitmap(page, null, Rect(0, 0, destination.width, destination.height), null)
        page.recycle()
    }

    @Implementation
    fun close() {}
}
