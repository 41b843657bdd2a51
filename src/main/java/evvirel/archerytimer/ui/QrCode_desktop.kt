package evvirel.archerytimer.ui

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Encodes [text] with ZXing into a square module grid, or returns null if it cannot be encoded.
 */
internal fun encodeQr(text: String): QrModules? {
    return try {
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 0, // the quiet zone is drawn by QrCode itself
            EncodeHintType.CHARACTER_SET to "UTF-8",
        )
        // A requested size of 0x0 yields the minimum matrix, so with a margin of 0 each bit is one
        // module and the width equals the module count.
        val bitMatrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
        val size = bitMatrix.width
        val bits = BooleanArray(size * size)
        for (i in bits.indices) {
            // Row-major fill: index i maps to x = i % size and y = i / size, the layout
            // QrModules.get reads back.
            bits[i] = bitMatrix[i % size, i / size]
        }
        QrModules(size, bits)
    } catch (_: WriterException) {
        null // text does not fit a QR code at error level M - callers render nothing
    } catch (_: IllegalArgumentException) {
        null // empty input
    }
}
