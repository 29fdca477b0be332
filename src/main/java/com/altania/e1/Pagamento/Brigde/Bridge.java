/*
 * Static entry point for the network payment terminal: every public method hands its arguments to
 * one shared implementation and passes the result through a logar overload, which returns it
 * unchanged. The methods come in three families over the same operations. The String form returns
 * the reply text, the Ref form returns an int and leaves text in a caller-supplied StringRef, and
 * the Arq form returns an int and takes a file name. Because the implementation is static,
 * settings made by one call such as SetServer are seen by every later call in the process; the
 * demo relies on this when it calls IniciaVenda and ConsultarStatus after SetServer.
 */
package com.altania.e1.Pagamento.Brigde;

import com.altania.e1.Impressora.Utilidades.StringRef;

/**
 * Entrada pública da Bridge: cada método repassa a uma única ImplementacaoBridge e registra o
 * resultado no log. Os setters de texto (SetServer, SetSenha, SetTimeout) sempre gravam o arquivo
 * de configuração.
 */
public class Bridge {

    /**
     * Created when the class loads and shared by every static method, so it holds the process-wide
     * state.
     */
    private static final ImplementacaoBridge implementacao = new ImplementacaoBridge();

    public static String GetServer() {
        return logar(implementacao.GetServer());
    }

    /**
     * Always passes true for the implementation's salvar argument, so callers of this class cannot
     * choose to apply the setting without that flag.
     */
    public static String SetServer(String ipTerminal, int portaTransacao, int portaStatus) {
        return logar(implementacao.SetServer(ipTerminal, portaTransacao, portaStatus, true));
    }

    /**
     * The third argument is always true; in InterfaceBridge that parameter is named hash, not
     * salvar, so the hash option is what gets fixed here.
     */
    public static String SetSenha(String senha, boolean senhaHabilitada) {
        return logar(implementacao.SetSenha(senha, senhaHabilitada, true));
    }

    public static String GetTimeout() {
        return logar(implementacao.GetTimeout());
    }

    /**
     * Passes true for salvar, like SetServer.
     */
    public static String SetTimeout(int timeout) {
        return logar(implementacao.SetTimeout(timeout, true));
    }

    /**
     * Takes no terminal address, so it depends on the address already held by the shared
     * implementation; the demo calls SetServer first.
     */
    public static String ConsultarStatus() {
        return logar(implementacao.ConsultarStatus());
    }

    public static String ConsultarUltimaTransacao(String pdv) {
        return logar(implementacao.ConsultarUltimaTransacao(pdv));
    }

    public static String ImprimirCupomSat(String xml) {
        return logar(implementacao.ImprimirCupomSat(xml));
    }

    /**
     * Cancellation receipts take assQRCode along with the XML.
     */
    public static String ImprimirCupomSatCancelamento(String xml, String assQRCode) {
        return logar(implementacao.ImprimirCupomSatCancelamento(xml, assQRCode));
    }

    public static String ImprimirCupomNfce(String xml, int indexcsc, String csc) {
        return logar(implementacao.ImprimirCupomNfce(xml, indexcsc, csc));
    }

    /**
     * Unlike SetSenha, passes the arguments through with no extra flag.
     */
    public static String SetSenhaServer(String novaSenha, boolean novaSenhaHabilitada) {
        return logar(implementacao.SetSenhaServer(novaSenha, novaSenhaHabilitada));
    }

    /**
     * valorTotal is text; the demo sends "1050", with no separator.
     */
    public static String IniciaVenda(int idTransacao, String pdv, String valorTotal) {
        return logar(implementacao.IniciaVenda(idTransacao, pdv, valorTotal));
    }

    public static String IniciaVendaDebito(int idTransacao, String pdv, String valorTotal) {
        return logar(implementacao.IniciaVendaDebito(idTransacao, pdv, valorTotal));
    }

    /**
     * Credit adds tipoFinanciamento and numParcelas; debit and the generic sale take only id, pdv
     * and value.
     */
    public static String IniciaVendaCredito(int idTransacao, String pdv, String valorTotal, int tipoFinanciamento, int numParcelas) {
        return logar(implementacao.IniciaVendaCredito(idTransacao, pdv, valorTotal, tipoFinanciamento, numParcelas));
    }

    /**
     * Cancellation takes dataHora and nsu in addition to the id, pdv and value.
     */
    public static String IniciaCancelamentoVenda(int idTransacao, String pdv, String valorTotal, String dataHora, String nsu) {
        return logar(implementacao.IniciaCancelamentoVenda(idTransacao, pdv, valorTotal, dataHora, nsu));
    }

