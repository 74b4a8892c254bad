/*
 * Runs under Robolectric as a test that reads system properties to do two jobs: turn a picture
 * file into printer data written to a file, and decode a printer reply given in hex. run checks
 * the two properties separately, so either job, both or neither may run, and with neither set the
 * test passes having done nothing. printPicture passes the decoded bitmap and the numeric settings
 * to PrinterAFour.getPrintData and writes the returned arrays in order. parseReply reads the
 * fields of the object that PrinterStatus.deviceStatusListener returns.
 */
package com.belrivan.imageproc

import android.graphics.BitmapFactory
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/**
 * Example: a picture file to print data, and a printer reply to its fields. Robolectric stands in
 * for Android, so it runs as a test, kept out of the default run by its name:
 *
 * mvn -q test -Dtest=PrintExample -Dpicture=example/sample.png -Dout=sample.prn -Ddensity=1
 *     -DprocMode=0 -DprocType=0 -Ddistinct=12 -DerodeLevel=0 -Dthresh=127 -Dreply=HEX
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrintExample {

    @Test
    fun run() {
        System.getProperty("picture")?.let { printPicture(it, System.getProperty("out", "print.prn")) }
        System.getProperty("reply")?.let { parseReply(it) }
    }

    private fun printPicture(path: String, out: String) {
        // decodeFile gives null when the file is missing or is not an image, so the method reports
        // it and stops there.
        val bitmap = BitmapFactory.decodeFile(path)
        if (bitmap == null) {
            println("Can't read a picture from $path")
            return
        }
        // Each property is parsed without checks, so a malformed value such as "1,5" throws
        // NumberFormatException and fails the run.
        val data = PrinterAFour.getPrintData(
            bitmap,
            System.getProperty("density", "1").toFloat(),
            System.getProperty("procMode", "0").toInt(),
            System.getProperty("procType", "0").toInt(),
            System.getProperty("distinct", "12").toFloat(),
            System.getProperty("erodeLevel", "0").toInt(),
            System.getProperty("thresh", "127").toInt()
        )
        FileOutputStream(out).use { file -> data.forEach { file.write(it) } }
        // Labels are counted as the elements exactly equal to ^XA and a newline, which works
        // because each command comes back as its own array.
        println("Wrote ${data.count { String(it) == "^XA\n" }} labels, ${data.sumOf { it.size }} bytes to $out")
    }

    private fun parseReply(hex: String) {
        // Two hex digits make one byte, and toByte wraps values above 127, so 9B becomes -101. A
        // non-hex character throws.
        val bytes = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        with(PrinterStatus.deviceStatusListener(bytes, bytes.size)) {
            // A non-null deviceVersion marks a version answer, so the status fields are printed
            // only when it is null.
            if (deviceVersion != null) {
                println("Version: $deviceVersion")
            } else {
                println("Charging: $isCharging, printing: $isPrinting, cover open: $isOpenCover, low power: $isLowPower")
                println("Overheated: $isOverHeat, out of paper: $isOutofPaper")
                println("Density: $density, auto-off time: $autoOffTime, speed: $speed")
                println("Battery: ${getBattery()}, percent: ${getPercentBattery()}")
            }
        }
    }
}
