// Part of the stand-in for the Telink OTA library (library not served): the GATT table of a
// Telink OTA target and the packets Device.startOta writes to it, shared with board stand-ins so
// they can answer them. The packet format is described at the top of Device.java.
package com.telink.ota.ble;

import java.util.UUID;

public final class OtaProfile {

    /** The OTA service of a Telink target. */
    public static final UUID SERVICE_UUID = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912");
    /** The OTA characteristic (write without response, read), inside SERVICE_UUID. */
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12");

    /** Firmware bytes carried by one data packet. */
    public static final int DATA_SIZE = 16;
    /** Length of a data packet: index (2) + data (16) + CRC (2). */
    public static final int DATA_PACKET_LENGTH = 2 + DATA_SIZE + 2;
    /** Length of the start and end packets. */
    public static final int COMMAND_PACKET_LENGTH = 6;
    /** Opcode of the start packet, in its first two bytes (little-endian: 01 FF). */
    public static final int OPCODE_START = 0xFF01;
    /** Opcode of the end packet, in its first two bytes (little-endian: 02 FF). */
    public static final int OPCODE_END = 0xFF02;
    /** Highest data packet index, so that an index never reads as an opcode. */
    public static final int MAX_INDEX = 0xFEFF;
    /** Filler of the last data packet after the firmware's last byte. */
    public static final byte PADDING = (byte) 0xFF;

    private OtaProfile() {
    }

    /** Number of data packets that carry firmwareLength bytes. */
    public static int packetCount(int firmwareLength) {
        return (firmwareLength + DATA_SIZE - 1) / DATA_SIZE;
    }

    /** START: opcode FF01, then the firmware length (uint32), little-endian. */
    public static byte[] startPacket(int firmwareLength) {
        byte[] packet = new byte[COMMAND_PACKET_LENGTH];
        putUint16(packet, 0, OPCODE_START);
        putUint16(packet, 2, firmwareLength & 0xFFFF);
        putUint16(packet, 4, (firmwareLength >>> 16) & 0xFFFF);
        return packet;
    }

    /**
     * DATA number index: index (uint16), the 16 firmware bytes from index*16 (the last packet
     * padded with 0xFF), CRC-16 of the 18 bytes before it, little-endian.
     */
    public static byte[] dataPacket(byte[] firmware, int index) {
        byte[] packet = new byte[DATA_PACKET_LENGTH];
        putUint16(packet, 0, index);
        int from = index * DATA_SIZE;
        int count = Math.min(DATA_SIZE, firmware.length - from);
        System.arraycopy(firmware, from, packet, 2, count);
        for (int i = 2 + count; i < 2 + DATA_SIZE; i++) {
            packet[i] = PADDING;
        }
        putUint16(packet, 2 + DATA_SIZE, crc16(packet, 0, 2 + DATA_SIZE));
        return packet;
    }

    /** END: opcode FF02, the last data index (uint16), CRC-16 of the whole firmware, little-endian. */
    public static byte[] endPacket(byte[] firmware) {
        byte[] packet = new byte[COMMAND_PACKET_LENGTH];
        putUint16(packet, 0, OPCODE_END);
        putUint16(packet, 2, packetCount(firmware.length) - 1);
        putUint16(packet, 4, crc16(firmware, 0, firmware.length));
        return packet;
    }

    /**
     * CRC-16/MODBUS: initial value 0xFFFF, reflected polynomial 0xA001, no final xor
     * ("123456789" gives 0x4B37).
     */
    public static int crc16(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1) != 0) {
                    crc = (crc >>> 1) ^ 0xA001;
                } else {
                    crc >>>= 1;
                }
            }
        }
        return crc & 0xFFFF;
    }

    /** Little-endian uint16 at offset. */
    public static int getUint16(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    private static void putUint16(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >>> 8);
    }
}