    public static String IniciaOperacaoAdministrativa(int idTransacao, String pdv, int operacao) {
        return logar(implementacao.IniciaOperacaoAdministrativa(idTransacao, pdv, operacao));
    }

    /**
     * Ref form: the int comes straight from the implementation and ref is logged with it, so the
     * caller reads both the code and ref after the call.
     */
    public static int GetServerRef(StringRef ref) {
        return logar(implementacao.GetServerRef(ref), ref);
    }

    /**
     * The Ref and Arq setters take no salvar flag, unlike SetServer.
     */
    public static int SetServerRef(String ipTerminal, int portaTransacao, int portaStatus, StringRef ref) {
        return logar(implementacao.SetServerRef(ipTerminal, portaTransacao, portaStatus, ref), ref);
    }

    public static int SetSenhaRef(String senha, boolean senhaHabilitada, StringRef ref) {
        return logar(implementacao.SetSenhaRef(senha, senhaHabilitada, ref), ref);
    }

    public static int GetTimeoutRef(StringRef ref) {
        return logar(implementacao.GetTimeoutRef(ref), ref);
    }

    public static int SetTimeoutRef(int timeout, StringRef ref) {
        return logar(implementacao.SetTimeoutRef(timeout, ref), ref);
    }

    public static int ConsultarStatusRef(StringRef ref) {
        return logar(implementacao.ConsultarStatusRef(ref), ref);
    }

    public static int ConsultarUltimaTransacaoRef(String pdv, StringRef ref) {
        return logar(implementacao.ConsultarUltimaTransacaoRef(pdv, ref), ref);
    }

    /**
     * Receipt methods take the XML as text; the Ref and Arq forms add ref or nomeArquivo as the
     * last argument.
     */
    public static int ImprimirCupomSatRef(String xml, StringRef ref) {
        return logar(implementacao.ImprimirCupomSatRef(xml, ref), ref);
    }

    public static int ImprimirCupomSatCancelamentoRef(String xml, String assQRCode, StringRef ref) {
        return logar(implementacao.ImprimirCupomSatCancelamentoRef(xml, assQRCode, ref), ref);
    }

    public static int ImprimirCupomNfceRef(String xml, int indexcsc, String csc, StringRef ref) {
        return logar(implementacao.ImprimirCupomNfceRef(xml, indexcsc, csc, ref), ref);
    }

    public static int SetSenhaServerRef(String novaSenha, boolean novaSenhaHabilitada, StringRef ref) {
        return logar(implementacao.SetSenhaServerRef(novaSenha, novaSenhaHabilitada, ref), ref);
    }

    public static int IniciaVendaRef(int idTransacao, String pdv, String valorTotal, StringRef ref) {
        return logar(implementacao.IniciaVendaRef(idTransacao, pdv, valorTotal, ref), ref);
    }

    public static int IniciaVendaDebitoRef(int idTransacao, String pdv, String valorTotal, StringRef ref) {
        return logar(implementacao.IniciaVendaDebitoRef(idTransacao, pdv, valorTotal, ref), ref);
    }

    public static int IniciaVendaCreditoRef(int idTransacao, String pdv, String valorTotal, int tipoFinanciamento, int numParcelas, StringRef ref) {
        return logar(implementacao.IniciaVendaCreditoRef(idTransacao, pdv, valorTotal, tipoFinanciamento, numParcelas, ref), ref);
    }

    public static int IniciaCancelamentoVendaRef(int idTransacao, String pdv, String valorTotal, String dataHora, String nsu, StringRef ref) {
        return logar(implementacao.IniciaCancelamentoVendaRef(idTransacao, pdv, valorTotal, dataHora, nsu, ref), ref);
    }

    public static int IniciaOperacaoAdministrativaRef(int idTransacao, String pdv, int operacao, StringRef ref) {
        return logar(implementacao.IniciaOperacaoAdministrativaRef(idTransacao, pdv, operacao, ref), ref);
    }

    /**
     * Arq form: the file name goes to the implementation and again to logar, so logging sees the
     * file name as well.
     */
    public static int GetServerArq(String nomeArquivo) {
        return logar(implementacao.GetServerArq(nomeArquivo), nomeArquivo);
    }

    public static int SetServerArq(String ipTerminal, int portaTransacao, int portaStatus, String nomeArquivo) {
        return logar(implementacao.SetServerArq(ipTerminal, portaTransacao, portaStatus, nomeArquivo), nomeArquivo);
    }

