/*
 * Turns a list of print items into a document for the Android print framework, repeating the whole
 * item sequence once per copy. onLayout must run first: it stores the page attributes and reports
 * the page count, and onWrite fails without them. onWrite renders every page on a background
 * thread. It draws a bitmap of each image or PDF page, scaled to fit and centered in the content
 * area, optionally stamps a watermark, and posts the result back to the main looper. PDF renderers
 * are opened once per file, shared across pages and closed at the end.
 */
package br.com.dormetor.quioco

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.pdf.PrintedPdfDocument
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min

/** Documento para a impressora do kiosk; com [watermark] ativa, a marca d'água é aplicada em cada folha. */
class KioskPrintAdapter(
    private val context: Context,
    private val items: List<PrintItem>,
    copies: Int,
    private val watermark: Boolean = false
) : PrintDocumentAdapter() {

    /**
     * One output page: an item plus a zero-based page index inside that item.
     */
    private data class PageRef(val item: PrintItem, val pageIndex: Int)

    /**
     * Flattened page list covering all copies; its size is the page count reported to the
     * framework.
     */
    private val pages: List<PageRef>
    /**
     * Written by onLayout and read by onWrite, so a write before any layout fails.
     */
    private var attributes: PrintAttributes? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        val singleCopy = items.flatMap { item ->
            (0 until item.pageCount).map { PageRef(item, it) }
        }
        // A copies value below 1 is treated as 1. Example: items A (3 pages) and B (1 page) with
        // copies=2 give 8 pages, ordered A0 A1 A2 B0 A0 A1 A2 B0.
        pages = List(copies.coerceAtLeast(1)) { singleCopy }.flatten()
    }

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes,
        cancellationSignal: CancellationSignal,
        callback: LayoutResultCallback,
        extras: Bundle?
    ) {
        if (cancellationSignal.isCanceled) {
            callback.onLayoutCancelled()
            return
        }
        attributes = newAttributes
        // The photo type applies only when every item is an image; an empty item list also counts
        // as all images.
        val type = if (items.all { it.kind == ItemKind.IMAGE }) {
            PrintDocumentInfo.CONTENT_TYPE_PHOTO
        } else {
            PrintDocumentInfo.CONTENT_TYPE_DOCUMENT
        }
        val info = PrintDocumentInfo.Builder("quioco.pdf")
            .setContentType(type)
            .setPageCount(pages.size)
            .build()
        // Layout is reported as changed whenever the new attributes differ from the previous ones,
        // including on the first layout, when the old ones are null.
        callback.onLayoutFinished(info, newAttributes != oldAttributes)
    }

    override fun onWrite(
        ranges: Array<out PageRange>,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal,
        callback: WriteResultCallback
    ) {
        val attrs = attributes
        if (attrs == null) {
            callback.onWriteFailed("Configuração de página ausente.")
            return
        }
        // Rendering and file I/O run off the main thread, and every callback is posted back
        // through mainHandler.
        Thread {
            val document = PrintedPdfDocument(context, attrs)
            val renderers = mutableMapOf<File, Pair<ParcelFileDescriptor, PdfRenderer>>()
            try {
                pages.forEachIndexed { index, ref ->
                    if (cancellationSignal.isCanceled) {
                        mainHandler.post { callback.onWriteCancelled() }
                        // Leaving the thread lambda here still runs the finally block, so open
                        // renderers and the document get closed.
                        return@Thread
                    }
                    val pdfPage = document.startPage(index)
                    drawPage(pdfPage.canvas, pdfPage.info.contentRect, ref, renderers)
                    if (watermark) Watermark.stamp(pdfPage.canvas, pdfPage.info.contentRect)
                    document.finishPage(pdfPage)
                }
                FileOutputStream(destination.fileDescriptor).use { out ->
                    document.writeTo(out)
                }
                mainHandler.post { callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES)) }
            } catch (e: Exception) {
                mainHandler.post { callback.onWriteFailed(e.message) }
            } finally {
                renderers.values.forEach {
                    it.second.close()
                    it.first.close()
                }
                document.close()
            }
        }.start()
    }

    private fun drawPage(
        canvas: Canvas,
        area: Rect,
        ref: PageRef,
        renderers: MutableMap<File, Pair<ParcelFileDescriptor, PdfRenderer>>
    ) {
        var bitmap: Bitmap? = when (ref.item.kind) {
            ItemKind.IMAGE -> ImageUtils.decodeSampled(ref.item.file, 2400)
            ItemKind.PDF -> {
                // Keyed by file, so repeated pages and later copies of the same PDF reuse one
                // renderer.
                val (_, renderer) = renderers.getOrPut(ref.item.file) {
                    val pfd = ParcelFileDescriptor.open(
                        ref.item.file, ParcelFileDescriptor.MODE_READ_ONLY
                    )
                    // If the renderer cannot be built, the descriptor is closed here because it
                    // never reaches the map. The exception then goes on to onWrite's catch.
                    pfd to try { PdfRenderer(pfd) } catch (e: Exception) { pfd.close(); throw e }
                }
                renderer.openPage(ref.pageIndex).use { page ->
                    ImageUtils.renderPdfPage(page, 2.5f, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                }
            }
        }
        // With no bitmap the page is left blank but still finished and counted.
        if (bitmap == null) return
        // Alinha o sentido (paisagem/retrato) da foto ao papel.
        val pageLandscape = area.width() > area.height()
        val bitmapLandscape = bitmap.width > bitmap.height
        // Only non-square images are rotated. A 3000x2000 photo on a portrait area is turned 90
        // degrees.
        if (ref.item.kind == ItemKind.IMAGE
            && bitmap.width != bitmap.height
            && pageLandscape != bitmapLandscape
        ) {
            bitmap = ImageUtils.rotate(bitmap, 90)
        }
        // Todo conteúdo cabe na página, nunca sangra.
        val scale = min(
            area.width().toFloat() / bitmap.width,
            area.height().toFloat() / bitmap.height
        )
        // The smaller ratio wins. An 800x500 area with a 1000x1000 bitmap gives scale 0.5, so the
        // bitmap is drawn at 500x500 and centered 150 from the left.
        val width = bitmap.width * scale
        val height = bitmap.height * scale
        val left = area.left + (area.width() - width) / 2f
        val top = area.top + (area.height() - height) / 2f
        val dest = RectF(left, top, left + width, top + height)
        canvas.drawBitmap(bitmap, null, dest, Paint(Paint.FILTER_BITMAP_FLAG))
        // Each bitmap, rotated or not, is freed right after drawing, so only one page bitmap is
        // held at a time.
        bitmap.recycle()
    }
}
