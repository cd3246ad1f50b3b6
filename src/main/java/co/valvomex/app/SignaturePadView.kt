/*
 * A signing pad for the revista: it draws the finger's strokes and writes them as a PNG on white.
 */
package co.valvomex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import java.io.File

class SignaturePadView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val trazo = Path()
    private val pincel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        strokeWidth = 3 * resources.displayMetrics.density
    }

    /** `true` hasta que se dibuja un trazo. */
    var isEmpty = true
        private set

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> trazo.moveTo(event.x, event.y)
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                trazo.lineTo(event.x, event.y)
                isEmpty = false
            }
            else -> return false
        }
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(trazo, pincel)
    }

    fun clear() {
        trazo.reset()
        isEmpty = true
        invalidate()
    }

    /** Escribe la firma como PNG sobre blanco; `false` si no se pudo. */
    fun saveToFile(file: File): Boolean = runCatching {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            drawPath(trazo, pincel)
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.getOrDefault(false)
}
