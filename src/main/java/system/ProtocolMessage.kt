/*
 * Builds fixed 20-byte protocol packets whose byte 0 is a command code and whose remaining bytes
 * carry command-specific fields. The Command enum assigns those codes and maps a received byte
 * back to a command. Entries without an explicit number take the previous code plus one. Every
 * builder starts from buildMessage, which zero-fills a packet and writes the header. It then
 * places fields at fixed offsets through the bounds-checked setByte and setBytes, converting
 * numbers with Util helpers.
 */
package system

class ProtocolMessage {

    /**
     * The array starts zero-filled, so any field a builder does not set, or whose write is
     * rejected, is sent as 0.
     */
    val rawData = ByteArray(MSG_LENGTH) { 0 }

    /**
     * An index outside 0..19 returns false and leaves the packet unchanged instead of throwing.
     */
    fun setByte(position: Int, data: Byte): Boolean {
        if (position < 0 || position >= rawData.size) {
            return false
        }

        rawData[position] = data
        return true
    }

    /**
     * Only writes that end before the last index are accepted. From position 2, at most 17 bytes
     * fit (2 + 17 = 19 < 20), so this method never writes index 19. A rejected write copies
     * nothing.
     */
    fun setBytes(position: Int, data: ByteArray): Boolean {
        if (position < 0 || position >= rawData.size || data.size + position >= rawData.size) {
            return false
        }

        var i = position
        for (byte in data) {
            rawData[i++] = byte
        }
        return true
    }

    /**
     * An out-of-range read returns 0, which cannot be told apart from a stored zero byte.
     */
    fun getByte(position: Int): Byte {
        if (position < 0 || position >= rawData.size) {
            return 0
        }
        return this.rawData[position]
    }

    enum class Command {
        ReqRecordList(10),
        RecordListContent1,
        RecordListContent2,
        InputParameterTransmit(26),
        InputParameterFeedback,
        TestStart,
        InVehicleTestNotice1,
        InVehicleTestNotice2,
        ReqResult(42),
        ResultTransmit,
        ReqSetting(58),
        SettingInfo1,
        SettingInfo2,
        SettingInfo3,
        SettingInfo4,
        ChangeSetting1(75),
        ChangeSetting2,
        ChangeSetting3,
        ChangeSetting4,
        FirmwareUpdateRequest(90),
        FirmwareUpdateAck,
        FirmwareUpdatePackage,
        FactoryReset(106),
        VoltmeterReadingRequest(122),
        VoltmeterReadingInfo,
        Unknown(-1);

        var value: Byte
            private set

        /**
         * Constructors run in declaration order, so an unnumbered entry takes the value its
         * predecessor stored in valueMax. ReqRecordList(10) leaves 11, which makes
         * RecordListContent1 11 and RecordListContent2 12. VoltmeterReadingInfo becomes 123.
         */
        constructor() {
            value = valueMax
            incValueMax(value)
        }

        constructor(cmdValue: Byte) {
            value = cmdValue
            incValueMax(value)
        }

        /**
         * Byte plus one widens to Int, and toByte keeps the low 8 bits, so 127 wraps to -128.
         */
        private fun incValueMax(value: Byte) {
            valueMax = (value + 1).toByte()
        }

        companion object {
            private var valueMax: Byte = 0

            /**
             * Return command type based on the value given
             */
            fun getCommand(cmdValue: Byte): Command {
                // This is a linear scan of all entries. A byte matching no entry falls through to
                // Unknown, and -1 (0xFF) matches Unknown directly.
                for (cmdType in values()) {
                    if (cmdValue == cmdType.value) {
                        return cmdType
                    }
                }
                return Unknown
            }
        }
    }

    companion object {
        private const val MSG_LENGTH = 20

        /**
         * Return a message with header filled
         */
        fun buildMessage(cmd: Command): ProtocolMessage {
            val msg = ProtocolMessage()
            // Every builder relies on this header at index 0 and places its fields from index 1
            // onward.
            msg.setByte(0, cmd.value)
            return msg
        }

        fun buildRequestResultMessage(recordId: Int): ProtocolMessage {
            val msg = buildMessage(Command.ReqResult)
            // toByte keeps only the low 8 bits, so record ids 300 and 44 produce the same byte.
            msg.setByte(1, recordId.toByte())
            return msg
        }

        /**
         * Build message: language, temperature unit, firmware version and time system
         */
        fun buildChangeSetting1Message(
            langId: Int,
            tempUnitId: Int,
            fwVer: Float,
            timeSystem: Int
        ): ProtocolMessage {
            // Layout: byte 1 is the language, 2 the temperature unit, 3–4 the firmware version
            // times 100 (1.25 becomes 125), and 5 the time system.
            val msg = buildMessage(Command.ChangeSetting1)
            msg.setByte(1, Util.parseByte(langId))
            msg.setByte(2, Util.parseByte(tempUnitId))
            msg.setBytes(3, Util.parseTwoBytes((fwVer * 100).toInt()))
            msg.setByte(5, Util.parseByte(timeSystem))
            return msg
        }

        /**
         * Build change-setting 4 message from the clock: time zone, date, time and week day
         */
        fun buildChangeSetting4Message(
            timeZone: Int,
            day: Int,
            month: Int,
            year: Int,
            hour: Int,
            minute: Int,
            second: Int,
            weekDay: Int
        ): ProtocolMessage {
            // Layout: bytes 1–2 are the time zone, then day, month, two-byte year at 5–6, hour,
            // minute, second, and week day at 10.
            val msg = buildMessage(Command.ChangeSetting4)
            msg.setBytes(1, Util.parseTwoBytes(timeZone))
            msg.setByte(3, Util.parseByte(day))
            msg.setByte(4, Util.parseByte(month))
            msg.setBytes(5, Util.parseTwoBytes(year))
            msg.setByte(7, Util.parseByte(hour))
            msg.setByte(8, Util.parseByte(minute))
            msg.setByte(9, Util.parseByte(second))
            msg.setByte(10, Util.parseByte(weekDay))
            return msg
        }

        /**
         * Build message for firmware update: new version, data length and confirm flag
         */
        fun buildFirmwareUpdateRequestMessage(
            newVersion: Int,
            length: Int,
            confirm: Int
        ): ProtocolMessage {
            // Layout: bytes 1–2 are the new version, 3–5 the length in three bytes, and 6 the
            // confirm flag.
            val msg = buildMessage(Command.FirmwareUpdateRequest)
            msg.setBytes(1, Util.parseTwoBytes(newVersion))
            msg.setBytes(3, Util.parseNBytes(length, 3))
            msg.setByte(6, Util.parseByte(confirm))
            return msg
        }

        /**
         * Build message with package id and package content data
         */
        fun buildFirmwareUpdatePackageMessage(
            packageId: Int,
            data: ByteArray
        ): ProtocolMessage {
            val msg =
                buildMessage(Command.FirmwareUpdatePackage)
            msg.setByte(1, Util.parseByte(packageId))
            // Content starts at index 2, so it can hold at most 17 bytes. A longer array is
            // rejected by setBytes, and the message is still returned with zeros after the package
            // id.
            msg.setBytes(2, data)
            return msg
        }
    }
}
