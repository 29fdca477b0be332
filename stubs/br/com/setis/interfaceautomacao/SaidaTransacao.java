/*
 * Stand-in (stubs/) for the payment app's integration library, which no registry serves: only the
 * members this project calls. Transacoes holds a plain stand-in of the payment app behind it.
 */
package br.com.setis.interfaceautomacao;

public class SaidaTransacao {

    int resultadoTransacao;
    String mensagemResultado, nsuHost, codigoAutorizacao, valorTotal, nomeCartao, nomeProvedor;
    String identificadorConfirmacaoTransacao;
    String comprovantePortador = "", comprovanteLoja = "";

    // 0 aprovada
    public int obtemResultadoTransacao() {
        return resultadoTransacao;
    }

    public String obtemMensagemResultado() {
        return mensagemResultado;
    }

    public String obtemNsuHost() {
        return nsuHost;
    }

    public String obtemCodigoAutorizacao() {
        return codigoAutorizacao;
    }

    public String obtemValorTotal() {
        return valorTotal;
    }

    // bandeira do cartão
    public String obtemNomeCartao() {
        return nomeCartao;
    }

    // adquirente
    public String obtemNomeProvedor() {
        return nomeProvedor;
    }

    public boolean obtemInformacaoConfirmacao() {
        return identificadorConfirmacaoTransacao != null;
    }

    public String obtemIdentificadorConfirmacaoTransacao() {
        return identificadorConfirmacaoTransacao;
    }

    public String obtemComprovanteDiferenciadoPortador() {
        return comprovantePortador;
    }

    public String obtemComprovanteDiferenciadoLoja() {
        return comprovanteLoja;
    }
}
