/*
 * Static byte-array helpers: hex and ASCII text, copying and merging arrays, and packing integers
 * into big-endian bytes.
 */
package com.ralveza.utils;

import java.nio.charset.StandardCharsets;

public class ByteUtils {

    /**
     * Two uppercase hex digits per byte, so {0x0A, (byte) 0xFF} gives "0AFF"; an empty array gives
     * an empty string.
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
            hex.append(String.format("%02X", b));
        return hex.toString();
    }

    public static String bytesToAscii(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    public static byte[] copy(byte[] origem, int inicio, int tamanho) {
        byte[] copia = new byte[tamanho];
        // Throws if inicio + tamanho runs past the end of origem.
        System.arraycopy(origem, inicio, copia, 0, tamanho);
        return copia;
    }

    // alto * 256 + baixo, sem sinal
    public static int bytesToInt(byte alto, byte baixo) {
        // Masking drops the sign: alto 0x01 and baixo (byte) 0xF4 give 256 + 244 = 500.
        return ((alto & 0xFF) << 8) | (baixo & 0xFF);
    }

    // big-endian
    public static byte[] intToBytes4(int valor) {
        // 0x01020304 becomes {1, 2, 3, 4}.
        return new byte[]{(byte) (valor >> 24), (byte) (valor >> 16), (byte) (valor >> 8), (byte) valor};
    }

    public static byte[] byteMerger(byte[] primeiro, byte[] segundo) {
        byte[] juntos = new byte[primeiro.length + segundo.length];
        System.arraycopy(primeiro, 0, juntos, 0, primeiro.length);
        System.arraycopy(segundo, 0, juntos, primeiro.length, segundo.length);
        return juntos;
    }
}
