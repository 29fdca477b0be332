/*
 * Checks the Utils helpers against fixed inputs: removing separators from amounts, the numeric,
 * alphanumeric and hex character tests, and SHA-256 hex output.
 */
package com.altania.e1.Pagamento;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UtilsTest {

    @Test
    public void valorSemPontoNemVirgula() {
        assertEquals("1250", Utils.retiraPontoVirgula("12,50"));
        // Both kinds of separator are removed wherever they appear, so a thousands dot and a
        // decimal comma leave only the digits.
        assertEquals("123450", Utils.retiraPontoVirgula("1.234,50"));
    }

    @Test
    public void regrasNumericaAlfanumericaEHex() {
        assertTrue(Utils.isNumeric("000123"));
        assertFalse(Utils.isNumeric("12a"));
        // An empty string fails the numeric test, and below it also fails the alphanumeric one.
        assertFalse(Utils.isNumeric(""));
        assertTrue(Utils.isAlphaNumeric("Caixa01"));
        assertFalse(Utils.isAlphaNumeric("Caixa 01"));
        assertFalse(Utils.isAlphaNumeric(""));
        assertTrue(Utils.isHex("09afAF"));
        assertFalse(Utils.isHex("0g"));
    }

    @Test
    public void sha256EmHexMinusculo() throws Exception {
        // Expected value is the standard SHA-256 test vector for "abc", written as 64 lowercase
        // hex digits.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Utils.sha256hex("abc"));
    }
}
