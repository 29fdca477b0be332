package com.altania.e1.Impressora.XML;

/**
 * Confere o XML de cancelamento do CF-e SAT antes de enviá-lo ao terminal.
 */
public class ImplementacaoOBJXMLCANCELAMENTO {

    /**
     * Throws unless the XML is well formed with root CFeCanc; returns the trimmed text.
     */
    public static String TradutorXMLCancelamentoSAT(String xml) throws Exception {
        return ImplementacaoOBJXMLSAT.validaDocumento(xml, "CFeCanc");
    }
}
