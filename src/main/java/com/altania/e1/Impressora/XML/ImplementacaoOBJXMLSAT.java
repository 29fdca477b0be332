package com.altania.e1.Impressora.XML;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Confere o XML do CF-e SAT antes de enviá-lo ao terminal.
 */
public class ImplementacaoOBJXMLSAT {

    public static String TradutorXMLSAT(String xml) throws Exception {
        return validaDocumento(xml, "CFe");
    }

    /**
     * Lança exceção se o XML não for bem formado ou se a raiz não for uma das informadas;
     * devolve o texto do documento.
     */
    static String validaDocumento(String xml, String... raizes) throws Exception {
        // Trimming matters because an XML declaration preceded by whitespace fails to parse. The
        // default factory is not namespace-aware, so getTagName keeps any prefix.
        String raiz = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement().getTagName();
        // Exact match on the tag name: a prefixed root such as ns:CFe is rejected.
        if (!Arrays.asList(raizes).contains(raiz))
            throw new Exception("Documento " + raiz + " não é " + Arrays.toString(raizes));
        // Returns the same trimmed text that was parsed.
        return xml.trim();
    }
}
