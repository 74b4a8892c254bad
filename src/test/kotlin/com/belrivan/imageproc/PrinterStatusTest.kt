/*
 * Tests PrinterStatus, a singleton whose deviceStatusListener parses a reply of a given length
 * into shared fields and returns itself. The fields persist between calls and between tests, so
 * clear runs clearAllStatus before each test. frame builds an 18-byte status frame whose checksum
 * the listener accepts unless one is passed in. The tests then break one part at a time and expect
 * every field to stay null.
 */
package com.belrivan.imageproc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class PrinterStatusTest {

    @Before
    fun clear() {
        PrinterStatus.clearAllStatus()
    }

    /** A status frame: header 0x64, type, battery reading, flag word, density, auto-off, speed, percent, checksum, 0x9B. */
    private fun frame(type: Int, battery: Int, flags: Int, checksum: Int? = null): ByteArray {
        val frame = byteArrayOf(
            0x64, type.toByte(), 0, 0, 0, battery.toByte(), (battery shr 8).toByte(), flags.toByte(), (flags shr 8).toByte(),
            3, 30, 2, 87, 0, 0, 0, 0, 0x9B.toByte()
        )
        // The sum is taken while bytes 13..16 are still zero, so they add nothing to it.
        val sum = checksum ?: (0x12345678 + frame.sumOf { it.toInt() and 0xff })
        // shr binds looser than *, so this shifts by 8 * k and stores the checksum lowest byte
        // first in bytes 13..16.
        for (k in 0..3) frame[13 + k] = (sum shr 8 * k).toByte()
        return frame
    }

    @Test
    fun statusFrameAndVersionReplyAreParsed() {
        // Flags: charging (bit 2), cover open (bit 8), out of paper (bit 11).
        val reply = frame(0x80, 3584, 0x0904)
        assertSame(PrinterStatus, PrinterStatus.deviceStatusListener(reply, reply.size))
        assertEquals(listOf(true, false, true, false, false, true), with(PrinterStatus) {
            listOf(isCharging, isPrinting, isOpenCover, isLowPower, isOverHeat, isOutofPaper)
        })
        assertEquals(listOf(3, 30, 2), listOf(PrinterStatus.density, PrinterStatus.autoOffTime, PrinterStatus.speed))
        // The listener keeps the array it was given, not a copy.
        assertSame(reply, PrinterStatus.statusByteArray)

        val version = "V=1.2.3\r\n".toByteArray()
        PrinterStatus.deviceStatusListener(version, version.size)
        // Only the text between V= and the line break is kept.
        assertEquals("1.2.3", PrinterStatus.deviceVersion)
        // A version reply leaves the earlier status fields in place.
        assertTrue(PrinterStatus.isCharging!!)
    }

    @Test
    fun onlyValidStatusFramesChangeFields() {
        // Type 0x81 is parsed as a status frame too, as the isPrinting check shows.
        val zeroChecksum = frame(0x81, 3584, 0x0008, checksum = 0)
        PrinterStatus.deviceStatusListener(zeroChecksum, zeroChecksum.size)
        assertTrue(PrinterStatus.isPrinting!!)
        PrinterStatus.clearAllStatus()

        val wrongChecksum = frame(0x80, 3584, 0x0008).also { it[13]++ }
        // Byte 17 is the closing 0x9B marker.
        val wrongMarker = frame(0x80, 3584, 0x0008, checksum = 0).also { it[17] = 0 }
        val otherType = frame(0x82, 3584, 0x0008)
        val text = "OK\r\n".toByteArray()
        // The length 7 cuts an otherwise valid frame short, so the given length, not the array
        // size, decides.
        for ((bytes, length) in listOf(wrongChecksum to 18, wrongMarker to 18, otherType to 18, frame(0x80, 3584, 0x0008) to 7, text to 4)) {
            PrinterStatus.deviceStatusListener(bytes, length)
            // statusByteArray is stored even when no field is parsed.
            assertSame(bytes, PrinterStatus.statusByteArray)
            assertNull(PrinterStatus.isPrinting)
            assertNull(PrinterStatus.density)
            assertNull(PrinterStatus.deviceVersion)
        }
    }

    @Test
    fun batteryLabelFollowsChargingOrNotChargingBands() {
        assertNull(PrinterStatus.getBattery())
        assertNull(PrinterStatus.getPercentBattery())
        // Readings 0, 3584 and 4000 are about 0, 8.18 and 9.13 volts.
        val labels = listOf(0x0004, 0).flatMap { flags ->
            listOf(0, 3584, 4000).map { battery ->
                val reply = frame(0x80, battery, flags)
                PrinterStatus.deviceStatusListener(reply, reply.size).getBattery()
            }
        }
        // Charging is flag bit 2. The same 8.18 V reading shows 70% while charging and 90% when
        // not.
        assertEquals(listOf("1%", "70%", "100%", "1%", "90%", "100%"), labels)
        // The percent comes from byte 12, which frame always sets to 87.
        assertEquals("87%", PrinterStatus.getPercentBattery())
    }

    @Test
    fun clearAllStatusResetsEveryField() {
        // 0x0fff sets all twelve low flag bits, so every flag field becomes non-null before the
        // reset.
        val reply = frame(0x80, 3584, 0x0fff)
        PrinterStatus.deviceStatusListener(reply, reply.size)
        PrinterStatus.deviceStatusListener("V=2.0".toByteArray(), 5)
        PrinterStatus.isAFour = true
        PrinterStatus.upgradeFirmwareStatus = PrinterStatus.FIRMWARE_STATUS_WRITING

        PrinterStatus.clearAllStatus()
        with(PrinterStatus) {
            // Every nullable field, including upgradeFirmwareStatus, returns to null, and isAFour
            // returns to false.
            listOf(getBattery(), getPercentBattery(), density, speed, autoOffTime, isCharging, isPrinting, isOpenCover,
                isLowPower, isOverHeat, isOutofPaper, deviceVersion, statusByteArray, upgradeFirmwareStatus).forEach { assertNull(it) }
            assertFalse(isAFour)
        }
    }
}