    public static int SetSenhaArq(String senha, boolean senhaHabilitada, String nomeArquivo) {
        return logar(implementacao.SetSenhaArq(senha, senhaHabilitada, nomeArquivo), nomeArquivo);
    }

    public static int GetTimeoutArq(String nomeArquivo) {
        return logar(implementacao.GetTimeoutArq(nomeArquivo), nomeArquivo);
    }

    public static int SetTimeoutArq(int timeout, String nomeArquivo) {
        return logar(implementacao.SetTimeoutArq(timeout, nomeArquivo), nomeArquivo);
    }

    public static int ConsultarStatusArq(String nomeArquivo) {
        return logar(implementacao.ConsultarStatusArq(nomeArquivo), nomeArquivo);
    }

    public static int ConsultarUltimaTransacaoArq(String pdv, String nomeArquivo) {
        return logar(implementacao.ConsultarUltimaTransacaoArq(pdv, nomeArquivo), nomeArquivo);
    }

    public static int ImprimirCupomSatArq(String xml, String nomeArquivo) {
        return logar(implementacao.ImprimirCupomSatArq(xml, nomeArquivo), nomeArquivo);
    }

    public static int ImprimirCupomSatCancelamentoArq(String xml, String assQRCode, String nomeArquivo) {
        return logar(implementacao.ImprimirCupomSatCancelamentoArq(xml, assQRCode, nomeArquivo), nomeArquivo);
    }

    public static int ImprimirCupomNfceArq(String xml, int indexcsc, String csc, String nomeArquivo) {
        return logar(implementacao.ImprimirCupomNfceArq(xml, indexcsc, csc, nomeArquivo), nomeArquivo);
    }

    public static int SetSenhaServerArq(String novaSenha, boolean novaSenhaHabilitada, String nomeArquivo) {
        return logar(implementacao.SetSenhaServerArq(novaSenha, novaSenhaHabilitada, nomeArquivo), nomeArquivo);
    }

    public static int IniciaVendaArq(int idTransacao, String pdv, String valorTotal, String nomeArquivo) {
        return logar(implementacao.IniciaVendaArq(idTransacao, pdv, valorTotal, nomeArquivo), nomeArquivo);
    }

    public static int IniciaVendaDebitoArq(int idTransacao, String pdv, String valorTotal, String nomeArquivo) {
        return logar(implementacao.IniciaVendaDebitoArq(idTransacao, pdv, valorTotal, nomeArquivo), nomeArquivo);
    }

    public static int IniciaVendaCreditoArq(int idTransacao, String pdv, String valorTotal, int tipoFinanciamento, int numParcelas, String nomeArquivo) {
        return logar(implementacao.IniciaVendaCreditoArq(idTransacao, pdv, valorTotal, tipoFinanciamento, numParcelas, nomeArquivo), nomeArquivo);
    }

    public static int IniciaCancelamentoVendaArq(int idTransacao, String pdv, String valorTotal, String dataHora, String nsu, String nomeArquivo) {
        return logar(implementacao.IniciaCancelamentoVendaArq(idTransacao, pdv, valorTotal, dataHora, nsu, nomeArquivo), nomeArquivo);
    }

    public static int IniciaOperacaoAdministrativaArq(int idTransacao, String pdv, int operacao, String nomeArquivo) {
        return logar(implementacao.IniciaOperacaoAdministrativaArq(idTransacao, pdv, operacao, nomeArquivo), nomeArquivo);
    }

    /**
     * Operações especiais do terminal: 105 (status do visor), 106 (html do visor) e 107 a 122
     * (personalização), com o valor a enviar.
     */
    public static String RealizarOperacaoEspecial(int operacao, String parametro) {
        // Calls a method that InterfaceBridge does not declare; this operation has no Ref or Arq
        // variant here.
        return logar(implementacao.abstractParseRequestSpecial(operacao, parametro));
    }

    /**
     * Overload for the String family: it logs the reply and returns the same reference, so logging
     * never changes what the caller gets.
     */
    private static String logar(String retorno) {
        implementacao.logarRetorno(retorno);
        return retorno;
    }

    /**
     * Overload for the Ref family; ref is passed as given, holding whatever the implementation
     * stored in it.
     */
    private static int logar(int retorno, StringRef ref) {
        implementacao.logarRetorno(retorno, ref);
        return retorno;
    }

    /**
     * Overload for the Arq family, keyed by nomeArquivo instead of a StringRef.
     */
    private static int logar(int retorno, String nomeArquivo) {
        implementacao.logarRetorno(retorno, nomeArquivo);
        return retorno;
    }
}
