/*
 * Builds label-printer command streams from an Android bitmap. Each public getter scales the
 * picture to the A4 print width, runs a YKImageProc pass on it, and hands it to getPrintImageData,
 * which cuts it into 1000-pixel-high pieces. addBitmapData wraps each piece in its own job: a
 * header with size, gap, start, width, density and rotation, then 200-pixel-high strips each
 * placed at its running y offset, then count and end. bitmapData packs one strip into inverted
 * 1-bit rows and compresses and Base64-encodes them into a graphic-field command. All text is
 * encoded through strToBytes, and the list keeps the order in which the commands are built.
 */
package com.belrivan.imageproc

import android.graphics.Bitmap
import android.util.Base64
import androidx.annotation.IntRange
import java.nio.charset.Charset
import java.util.Locale
import kotlin.experimental.inv
import kotlin.experimental.or

object PrinterAFour {

    /**
     * 生成打印数据
     *
     * @param picBitmap     原始图片
     * @param density       打印浓度
     * @param procMode      处理模式：0是普通，1是高质量矫正，2是快速高质量
     * @param procType      处理方案：0是二值化，1是腐蚀，2是膨胀，3是膨胀后腐蚀，4是腐蚀后膨胀
     * @param distinct      字体区间调整
     * @param erodeLevel    腐蚀或者膨胀区间
     * @param thresh        二值化的阈值：0~255，字与纸亮度对比越大此阈值越大，默认是127
     * @return 打印数据的集合
     */
    fun getPrintData(
        picBitmap: Bitmap, density: Float, procMode: Int = 0, procType: Int = 0,
        distinct: Float = 12f, erodeLevel: Int = 0, thresh: Int = 127
    ): ArrayList<ByteArray> {
        // 1.宽度缩放至1650
        val bitmap = PrinterUtils.scalingBitmap(picBitmap, PrinterUtils.PRINT_WIDTH_A_FOUR)

        // 2.图像处理
        when (procMode) {
            // The when has no else branch, so any procMode other than 0, 1 or 2 sends the scaled
            // bitmap on unprocessed. The return values of these calls are ignored, so only changes
            // they make to bitmap itself reach the output.
            0 -> YKImageProc.printImageProcJava(bitmap)
            1 -> YKImageProc.printTextProcJava(bitmap, procType, distinct, erodeLevel)
            2 -> YKImageProc.printTextFastProcJava(bitmap, thresh)
        }

        // 3.返回打印数据
        return getPrintImageData(bitmap, density)
    }

    /**
     * 图像处理后打印数据
     *
     * @param srcBitmap 需要处理的原始图片
     * @param density   打印浓度
     * @return 打印数据的集合
     */
    fun getImageProcData(srcBitmap: Bitmap, density: Float): ArrayList<ByteArray> {
        // 1.宽度缩放至1650
        val bitmap = PrinterUtils.scalingBitmap(srcBitmap, PrinterUtils.PRINT_WIDTH_A_FOUR)

        // 2.图像处理
        YKImageProc.printImageProcJava(bitmap)

        // 3.返回打印数据
        return getPrintImageData(bitmap, density)
    }

    /**
     * 文字处理后打印数据
     *
     * @param srcBitmap 需要处理的原始图片
     * @param density   密度
     * @param procType  处理类型，0是二值化，1是腐蚀，2是膨胀，3是膨胀后腐蚀，4是腐蚀后膨胀
     * @param level     调节等级
     * @return 打印数据的集合
     */
    fun getTextProcData(
        srcBitmap: Bitmap, density: Float, procType: Int, level: Float,
        erodeValue: Int
    ): ArrayList<ByteArray> {
        // 1.宽度缩放至1650
        val bitmap = PrinterUtils.scalingBitmap(srcBitmap, PrinterUtils.PRINT_WIDTH_A_FOUR)

        // 2.文字处理
        YKImageProc.printTextProcJava(bitmap, procType, level, erodeValue)

        // 3.返回打印数据
        return getPrintImageData(bitmap, density)
    }

