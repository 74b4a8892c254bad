/*
 * Turns a bitmap into pure black and white in place, by error-diffusion dithering, by a local mean
 * threshold with optional erosion or dilation, or by one global threshold. Each method reads the
 * pixels into a float grey array through greyLevels and decides a BooleanArray of black points
 * indexed y * w + x. It then ends with setBlackWhite, which overwrites every pixel with opaque
 * black or white. Alpha is never read, and the bitmap must be mutable for setPixels to succeed.
 */
package com.belrivan.imageproc

import android.graphics.Bitmap

/**
 * 图像处理：每个方法都直接改写传入的图片，处理后每个像素都是不透明的黑或白。
 */
object YKImageProc {

    /**
     * 0xFF000000 is a Long literal beyond Int range, and toInt keeps its 32 bits, giving opaque
     * black. WHITE becomes -1.
     */
    private const val BLACK = 0xFF000000.toInt()
    private const val WHITE = 0xFFFFFFFF.toInt()

    // 局部阈值的窗口半径，窗口为 21 x 21
    private const val MEAN_RADIUS = 10

    /**
     * 普通：灰度图用 Floyd–Steinberg 误差扩散成黑白，灰阶变成打印点的疏密。
     *
     * @param bitmap 图片，处理结果写回此图
     */
    fun printImageProcJava(bitmap: Bitmap) {
        val w = bitmap.width
        val h = bitmap.height
        val grey = greyLevels(bitmap)
        val black = BooleanArray(w * h)
        // The scan is row-major and every share goes right or below, so error only reaches pixels
        // that are not yet decided.
        for (y in 0 until h) {
            for (x in 0 until w) {
                val i = y * w + x
                // grey already holds error from earlier pixels, so it can fall below 0 or exceed
                // 255. For example, a grey of 100 goes black and sends 43.75 to its right
                // neighbour.
                black[i] = grey[i] < 128f
                // The error left by this pixel goes 7/16 right, 3/16 down-left, 5/16 down and
                // 1/16 down-right.
                val error = grey[i] - if (black[i]) 0f else 255f
                // A share that would leave the picture at the left, right or bottom edge is
                // dropped, not passed on elsewhere.
                if (x + 1 < w) grey[i + 1] += error * 7 / 16
                if (y + 1 < h) {
                    if (x > 0) grey[i + w - 1] += error * 3 / 16
                    grey[i + w] += error * 5 / 16
                    if (x + 1 < w) grey[i + w + 1] += error / 16
                }
            }
        }
        setBlackWhite(bitmap, black)
    }

