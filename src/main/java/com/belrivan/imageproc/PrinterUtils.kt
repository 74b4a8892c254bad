/*
 * Prepares pictures and byte data for printing: it scales a bitmap to a target width while keeping
 * its aspect ratio, cuts it into horizontal strips of a fixed height, and reads a whole file into
 * memory. It also deflates byte arrays and converts between ints, shorts, bytes and bit strings,
 * storing the lowest byte first. No member keeps state, so the functions can be called in any
 * order.
 */
package com.belrivan.imageproc

import android.graphics.Bitmap
import android.graphics.Matrix

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.zip.Deflater

object PrinterUtils {

    const val PRINT_WIDTH_A_FOUR = 1650

    // 图片缩放
    fun scalingBitmap(bitmap: Bitmap, scalingWidth: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        // The same factor is used for both axes, so the aspect ratio is kept. For example, a
        // 3300x2000 picture scaled to width 1650 gets factor 0.5 and becomes 1650x1000.
        val scaleWidth = scalingWidth.toFloat() / width
        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleWidth) //长和宽放大缩小的比例
        val resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
        // At scale 1 an immutable picture comes back as itself, and the image processing writes
        // into the result, so that one is copied.
        return if (resizeBmp.isMutable) resizeBmp else resizeBmp.copy(Bitmap.Config.ARGB_8888, true)
    }
    // 横向图片分块
    fun splitLandscapeBitmap(bitmap: Bitmap, height: Int): List<Bitmap>{
        val bitmaps = mutableListOf<Bitmap>()
        var top = 0
        val bmpHeight = bitmap.height
        // This is ceiling division. For example, 250 rows cut into strips of 100 gives
        // (250+99)/100 = 3 pieces. The height must be positive, or the division throws.
        val pieceCount = (bmpHeight + height - 1) / height
        for (index in 0 until pieceCount) {
            // The last piece takes only the rows that are left (250-200 = 50), so no strip reaches
            // past the bottom of the picture.
            val piece = Bitmap.createBitmap(bitmap, 0, top, bitmap.width, if (pieceCount - 1 == index) bmpHeight - top else height)
            bitmaps.add(piece)
            top += height
        }
        return bitmaps
    }

    @Throws(IOException::class)
    fun readFileToBytes(filePath: String): ByteArray {
        var bs: ByteArray? = null
        val file = File(filePath)
        if (!file.exists()) {
            throw FileNotFoundException(filePath)
        }
        // The starting capacity is the file length truncated to an Int. The buffer grows if more
        // bytes arrive.
        val bos = ByteArrayOutputStream(file.length().toInt())
        var bis: BufferedInputStream? = null
        try {
            bis = BufferedInputStream(FileInputStream(file))
            val len = 1024
            val buffer = ByteArray(len)
            var count: Int
            // read returns -1 at the end of the stream. Until then, each chunk of up to 1024 bytes
            // is appended.
            while (-1 != bis.read(buffer, 0, len).also { count = it }) {
                bos.write(buffer, 0, count)
            }
            bs = bos.toByteArray()
        } finally {
            // A failure while closing the input is only logged, so it cannot replace the result or
            // an earlier read exception.
            try {
                bis?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            bos.close()
        }
        return bs!!
    }

    /**
     * Deflater() with default settings writes the zlib format. If an exception occurs during
     * deflation, the input bytes are returned as they are.
     */
    fun compress(data: ByteArray): ByteArray {
        var output = ByteArray(0)
        val compressor = Deflater()
        compressor.reset()
        compressor.setInput(data) //　输入要压缩的字节
        compressor.finish() //　压缩结束
        val bos = ByteArrayOutputStream(data.size)
        try {
            val buf = ByteArray(1024)
            // Because finish() was already called, deflate keeps producing output until finished()
            // is true. Each call fills at most 1024 bytes.
            while (!compressor.finished()) {
                val i = compressor.deflate(buf) //　压缩
                bos.write(buf, 0, i)
            }
            output = bos.toByteArray()
        } catch (e: java.lang.Exception) {
            output = data
            e.printStackTrace()
        } finally {
            try {
                bos.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // end() releases the deflater's native memory.
        compressor.end()
        return output
    }

    /**
     * 将4位或8位的二进制字符串转为byte
     */
    fun bitToByte(byteStr: String?): Byte {
        var re: Int
        // Only strings of length 8 or 4 are converted; null or any other length gives 0. An
        // 8-character string that starts with 1 is read as two's complement: "11111111" becomes
        // 255 - 256 = -1. Characters other than 0 and 1 make toInt throw.
        if (byteStr == null) return 0
        val bLen = byteStr.length
        if (bLen == 8 || bLen == 4) {
            if (bLen == 8) {
                if (byteStr[0] == '0') {
                    re = byteStr.toInt(2)
                } else {
                    re = byteStr.toInt(2) - 256
                }
            } else {
                re = byteStr.toInt(2)
            }
            return re.toByte()
        }
        return 0
    }

    /**
     * 将int整数转换为长度为4的byte数组
     */
    fun intToByte(number: Int): ByteArray {
        var temp = number
        val b = ByteArray(4)
        for (i in b.indices) {
            // Each step takes the low 8 bits, so 0x12345678 becomes the bytes 78 56 34 12.
            // Negative numbers also survive a round trip through byteToInt.
            b[i] = (temp and 0xff).toByte() //将最低位保存在最低位
            temp = temp shr 8 // 向右移8位
        }
        return b
    }

    /**
     * 将长度为4的byte数组转换为int整数
     */
    fun byteToInt(b: ByteArray): Int {
        // Masking with 0xff stops the sign bit of a negative byte from spreading. The array needs
        // at least 4 elements.
        val s0 = b[0].toInt() and 0xff // 最低位
        val s1 = b[1].toInt() and 0xff
        val s2 = b[2].toInt() and 0xff
        val s3 = b[3].toInt() and 0xff
        return s0 or (s1 shl 8) or (s2 shl 16) or (s3 shl 24)
    }

    fun shortToByte(number: Short): ByteArray {
        var temp = number.toInt()
        val b = ByteArray(2)
        for (i in b.indices) {
            // Uses the same lowest-byte-first order as intToByte: 0x0102 becomes the bytes 02 01.
            b[i] = (temp and 0xff).toByte() //将最低位保存在最低位
            temp = temp shr 8 // 向右移8位
        }
        return b
    }

    fun byteToShort(b: ByteArray): Short {
        val s0 = (b[0].toInt() and 0xff).toShort() // 最低位
        var s1 = (b[1].toInt() and 0xff).toShort()
        s1 = (s1.toInt() shl 8).toShort()
        return (s0.toInt() or s1.toInt()).toShort()
    }

    /**
     * Parses a fixed timestamp on each call, using the default time zone, so the result depends on
     * the device. It returns 0 if parsing fails.
     */
    fun date2Millis(): Long {
        try {
            val df = SimpleDateFormat("yyyy/MM/dd hh:mm:ss")
            val str = "2020/01/01 00:00:00"
            val date = df.parse(str)
            return date.time
        } catch (ee: ParseException) {
            ee.printStackTrace()
        }
        return 0
    }

    /**
     * 将byte字节转成二进制
     */
    fun byteToBit(b: Byte): IntArray {
        // Index 0 holds the lowest bit, so 5 (00000101) gives [1,0,1,0,0,0,0,0]. This is the
        // reverse of the character order that bitToByte reads.
        return intArrayOf(
            b.toInt() shr 0 and 0x1,
            b.toInt() shr 1 and 0x1,
            b.toInt() shr 2 and 0x1,
            b.toInt() shr 3 and 0x1,
            b.toInt() shr 4 and 0x1,
            b.toInt() shr 5 and 0x1,
            b.toInt() shr 6 and 0x1,
            b.toInt() shr 7 and 0x1
        )
    }
}