    /**
     * 每份图片的打印数据
     *
     * @param srcBitmap 图片
     * @param density   密度
     * @return byte数组的集合
     */
    private fun getPrintImageData(srcBitmap: Bitmap, density: Float): ArrayList<ByteArray> {
        // 返回的数据集合
        val sendData = ArrayList<ByteArray>()

        // 按照1000的高度进行切割
        val bitmaps = PrinterUtils.splitLandscapeBitmap(srcBitmap, 1000)
        // Each 1000-high piece becomes a separate job from ^XA to ^XZ, so one tall image yields
        // several jobs in the same list.
        for (b in bitmaps) {
            addBitmapData(sendData, b, density)
        }

        // 返回
        return sendData
    }

    /**
     * 协议+图像，添加到集合数据中
     *
     * @param sendData 原始集合
     * @param bitmap   图像
     * @param density  密度
     */
    private fun addBitmapData(sendData: MutableList<ByteArray>, bitmap: Bitmap, density: Float) {
        // Width and height are passed as Double, so a 1650x1000 piece gives "SIZE 1650.0
        // dot,1000.0 dot".
        sendData.add(setPrintSize(bitmap.width.toDouble(), bitmap.height.toDouble()))
        // Both zero, giving "GAP 0.0 dot,0.0 dot".
        sendData.add(setPrintInitPosition(0.0, 0.0))
        sendData.add(printStart())
        sendData.add(setPrintWidth(PrinterUtils.PRINT_WIDTH_A_FOUR))
        sendData.add(setPrintDensity(density))

        // ^POI is emitted after the header and before any graphic data.
        sendData.add(rotate())

        // 再将图像分成200的高度，每块依次偏移后打印
        val bitmapList = PrinterUtils.splitLandscapeBitmap(bitmap, 200)
        // currentHeight is the sum of the strip heights already emitted, so strips of 200, 200 and
        // 150 rows get ^FO y values of 0, 200 and 400.
        var currentHeight = 0
        for (b in bitmapList) {
            sendData.add(setPrintOffset(0, currentHeight))
            sendData.add(bitmapData(b))
            currentHeight += b.height
        }

        // One copy per 1000-high piece.
        sendData.add(setPrintCount(1))
        sendData.add(printEnd())
    }

    /**
     * 单块的图片数据
     *
     * @param b 图片
     * @return byte[]图片
     */
    private fun bitmapData(b: Bitmap): ByteArray {
        // 图片为黑白，不需要黑白法，直接将每个可用像素点，累加为int即可。此处习惯性的，白点为0；黑点为1。
        val w = b.width
        val h = b.height
        val pixels = IntArray(w * h)
        b.getPixels(pixels, 0, w, 0, 0, w, h)
        // Each row is rounded up to whole bytes. For w=1650 that gives 207 bytes: the last byte
        // holds 2 pixels and 6 padding bits.
        val graWidth = (w + 7) / 8
        val graLength = graWidth * h
        val datas = ByteArray(graLength)
        for (i in 0 until h) {
            for (j in 0 until graWidth * 8) {
                if (j < w) {
                    // Only the red channel is tested. Any nonzero red sets the pixel's bit, with
                    // bit 7 being the leftmost pixel of each byte.
                    if (pixels[i * w + j] and 0x00ff0000 shr 16 != 0) {
                        datas[i * graWidth + j / 8] =
                            datas[i * graWidth + j / 8] or (0x80 shr j % 8).toByte()
                    }
                } else if (j >= w) {
                    // Padding bits beyond w are set to 1 here so that the inversion below clears
                    // them, leaving the padding blank.
                    datas[i * graWidth + j / 8] =
                        datas[i * graWidth + j / 8] or (0x80 shr j % 8).toByte()
                }
            }
        }
        // 针对原图黑白点反转
        for (i in datas.indices) {
            // After inversion a set bit means red was 0. A black pixel left at 0 above becomes 1,
            // so only dark pixels are printed.
            datas[i] = datas[i].inv()
        }
        val compressData = PrinterUtils.compress(datas)
        // In ^GFA the uncompressed byte count appears twice, then the bytes per row; ceil(w/8.0)
        // equals graWidth. The data is compressed and Base64-encoded after the :Z64: marker.
        // NO_WRAP keeps the whole command on one line.
        val str = String
            .format(
                Locale.US, "^GFA,%d,%d,%d,:Z64:%s\n",
                datas.size, datas.size,
                Math.ceil(w / 8.0).toInt(),
                Base64.encodeToString(compressData, Base64.NO_WRAP)
            )
        return strToBytes(str)
    }