    /**
     * 高质量矫正：局部阈值二值化，再按处理方案腐蚀或膨胀。
     *
     * @param bitmap     图片，处理结果写回此图
     * @param procType   处理方案：0是二值化，1是腐蚀，2是膨胀，3是膨胀后腐蚀，4是腐蚀后膨胀
     * @param distinct   比窗口均值暗多少才算黑点
     * @param erodeLevel 腐蚀或者膨胀的窗口半径，0为不变
     */
    fun printTextProcJava(bitmap: Bitmap, procType: Int, distinct: Float, erodeLevel: Int) {
        val w = bitmap.width
        val h = bitmap.height
        val grey = greyLevels(bitmap)
        // Sums of the grey levels above and left of each point, so a window's mean costs four
        // look-ups.
        val sums = DoubleArray((w + 1) * (h + 1))
        // sums[(y + 1) * (w + 1) + x + 1] holds the total of rows 0..y and columns 0..x. Row 0 and
        // column 0 stay zero, so windows touching the top or left edge need no special case.
        for (y in 0 until h) {
            var rowSum = 0.0
            for (x in 0 until w) {
                rowSum += grey[y * w + x]
                sums[(y + 1) * (w + 1) + x + 1] = sums[y * (w + 1) + x + 1] + rowSum
            }
        }
        var black = BooleanArray(w * h)
        for (y in 0 until h) {
            // The window is clipped to the picture. At x = 0 it spans columns 0..10, 11 columns
            // instead of 21.
            val top = maxOf(y - MEAN_RADIUS, 0)
            val bottom = minOf(y + MEAN_RADIUS + 1, h)
            for (x in 0 until w) {
                val left = maxOf(x - MEAN_RADIUS, 0)
                val right = minOf(x + MEAN_RADIUS + 1, w)
                val sum = sums[bottom * (w + 1) + right] - sums[top * (w + 1) + right] -
                        sums[bottom * (w + 1) + left] + sums[top * (w + 1) + left]
                // The division uses the clipped area, so edge means stay exact. The area is never
                // zero because a window always holds its own pixel.
                val mean = sum / ((bottom - top) * (right - left))
                // A point is black only when it is more than distinct below its local mean. A
                // large flat area of any grey, even pure black, has no such point and turns white.
                black[y * w + x] = grey[y * w + x] < mean - distinct
            }
        }
        // Erode takes the darkest value in the window, so black spreads; dilate the lightest, so
        // white spreads.
        when (procType) {
            1 -> black = spread(black, w, h, erodeLevel, true)
            2 -> black = spread(black, w, h, erodeLevel, false)
            3 -> black = spread(spread(black, w, h, erodeLevel, false), w, h, erodeLevel, true)
            4 -> black = spread(spread(black, w, h, erodeLevel, true), w, h, erodeLevel, false)
        }
        setBlackWhite(bitmap, black)
    }

    /**
     * 快速高质量：全图一个阈值，亮度大于阈值为白，否则为黑。
     *
     * @param bitmap 图片，处理结果写回此图
     * @param thresh 二值化的阈值：0~255
     */
    fun printTextFastProcJava(bitmap: Bitmap, thresh: Int) {
        val grey = greyLevels(bitmap)
        // The test is <=, so a level equal to thresh prints black. A thresh of 255 blackens every
        // pixel, and a negative one blackens none.
        setBlackWhite(bitmap, BooleanArray(grey.size) { grey[it] <= thresh })
    }

    /**
     * 每个像素的亮度：(299R + 587G + 114B) / 1000
     */
    private fun greyLevels(bitmap: Bitmap): FloatArray {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        // A stride of w fills the array row-major, matching the y * w + x indexing used by every
        // caller.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        return FloatArray(pixels.size) {
            val p = pixels[it]
            (299 * (p shr 16 and 0xff) + 587 * (p shr 8 and 0xff) + 114 * (p and 0xff)) / 1000f
        }
    }

    /**
     * 黑白结果写回图片
     */
    private fun setBlackWhite(bitmap: Bitmap, black: BooleanArray) {
        val pixels = IntArray(black.size) { if (black[it]) BLACK else WHITE }
        // black must hold exactly width * height points in row-major order.
        bitmap.setPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    }

    /**
     * 方形窗口内只要有一点为 value，该点就变为 value；先横向再纵向。
     */
    private fun spread(black: BooleanArray, w: Int, h: Int, radius: Int, value: Boolean): BooleanArray {
        // This is a horizontal pass into rows, then a vertical pass over rows. Together they equal
        // a square window of side 2 * radius + 1 at a cost of 2r + 1 reads per pass instead of (2r
        // + 1)^2. A negative radius gives empty ranges and changes nothing.
        val rows = BooleanArray(w * h) { i ->
            val x = i % w
            // i - x is the first index of the pixel's row, so the window never wraps into a
            // neighbouring row.
            val found = (maxOf(x - radius, 0)..minOf(x + radius, w - 1)).any { black[i - x + it] == value }
            if (found) value else black[i]
        }
        return BooleanArray(w * h) { i ->
            val y = i / w
            // The vertical pass reads rows, not the input, which is what makes the two passes
            // cover the whole square.
            val found = (maxOf(y - radius, 0)..minOf(y + radius, h - 1)).any { rows[it * w + i % w] == value }
            if (found) value else rows[i]
        }
    }
}
