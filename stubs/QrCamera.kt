/*
 * Stand-in for the camera that scans a QR code: a computer has none to rely on, so the user hands
 * the code in, as the text it holds or as an image file of it (decoded with zxing). Cancelling
 * or handing nothing is a scan that did not happen.
 */
package stubs

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.awt.GraphicsEnvironment
import java.io.File
import javax.imageio.ImageIO
import javax.swing.JOptionPane
import javax.swing.SwingUtilities

object QrCamera {
    /** Asks for the code: its text, or the path of an image with it. */
    fun scan(): String? {
        if (GraphicsEnvironment.isHeadless()) return null
        var answer: String? = null
        SwingUtilities.invokeAndWait {
            answer = JOptionPane.showInputDialog(null, "Текст QR-кода или путь к его картинке", "Сканировать QR-код", JOptionPane.QUESTION_MESSAGE)
        }
        return read(answer)
    }

    /** The text a handed-in answer stands for: an image file is decoded, anything else is the text. */
    fun read(answer: String?): String? {
        val a = answer?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val file = File(a)
        if (!file.isFile) return a
        val img = ImageIO.read(file) ?: return null
        val pixels = img.getRGB(0, 0, img.width, img.height, null, 0, img.width)
        return runCatching {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(img.width, img.height, pixels)))).text
        }.getOrNull()
    }
}
