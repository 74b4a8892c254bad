/*
 * Tests PrinterAFour through Robolectric with native graphics, so bitmaps really scale and keep
 * their pixels. Pictures are built from grey functions, and the returned command list is compared
 * as strings. printedRows turns the ^GFA stripes back into dots so assertions can check which dots
 * print. The tests pin the label layout, what each procMode does to a picture with text strokes
 * above a ramp, the density command, ASCII digits under a foreign locale, and reading of a
 * firmware file.
 */
package com.belrivan.imageproc

import android.graphics.Bitmap
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileNotFoundException
import java.util.Base64
import java.util.Locale
import java.util.zip.Inflater

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrinterAFourTest {

    @get:Rule
    val folder = TemporaryFolder()

    /** A picture whose pixel (x, y) has the grey level grey(x, y). */
    private fun picture(width: Int, height: Int, grey: (Int, Int) -> Int): Bitmap {
        // Multiplying by 0x010101 copies the level into red, green and blue, so 128 gives
        // 0x808080, and the top byte makes the pixel opaque.
        val pixels = IntArray(width * height) { 0xFF000000.toInt() or grey(it % width, it / width) * 0x010101 }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /** White text rows 0..99 with black strokes at columns 100, 200..203, 300..303 and 305..308; a grey ramp below. */
    private fun textAndRamp() = picture(1650, 200) { x, y ->
        when {
            // Integer division makes the ramp run from 0 at x = 0 to 255 at x = 1649. For example,
            // x = 824 gives 127.
            y >= 100 -> x * 255 / 1649
            // The strokes are 1 and 4 dots wide, and the last two 4-dot strokes are split by a
            // single white column, 304, so tests can see strokes vanish, widen or merge.
            x == 100 || x in 200..203 || x in 300..303 || x in 305..308 -> 0
            else -> 255
        }
    }

    /** Every ^GFA stripe decoded (Base64, inflate, bits) and stacked: true is a printed dot. */
    private fun printedRows(data: List<ByteArray>): List<BooleanArray> =
        data.map { String(it) }.filter { it.startsWith("^GFA,") }.flatMap { command ->
            val fields = command.trim().removePrefix("^GFA,").split(",")
            // The first field is the total byte count and the third the bytes per row. For
            // example, 41400 / 207 gives 200 rows of 1656 dots.
            val rowBytes = fields[2].toInt()
            val bytes = ByteArray(fields[0].toInt())
            // The text after :Z64: is Base64 of zlib data, inflated into a buffer of the declared
            // size.
            Inflater().apply { setInput(Base64.getDecoder().decode(fields[3].removePrefix(":Z64:"))) }.inflate(bytes)
            (0 until bytes.size / rowBytes).map { y ->
                BooleanArray(rowBytes * 8) { x -> bytes[y * rowBytes + x / 8].toInt() shr (7 - x % 8) and 1 == 1 }
            }
        }

    private fun blackColumns(row: BooleanArray) = row.indices.filter { row[it] }

    private fun blackShare(row: BooleanArray, columns: IntRange) = columns.count { row[it] }.toDouble() / columns.count()

    @Test
    fun photoIsScaledDitheredAndCutIntoLabels() {
        // 825 wide, so scaled twice: 1650 x 1150. A black bar, then a ramp from black to white.
        val photo = picture(825, 575) { x, y -> if (y < 50) 0 else x * 255 / 824 }
        // Only 1650 x 1000 fits on one label, so the 1150 rows split into a 1000-row and a 150-row
        // label.
        val data = PrinterAFour.getPrintData(photo, 0.75f)
        val commands = data.map { String(it) }

        assertEquals(
            listOf("\nSIZE 1650.0 dot,1000.0 dot\n", "GAP 0.0 dot,0.0 dot\n", "^XA\n", "^PW1650\n", "^PRX\n", "^POI\n", "^FO0,0\n"),
            commands.subList(0, 7)
        )
        // Each label is sent in stripes of 200 rows: 207 bytes per row * 200 = 41400 bytes.
        assertTrue(commands[7].startsWith("^GFA,41400,41400,207,:Z64:"))
        assertEquals(listOf("^PQ1,0,0,Y\n", "^XZ\n", "\nSIZE 1650.0 dot,150.0 dot\n"), commands.subList(16, 19))
        // Stripes sit at 200-dot steps, and the second label starts again at 0.
        assertEquals(listOf(0, 200, 400, 600, 800, 0), commands.filter { it.startsWith("^FO0,") }.map { it.trim().substring(5).toInt() })
        // The last 150 rows make 207 * 150 = 31050 bytes.
        assertTrue(commands[25].startsWith("^GFA,31050,31050,207,:Z64:"))
        assertEquals(listOf("^PQ1,0,0,Y\n", "^XZ\n"), commands.subList(26, 28))

        val rows = printedRows(data)
        assertEquals(1150, rows.size)
        // Row 40 lies in the black bar, which scales to rows 0..99. All 1650 columns print, and
        // the padding dots stay blank.
        assertEquals((0 until 1650).toList(), blackColumns(rows[40]))
        // Grey tones print as dot density, not as a plain threshold.
        assertTrue(blackShare(rows[600], 0 until 550) in 0.7..0.95)
        assertTrue(blackShare(rows[600], 1100 until 1650) in 0.05..0.3)

        // getImageProcData must produce the same bytes as getPrintData with its default
        // processing.
        assertArrayEquals(data.reduce(ByteArray::plus), PrinterAFour.getImageProcData(photo, 0.75f).reduce(ByteArray::plus))
    }

    @Test
    fun textIsThresholdedLocallyAndEroded() {
        // Density 0.5 selects ^PRY, the fifth command.
        val data = PrinterAFour.getPrintData(textAndRamp(), 0.5f, procMode = 1, procType = 1, distinct = 12f, erodeLevel = 1)
        assertEquals("^PRY\n", String(data[4]))
        val rows = printedRows(data)
        // Erosion with radius 1 widens each stroke by one dot per side and fills the gap at 304,
        // merging the last two strokes.
        assertEquals((99..101) + (199..204) + (299..309), blackColumns(rows[50]))
        // The ramp rises about 0.15 per column, so no point falls 12 below its window mean and the
        // ramp prints nothing.
        assertEquals(emptyList<Int>(), blackColumns(rows[150]))

        // getTextProcData must match getPrintData with procMode 1 and the same settings.
        assertArrayEquals(data.reduce(ByteArray::plus), PrinterAFour.getTextProcData(textAndRamp(), 0.5f, 1, 12f, 1).reduce(ByteArray::plus))
    }

    @Test
    fun procTypesErodeAndDilateAsNamed() {
        fun strokes(procType: Int, erodeLevel: Int) =
            blackColumns(printedRows(PrinterAFour.getPrintData(textAndRamp(), 1f, 1, procType, 12f, erodeLevel))[50])

        val binary = listOf(100) + (200..203) + (300..303) + (305..308)
        // procType 0 ignores erodeLevel, and radius 0 leaves every type unchanged.
        assertEquals(binary, strokes(0, 1))
        assertEquals(binary, strokes(1, 0))
        assertEquals((99..101) + (199..204) + (299..309), strokes(1, 1))
        // Dilation shrinks each stroke by one dot per side and removes the one-dot stroke at 100
        // entirely.
        assertEquals((201..202) + (301..302) + (306..307), strokes(2, 1))
        // Dilating then eroding restores the 4-dot strokes, but the stroke at 100 is gone and
        // cannot come back.
        assertEquals((200..203) + (300..303) + (305..308), strokes(3, 1))
        // Eroding then dilating keeps the stroke at 100 and the widths, but the filled gap at 304
        // stays filled.
        assertEquals(listOf(100) + (200..203) + (300..308), strokes(4, 1))
    }

    @Test
    fun fastTextUsesOneThreshold() {
        for (thresh in listOf(127, 60)) {
            val rows = printedRows(PrinterAFour.getPrintData(textAndRamp(), 1f, procMode = 2, thresh = thresh))
            // The strokes are level 0, so they print under both thresholds.
            assertEquals(listOf(100) + (200..203) + (300..303) + (305..308), blackColumns(rows[50]))
            // Column x of the ramp has the grey level x * 255 / 1649.
            assertEquals((0 until 1650).filter { it * 255 / 1649 <= thresh }, blackColumns(rows[150]))
        }
    }

    @Test
    fun otherProcModePrintsScaledPictureAsIs() {
        // Only a zero red channel prints, so the dark greys of the ramp stay blank.
        val rows = printedRows(PrinterAFour.getPrintData(textAndRamp(), 1f, procMode = 3))
        // x * 255 / 1649 is 0 only for x up to 6. For example, 7 * 255 / 1649 is 1.
        assertEquals((0..6).toList(), blackColumns(rows[150]))
    }

    @Test
    fun densityPicksItsCommand() {
        // A 165-dot width is scaled ten times to 1650 x 100, as the SIZE line shows.
        val small = picture(165, 10) { _, _ -> 255 }
        val data = listOf(0.75f, 0.5f, 0.7501f, 1f).map { PrinterAFour.getPrintData(small, it) }
        // 0.75 gives ^PRX, 0.5 gives ^PRY, and the values above 0.75 tried here give ^PRZ.
        assertEquals(listOf("^PRX\n", "^PRY\n", "^PRZ\n", "^PRZ\n"), data.map { String(it[4]) })
        assertEquals("\nSIZE 1650.0 dot,100.0 dot\n", String(data[3][0]))
    }

    @Test
    fun printerCommands() {
        assertEquals("OUT \"V=\";GETSETTING\$(\"SYSTEM\",\"INFORMATION\",\"VERSION\")\n", String(PrinterAFour.getPrinterVersion()))
        assertEquals("FEED 24\n", String(PrinterAFour.printBlankLine(24)))
        assertEquals("SET POWEROFF 63\n", String(PrinterAFour.setAutoOffTime(63)))
    }

    @Test
    fun commandsKeepAsciiDigitsInAnyLocale() {
        val saved = Locale.getDefault()
        // Persian formats numbers with non-ASCII digits by default, so any command built with the
        // default locale would fail these checks.
        Locale.setDefault(Locale.forLanguageTag("fa"))
        try {
            val commands = PrinterAFour.getPrintData(picture(165, 10) { _, _ -> 255 }, 1f).map { String(it) }
            assertEquals(listOf("^PW1650\n", "^FO0,0\n"), listOf(commands[3], commands[6]))
            // 20700 is 207 bytes per row * 100 rows.
            assertTrue(commands[7].startsWith("^GFA,20700,20700,207,:Z64:"))
            assertEquals("^PQ1,0,0,Y\n", commands[8])
            assertEquals("FEED 24\n", String(PrinterAFour.printBlankLine(24)))
            assertEquals("SET POWEROFF 63\n", String(PrinterAFour.setAutoOffTime(63)))
        } finally {
            // Restoring the locale keeps it from leaking into later tests.
            Locale.setDefault(saved)
        }
    }

    @Test
    fun firmwareFileIsReadWholeAndMissingFileThrows() {
        // A varying pattern makes a short, shifted or padded read compare unequal.
        val firmware = ByteArray(3000) { (it * 7).toByte() }
        val file = folder.newFile("firmware.bin").apply { writeBytes(firmware) }
        assertArrayEquals(firmware, PrinterAFour.getFirmwareData(file.path))
        try {
            PrinterAFour.getFirmwareData(File(folder.root, "missing.bin").path)
            // Only FileNotFoundException is caught, so this AssertionError fails the test.
            throw AssertionError("no FileNotFoundException")
        } catch (expected: FileNotFoundException) {
        }
    }
}
