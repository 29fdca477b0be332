/*
 * Checks crc_16_CCITT_False against the standard check value for the ASCII digits 1 to 9.
 */
package com.ralveza.utils;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

public class CRC16XTest {

    @Test
    public void vetorDeVerificacaoPadrao() {
        byte[] dados = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0x29B1, CRC16X.crc_16_CCITT_False(dados, dados.length));
        // With length 0 the result is the initial value 0xFFFF.
        assertEquals(0xFFFF, CRC16X.crc_16_CCITT_False(dados, 0));
    }
}
