/*
 * Decodes byte frames from a printer and keeps the latest decoded values as shared mutable state
 * in a single object. A frame arrives through deviceStatusListener, which stores the raw array and
 * then validates it with checkPrinterCallback. A valid frame of the two accepted types fills the
 * status flags, the settings and the raw battery readings. Any other frame is tried as a "V="
 * version text. getBattery and getPercentBattery format the stored readings on demand, and
 * clearAllStatus resets every field to its empty state.
 */
package com.belrivan.imageproc

object PrinterStatus {
    var density : Int? = null
    var speed : Int? = null
    var autoOffTime : Int? = null
    var isAFour : Boolean = false
    var deviceVersion : String? = null
    var statusByteArray : ByteArray? = null
    var upgradeFirmwareStatus: Int? = null
    const val FIRMWARE_STATUS_READY = 0x00
    const val FIRMWARE_STATUS_WRITING = 0x01
    const val FIRMWARE_STATUS_VERIFY = 0x02
    const val FIRMWARE_STATUS_ERROR = 0xFF

    /**
     * Holds the voltage computed from the raw reading. getBattery turns it into a step percentage.
     */
    private var battery : Float ?= null
    var isCharging : Boolean ?= null
    private var percentBattery : Int ?= null
    var isPrinting : Boolean ?= null
    var isOpenCover : Boolean ?= null
    var isLowPower : Boolean ?= null
    var isOverHeat : Boolean ?= null
    var isOutofPaper : Boolean ?= null

    /**
     * Returns the object itself, so callers read the fields it just updated; every caller shares
     * the same state.
     */
    fun deviceStatusListener(statusArray: ByteArray,length:Int): PrinterStatus {
        return deviceStatusListenerAFour(statusArray,length)
    }
    private fun deviceStatusListenerAFour(statusArray: ByteArray,length:Int): PrinterStatus {
        // Stored before validation, so even a rejected frame replaces the previous raw bytes.
        this.statusByteArray = statusArray
        val isSuccess = checkPrinterCallback(statusArray,length)
        if (isSuccess){
            // Only frames whose second byte is 0x80 or 0x81 are parsed; other valid frames leave
            // every field unchanged.
            when(statusArray[1].toInt() and 0xFF){
                (0x80 or 0x00),
                (0x80 or 0x01)   -> {
                    // Bytes 7 and 8 form a little-endian 16-bit word whose single bits are the
                    // flags; for example 0x04, 0x01 gives 0x0104, so isCharging and isOpenCover
                    // are true and the rest are false.
                    val status = (statusArray[7].toInt() and 0xff) + ((statusArray[8].toInt() and 0xff) shl 8)
                    isCharging = status shr 2 and 1 == 1
                    isPrinting = status shr 3 and 1 == 1
                    isOpenCover = status shr 8 and 1 == 1
                    isLowPower = status shr 9 and 1 == 1
                    isOverHeat = status shr 10 and 1 == 1
                    isOutofPaper = status shr 11 and 1 == 1
                    density = statusArray[9].toInt() and 0xff
                    autoOffTime = statusArray[10].toInt() and 0xff
                    speed = statusArray[11].toInt() and 0xff

                    // Raw battery reading converted to voltage
                    val batteryInfo = (statusArray[5].toInt() and 0xff) + ((statusArray[6].toInt() and 0xff) shl 8)
                    // For example, a raw value of 3500 gives 3500 * 3340 * 280 / 409600000 ≈
                    // 7.991.
                    battery = batteryInfo * 3340f * 280f/ 409600000
                    percentBattery = statusArray[12].toInt() and 0xff
                    // Each parsed status or version frame clears the firmware upgrade state.
                    upgradeFirmwareStatus = null
                }
                else -> {}
            }
        }else{
            // Frames that fail the check, including any shorter than 8 bytes, are read as text
            // instead.
            val str = String(statusArray.copyOfRange(0,length))
            if (str.startsWith("V=")){
                // The value is the piece after the first '=', with line breaks removed, so
                // "V=1.2\r\n" stores "1.2".
                deviceVersion = str.replace("\r\n","").split("=")[1]
                upgradeFirmwareStatus = null
            }
        }
        return this
    }