    /**
     * 获取打印机版本
     */
    fun getPrinterVersion(): ByteArray {
        // ${'$'} puts a literal dollar sign into the raw string, producing
        // GETSETTING$("SYSTEM",...).
        return strToBytes("""OUT "V=";GETSETTING${'$'}("SYSTEM","INFORMATION","VERSION")""" + "\n")
    }

    /**
     * 空行：这个函数调用一次，代表打印出一排打印点的空白。
     *
     * @param lineCount 所需要的空行数
     */
    fun printBlankLine(lineCount: Int): ByteArray {
        // For lineCount 3 this yields "FEED 3" followed by a newline.
        return strToBytes(String.format(Locale.US, "FEED %d\n", lineCount))
    }

    /**
     * 设置自动关机时间，0为不关机。63为最大值。
     */
    fun setAutoOffTime(@IntRange(from = 0, to = 63) time: Int): ByteArray {
        // @IntRange is only a lint hint, so values outside 0..63 are still formatted and sent as
        // given.
        return strToBytes(String.format(Locale.US, "SET POWEROFF %d\n", time))
    }

    /**
     * 从文件中读取固件信息
     *
     * @param firmwarePath 固件路径
     * @return byte[]共计一个byte数组
     */
    fun getFirmwareData(firmwarePath: String): ByteArray {
        return PrinterUtils.readFileToBytes(firmwarePath)
    }

    /**
     * 打印密度
     *
     * @param density 代表打印浓度，0.75和0.5有对应指令，其他值使用^PRZ。
     */
    private fun setPrintDensity(density: Float): ByteArray {
        // Exact float comparison: 0.75f and 0.5f are exactly representable, so these literals
        // match, while any other value such as 0.8f falls through to ^PRZ.
        return if (density == 0.75f) {
            strToBytes("^PRX\n")
        } else if (density == 0.5f) {
            strToBytes("^PRY\n")
        } else {
            strToBytes("^PRZ\n")
        }
    }

    /**
     * 打印速度
     *
     * @param speed 代表速度
     */
    private fun setPrintSpeed(speed: Float): ByteArray {
        return strToBytes(String.format(Locale.US, "SPEED %.2f\n", speed))
    }

    /**
     * a和b是图片将被定位到贴纸的哪个位置。
     *
     * @param a 横向偏移量
     * @param b 纵向偏移量
     */
    private fun setPrintOffset(a: Int, b: Int): ByteArray {
        // With a=0, b=200 this gives "^FO0,200".
        return strToBytes(String.format(Locale.US, "^FO%d,%d\n", a, b))
    }

    /**
     * 打印份数
     *
     * @param q 代表打印的份数
     */
    private fun setPrintCount(q: Int): ByteArray {
        // For q=1 this formats "^PQ1,0,0,Y".
        return strToBytes(String.format(Locale.US, "^PQ%d,0,0,Y\n", q))
    }

    /**
     * 翻转180
     */
    private fun rotate(): ByteArray {
        return strToBytes("^POI\n")
    }

    /**
     * 打印完毕
     */
    private fun printEnd(): ByteArray {
        return strToBytes("^XZ\n")
    }

    /**
     * 打印开始
     */
    private fun printStart(): ByteArray {
        return strToBytes("^XA\n")
    }

    /**
     * 设置标签长和宽
     *
     * @param m 贴付的长度
     * @param n 贴付的宽度
     */
    private fun setPrintSize(m: Double, n: Double): ByteArray {
        return strToBytes("\nSIZE $m dot,$n dot\n")
    }

    /**
     * 设置位置偏移
     *
     * @param m 是左端偏移量
     * @param n 是上端偏移量
     */
    private fun setPrintInitPosition(m: Double, n: Double): ByteArray {
        return strToBytes("GAP $m dot,$n dot\n")
    }

    /**
     * 设置打印宽度
     *
     * @param width 打印宽度
     */
    private fun setPrintWidth(width: Int): ByteArray {
        // Called with PRINT_WIDTH_A_FOUR, so the print width equals the width that the bitmaps
        // were scaled to.
        return strToBytes(String.format(Locale.US, "^PW%d\n", width))
    }

    /**
     * 字符串转往byte，并处理编码
     */
    private fun strToBytes(str: String): ByteArray {
        // Every command string built here is ASCII, including the Base64 payload, so GBK encoding
        // yields the same bytes as ASCII. Charset.forName throws if GBK is not available on the
        // device.
        return str.toByteArray(Charset.forName("gbk"))
    }
}
