/*
 * Checks PrinterUtils conversions: bit strings to bytes, little-endian int and short packing with
 * round trips, a byte's bits, the fixed instant from date2Millis, and compress output that
 * Inflater restores.
 */
package com.belrivan.imageproc

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.GregorianCalendar
import java.util.zip.Inflater

class PrinterUtilsTest {

    @Test
    fun bitStringsAndLittleEndianNumbers() {
        assertEquals(listOf<Byte>(5, 0x7f, -127), listOf("0101", "01111111", "10000001").map { PrinterUtils.bitToByte(it) })
        // A null string and strings of 3 or 9 digits all give 0.
        assertEquals(listOf<Byte>(0, 0, 0), listOf(null, "101", "100000001").map { PrinterUtils.bitToByte(it) })

        assertArrayEquals(byteArrayOf(4, 3, 2, 1), PrinterUtils.intToByte(0x01020304))
        assertEquals(-123456789, PrinterUtils.byteToInt(PrinterUtils.intToByte(-123456789)))
        assertArrayEquals(byteArrayOf(0x34, 0x12), PrinterUtils.shortToByte(0x1234))
        assertEquals((-2).toShort(), PrinterUtils.byteToShort(PrinterUtils.shortToByte(-2)))
        // Bits come least significant first: 0x82 has bits 1 and 7 set.
        assertArrayEquals(intArrayOf(0, 1, 0, 0, 0, 0, 0, 1), PrinterUtils.byteToBit(0x82.toByte()))
    }

    @Test
    fun fixedDateAndCompression() {
        // date2Millis must equal the instant GregorianCalendar gives for these arguments in the
        // default time zone.
        assertEquals(GregorianCalendar(2020, 0, 1).timeInMillis, PrinterUtils.date2Millis())

        val data = ByteArray(5000) { (it % 13).toByte() }
        val restored = ByteArray(data.size)
        val inflater = Inflater().apply { setInput(PrinterUtils.compress(data)) }
        // inflate must return the full 5000 bytes, so the compressed data holds all of the input.
        assertEquals(data.size, inflater.inflate(restored))
        assertArrayEquals(data, restored)
    }
}