    // The four bytes before the last one hold a little-endian checksum; zero means only the frame markers are checked
    private fun checkPrinterCallback(printerCallbackBytes: ByteArray,length: Int): Boolean {
        // Under eight bytes there is no room for a start byte, a four-byte checksum and an end
        // byte.
        if (length<8){
            return false
        }
        val checksum = (printerCallbackBytes[length-5].toInt() and 0xff) + ((printerCallbackBytes[length-4].toInt() and 0xff) shl 8) +
                ((printerCallbackBytes[length-3].toInt() and 0xff) shl 16) + ((printerCallbackBytes[length-2].toInt() and 0xff) shl 24)
        var isValid : Boolean
        if (checksum == 0){
            isValid = ((printerCallbackBytes[0].toInt() and 0xFF) == 0x64 && (printerCallbackBytes[length-1].toInt() and 0xFF) == 0x9B)
        }else{
            // The sum is unsigned and wraps modulo 2^32; it covers every byte except the four
            // checksum bytes, frame markers included.
            var sumChecksum = (0x12345678).toUInt()
            for (i in 0 until   length) {
                if (i != length - 2 && i != length - 3 && i != length - 4 && i != length - 5){
                    sumChecksum += printerCallbackBytes[i].toUInt() and 0xff.toUInt()
                }
            }
            // The checksum is built as a signed Int, and toUInt reinterprets its bits, so values
            // with the top bit set still compare correctly.
            isValid = sumChecksum == checksum.toUInt()
        }
        return isValid
    }

    /**
     * Maps the voltage to a step label using one of two threshold tables; the charging table sits
     * higher because the reading rises while charging. For example, 7.991 V gives "60%" while
     * charging and "70%" otherwise.
     */
    fun getBattery() : String? {
        if (battery == null){
            return null
        }else{
            // isCharging is set in the same frame branch as battery, so it is non-null whenever
            // battery is.
            if (isCharging!!){
                if (battery!! >= 8.38){
                    return "100%"
                }else{
                    if(battery!! >= 8.325 && battery!! < 8.38){
                        return "90%"
                    }
                    if(battery!! >= 8.2 && battery!! < 8.325){
                        return "80%"
                    }
                    if(battery!! >= 8.065 && battery!! < 8.2){
                        return "70%"
                    }
                    if(battery!! >= 7.875 && battery!! < 8.065){
                        return "60%"
                    }
                    if(battery!! >= 7.53 && battery!! < 7.875){
                        return "50%"
                    }
                    if(battery!! >= 7.415 && battery!! < 7.53){
                        return "40%"
                    }
                    if(battery!! >= 7.33 && battery!! < 7.415){
                        return "30%"
                    }
                    if(battery!! >= 7.24 && battery!! < 7.33){
                        return "20%"
                    }
                    if(battery!! >= 7.115 && battery!! < 7.24){
                        return "10%"
                    }
                    if(battery!! >= 7 && battery!! < 7.115){
                        return "5%"
                    }
                    if(battery!! >= 6.88 && battery!! < 7){
                        return "2%"
                    }
                    if(battery!! < 6.88){
                        return "1%"
                    }
                }
            }else{
                if(battery!! >= 8.21){
                    return "100%"
                }else{
                    if(battery!! >= 8.155 && battery!! < 8.21){
                        return "90%"
                    }
                    if(battery!! >= 8.02 && battery!! < 8.155){
                        return "80%"
                    }
                    if(battery!! >= 7.885 && battery!! < 8.02){
                        return "70%"
                    }
                    if(battery!! >= 7.695 && battery!! < 7.885){
                        return "60%"
                    }
                    if(battery!! >= 7.48 && battery!! < 7.695){
                        return "50%"
                    }
                    if(battery!! >= 7.32 && battery!! < 7.48){
                        return "40%"
                    }
                    if(battery!! >= 7.175 && battery!! < 7.32){
                        return "30%"
                    }
                    if(battery!! >= 7.085 && battery!! < 7.175){
                        return "20%"
                    }
                    if(battery!! >= 6.98  && battery!! < 7.085){
                        return "10%"
                    }
                    if(battery!! >= 6.84 && battery!! < 6.98){
                        return "5%"
                    }
                    if(battery!! >= 6.665 && battery!! < 6.84){
                        return "2%"
                    }
                    if(battery!! < 6.665){
                        return "1%"
                    }
                }
            }
            return "100%"
        }
    }

    /**
     * Reports byte 12 of the last status frame as-is, separately from the voltage-based estimate.
     */
    fun getPercentBattery() : String? {
        if (percentBattery == null){
            return null
        }else{
            return "${percentBattery}%"
        }
    }

    /**
     * Resets every field, including isAFour and the private battery values, and returns the object
     * for chaining.
     */
    fun clearAllStatus(): PrinterStatus {
        battery = null
        percentBattery = null
        density = null
        speed = null
        autoOffTime = null
        isAFour = false
        isCharging = null
        isPrinting = null
        isOpenCover = null
        isLowPower = null
        isOverHeat = null
        isOutofPaper = null
        deviceVersion = null
        statusByteArray = null
        upgradeFirmwareStatus = null
        return this
    }
}
