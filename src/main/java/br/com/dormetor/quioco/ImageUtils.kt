package br.com.dormetor.quioco

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import java.io.File
import kotlin.math.roundToInt

/** Leitura de fotos e páginas de PDF em Bitmap. */
object ImageUtils {

    /**
     * Decodifica a foto reduzida em potências de 2 enquanto o lado maior continuar acima de
     * [maxSide]; null se o arquivo não for uma imagem.
     */
    fun decodeSampled(file: File, maxSide: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    /** Desenha a página na escala pedida sobre fundo branco; [mode] é o RENDER_MODE do PdfRenderer. */
    fun renderPdfPage(page: PdfRenderer.Page, scale: Float, mode: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(
            (page.width * scale).roundToInt().coerceAtLeast(1),
            (page.height * scale).roundToInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        bitmap.eraseColor(Color.WHITE)
        page.render(bitmap, null, null, mode)
        return bitmap
    }

    /** Gira a imagem; a original é liberada. */
    fun rotate(bitmap: Bitmap, degrees: Int): Bitmap {
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        if (rotated !== bitmap) bitmap.recycle()
        return rotated
    }
}
