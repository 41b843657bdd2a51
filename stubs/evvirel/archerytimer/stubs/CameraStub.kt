package evvirel.archerytimer.stubs

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.awt.FileDialog
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.io.File
import javax.imageio.ImageIO

/**
 * Stands for a camera: it reads a QR code from an image file, [file] when given (the setting
 * `archerytimer.scan`), else one chosen in a file dialog.
 */
class CameraStub(private val file: String? = null) {
    /** False where there is neither a file nor a screen to choose one on. */
    val available: Boolean get() = file != null || !GraphicsEnvironment.isHeadless()

    /** The text of the code in the image, or null when no image was chosen or it holds no code. */
    fun read(): String? {
        val path = file ?: choose() ?: return null
        val image = runCatching { ImageIO.read(File(path)) }.getOrNull()
        if (image == null) {
            System.err.println("camera stand-in: no image in $path")
            return null
        }
        val bitmap = BinaryBitmap(HybridBinarizer(BufferedImageLuminanceSource(image)))
        return try {
            try {
                MultiFormatReader().decode(bitmap).text
            } catch (_: NotFoundException) {
                // An image of the code alone, whose finder patterns the search above now and then misses.
                MultiFormatReader().decode(bitmap, mapOf(DecodeHintType.PURE_BARCODE to true)).text
            }
        } catch (_: NotFoundException) {
            System.err.println("camera stand-in: no code in $path")
            null
        }
    }

    private fun choose(): String? {
        val dialog = FileDialog(null as Frame?, "QR code image", FileDialog.LOAD)
        dialog.isVisible = true
        return dialog.file?.let { File(dialog.directory, it).path }
    }
}
