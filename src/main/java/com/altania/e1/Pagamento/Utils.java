/*
 * Static helpers for the payment code: strip separators from amount strings, write Android info
 * logs, hash text with SHA-256 and check strings against character-class regexes.
 */
package com.altania.e1.Pagamento;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Rotinas comuns aos módulos de pagamento: formatação de valores, log e validações.
 */
public class Utils {

    // "12,50" e "12.50" viram "1250"
    public static String retiraPontoVirgula(String valor) {
        // Removes every dot and comma wherever they appear, so "1.234,56" becomes "123456"; other
        // characters pass through unchecked.
        return valor.replace(".", "").replace(",", "");
    }

    public static void logarEntrada(String tag, String metodo) {
        Log.i(tag, "Entrada - " + metodo);
    }

    public static void logarParametros(String tag, String... parametros) {
        Log.i(tag, "Parâmetros - " + Arrays.toString(parametros));
    }

    // 64 caracteres hexadecimais minúsculos
    public static String sha256hex(String texto) throws NoSuchAlgorithmException {
        // Hashes the UTF-8 bytes of the text; the checked exception arises only if the runtime has
        // no SHA-256 provider.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(texto.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    public static boolean isNumeric(String str) {
        // The + needs at least one character, so null and the empty string both give false; the
        // same holds for the two checks below.
        return str != null && str.matches("[0-9]+");
    }

    public static boolean isAlphaNumeric(String str) {
        return str != null && str.matches("[A-Za-z0-9]+");
    }

    public static boolean isHex(String str) {
        return str != null && str.matches("[0-9A-Fa-f]+");
    }
}
