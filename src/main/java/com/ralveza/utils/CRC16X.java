package com.ralveza.utils;

public class CRC16X {

    /**
     * CRC-16/CCITT-FALSE: polinômio 0x1021, valor inicial 0xFFFF, sem reflexão nem XOR final.
     */
    public static int crc_16_CCITT_False(byte[] dados, int len) {
        int crc = 0xFFFF;
        // Only the first len bytes are used. A len above dados.length throws.
        for (int i = 0; i < len; i++) {
            crc ^= (dados[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        // The shifts leave bits above bit 15 in crc. Only bit 15 is tested, and the mask drops the
        // rest.
        return crc & 0xFFFF;
    }
}
