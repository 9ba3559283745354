// Stand-in for ML Kit's Barcode (Google Play services' code scanner): the members Scanner.kt calls.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?) {
    companion object {
        const val FORMAT_CODE_128 = 1
        const val FORMAT_DATA_MATRIX = 16
        const val FORMAT_QR_CODE = 256
    }
}
