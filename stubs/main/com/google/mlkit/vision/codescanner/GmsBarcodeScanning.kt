// Stand-in for Google Play services' code scanner (com.google.android.gms:play-services-code-scanner),
// whose client only hands the scan to Play services and the camera on a phone: the members Scanner.kt
// calls. The picture in front of the camera is the image file named by the system property
// camera.picture; its codes are read with ZXing, in the formats that the options ask for.
// A code found: success, with its text. No picture, or no code of those formats in it: the person
// closed the scanner, so cancelled. A file that is no picture: failure with the reason.
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO

class GmsBarcodeScannerOptions private constructor(val formats: List<Int>) {
    class Builder {
        private var formats = listOf<Int>()
        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = apply { formats = listOf(format) + moreFormats.toList() }
        // The picture is read whole: there is nothing to zoom.
        fun enableAutoZoom() = this
        fun build() = GmsBarcodeScannerOptions(formats)
    }
}

class GmsBarcodeScanner internal constructor(private val options: GmsBarcodeScannerOptions) {
    fun startScan(): Task<Barcode> {
        // Returns a finished Task; Play services' scan finishes later.
        val path = System.getProperty("camera.picture") ?: return Task.canceled()
        val picture = try {
            ImageIO.read(File(path)) ?: throw IOException("$path is not a picture")
        } catch (e: IOException) {
            return Task.failed(e)
        }
        val pixels = picture.getRGB(0, 0, picture.width, picture.height, null, 0, picture.width)
        val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(picture.width, picture.height, pixels)))
        val formats = options.formats.mapNotNull {
            when (it) {
                Barcode.FORMAT_QR_CODE -> BarcodeFormat.QR_CODE
                Barcode.FORMAT_CODE_128 -> BarcodeFormat.CODE_128
                Barcode.FORMAT_DATA_MATRIX -> BarcodeFormat.DATA_MATRIX
                else -> null
            }
        }
        val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to formats, DecodeHintType.TRY_HARDER to true)
        return try {
            Task.succeeded(Barcode(MultiFormatReader().decode(bitmap, hints).text))
        } catch (_: ReaderException) {
            Task.canceled()
        }
    }
}

object GmsBarcodeScanning {
    @JvmStatic
    fun getClient(context: Context, options: GmsBarcodeScannerOptions) = GmsBarcodeScanner(options)
}
