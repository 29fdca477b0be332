/*
 * Contract for the terminal operations, package-private so it is not visible outside this package.
 * The same sixteen operations are declared three times: returning reply text, returning an int
 * with text put into a StringRef, and returning an int with a file name. Only the String forms of
 * SetServer, SetSenha and SetTimeout carry an extra boolean; the Ref and Arq setters have none.
 */
package com.altania.e1.Pagamento.Brigde;

import com.altania.e1.Impressora.Utilidades.StringRef;

/**
 * Operações do terminal de pagamento em rede: venda, cancelamento, status e impressão de cupons
 * fiscais. Métodos que retornam String devolvem JSON com e1_bridge_code e e1_bridge_msg.
 */
interface InterfaceBridge {

    String GetServer();

    /**
     * salvar is the extra flag; Bridge always passes true.
     */
    String SetServer(String ipTerminal, int portaTransacao, int portaStatus, boolean salvar);

    /**
     * Here the extra flag is named hash; Bridge also passes true for it.
     */
    String SetSenha(String senha, boolean senhaHabilitada, boolean hash);

    String GetTimeout();

    String SetTimeout(int timeout, boolean salvar);

    String ConsultarStatus();

    /**
     * Queries by pdv alone, with no transaction id.
     */
    String ConsultarUltimaTransacao(String pdv);

    String ImprimirCupomSat(String xml);

    String ImprimirCupomSatCancelamento(String xml, String assQRCode);

    /**
     * indexcsc and csc travel with the XML; only NFC-e printing takes them.
     */
    String ImprimirCupomNfce(String xml, int indexcsc, String csc);

    String SetSenhaServer(String novaSenha, boolean novaSenhaHabilitada);

    String IniciaVenda(int idTransacao, String pdv, String valorTotal);

    String IniciaVendaDebito(int idTransacao, String pdv, String valorTotal);

    String IniciaVendaCredito(int idTransacao, String pdv, String valorTotal, int tipoFinanciamento, int numParcelas);

    /**
     * Needs dataHora and nsu besides the usual id, pdv and value.
     */
    String IniciaCancelamentoVenda(int idTransacao, String pdv, String valorTotal, String dataHora, String nsu);

    /**
     * operacao is an int code; its values are not defined here.
     */
    String IniciaOperacaoAdministrativa(int idTransacao, String pdv, int operacao);

    /**
     * First of the Ref forms: the int is the result code and the text lands in ref.
     */
    int GetServerRef(StringRef ref);

    int SetServerRef(String ipTerminal, int portaTransacao, int portaStatus, StringRef ref);

    int SetSenhaRef(String senha, boolean senhaHabilitada, StringRef ref);

    int GetTimeoutRef(StringRef ref);

    int SetTimeoutRef(int timeout, StringRef ref);

    int ConsultarStatusRef(StringRef ref);

    int ConsultarUltimaTransacaoRef(String pdv, StringRef ref);

    int ImprimirCupomSatRef(String xml, StringRef ref);

    int ImprimirCupomSatCancelamentoRef(String xml, String assQRCode, StringRef ref);

    int ImprimirCupomNfceRef(String xml, int indexcsc, String csc, StringRef ref);

    int SetSenhaServerRef(String novaSenha, boolean novaSenhaHabilitada, StringRef ref);

    int IniciaVendaRef(int idTransacao, String pdv, String valorTotal, StringRef ref);

    int IniciaVendaDebitoRef(int idTransacao, String pdv, String valorTotal, StringRef ref);

    int IniciaVendaCreditoRef(int idTransacao, String pdv, String valorTotal, int tipoFinanciamento, int numParcelas, StringRef ref);

    int IniciaCancelamentoVendaRef(int idTransacao, String pdv, String valorTotal, String dataHora, String nsu, StringRef ref);

    int IniciaOperacaoAdministrativaRef(int idTransacao, String pdv, int operacao, StringRef ref);

    /**
     * First of the Arq forms: the same operations, with nomeArquivo as the last parameter in place
     * of a StringRef.
     */
    int GetServerArq(String nomeArquivo);

    /**
     * Arq setters take no salvar or hash flag.
     */
    int SetServerArq(String ipTerminal, int portaTransacao, int portaStatus, String nomeArquivo);

    int SetSenhaArq(String senha, boolean senhaHabilitada, String nomeArquivo);

    int GetTimeoutArq(String nomeArquivo);

    int SetTimeoutArq(int timeout, String nomeArquivo);

    int ConsultarStatusArq(String nomeArquivo);

    int ConsultarUltimaTransacaoArq(String pdv, String nomeArquivo);

    int ImprimirCupomSatArq(String xml, String nomeArquivo);

    int ImprimirCupomSatCancelamentoArq(String xml, String assQRCode, String nomeArquivo);

    int ImprimirCupomNfceArq(String xml, int indexcsc, String csc, String nomeArquivo);

    int SetSenhaServerArq(String novaSenha, boolean novaSenhaHabilitada, String nomeArquivo);

    int IniciaVendaArq(int idTransacao, String pdv, String valorTotal, String nomeArquivo);

    int IniciaVendaDebitoArq(int idTransacao, String pdv, String valorTotal, String nomeArquivo);

    int IniciaVendaCreditoArq(int idTransacao, String pdv, String valorTotal, int tipoFinanciamento, int numParcelas, String nomeArquivo);

    int IniciaCancelamentoVendaArq(int idTransacao, String pdv, String valorTotal, String dataHora, String nsu, String nomeArquivo);

    int IniciaOperacaoAdministrativaArq(int idTransacao, String pdv, int operacao, String nomeArquivo);
}
