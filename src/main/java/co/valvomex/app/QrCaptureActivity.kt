/*
 * Provides the QR scanner screen from its own layout and keeps that layout's root clear of the
 * system bars. It does this by adding the bar insets to the padding the layout already defines.
 * The base capture activity then drives the barcode view returned here.
 */
package co.valvomex.app

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/** Lector QR con padding según las barras del sistema. */
class QrCaptureActivity : CaptureActivity() {
  override fun initializeContent(): DecoratedBarcodeView {
    setContentView(R.layout.activity_qr_capture)
    val root = findViewById<View>(R.id.qrRoot)
    // The layout's padding is read once, so each insets pass adds to the original values instead
    // of piling up.
    val basePaddingLeft = root.paddingLeft
    val basePaddingTop = root.paddingTop
    val basePaddingRight = root.paddingRight
    val basePaddingBottom = root.paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
      val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      v.updatePadding(
        left = basePaddingLeft + bars.left,
        top = basePaddingTop + bars.top,
        right = basePaddingRight + bars.right,
        bottom = basePaddingBottom + bars.bottom,
      )
      // The insets are returned unconsumed, so child views can still receive them.
      insets
    }
    // This id must exist in activity_qr_capture, because the returned view is the one
    // CaptureActivity scans with.
    return findViewById(R.id.zxing_barcode_scanner)
  }
}
