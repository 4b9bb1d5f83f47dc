package br.com.dormetor.quioco

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect

/** Marca d'água das impressões feitas sem licença. */
object Watermark {
    const val TEXT = "DEMONSTRAÇÃO"

    /** Escreve [TEXT] na diagonal da área, translúcido, sem esconder o conteúdo. */
    fun stamp(canvas: Canvas, area: Rect) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(90, 220, 38, 38)
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
            textSize = minOf(area.width(), area.height()) / 7f
        }
        canvas.save()
        canvas.rotate(-35f, area.exactCenterX(), area.exactCenterY())
        canvas.drawText(TEXT, area.exactCenterX(), area.exactCenterY() + paint.textSize / 3, paint)
        canvas.restore()
    }
}
