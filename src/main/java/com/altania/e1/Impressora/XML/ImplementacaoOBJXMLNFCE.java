package com.altania.e1.Impressora.XML;

/**
 * Confere o XML da NFC-e antes de enviá-lo ao terminal.
 */
public class ImplementacaoOBJXMLNFCE {

    /**
     * Accepts either a bare NFe root or one wrapped in nfeProc.
     */
    public static String TradutorXMLNFCe(String xml) throws Exception {
        return ImplementacaoOBJXMLSAT.validaDocumento(xml, "NFe", "nfeProc");
    }
}
