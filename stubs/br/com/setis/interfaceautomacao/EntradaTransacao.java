/*
 * Stand-in (stubs/) for the payment app's integration library, which no registry serves: only the
 * members this project calls. Transacoes holds a plain stand-in of the payment app behind it.
 */
package br.com.setis.interfaceautomacao;

import java.util.Date;

public class EntradaTransacao {

    final Operacoes operacao;
    private final String idTransacaoAutomacao;
    String valorTotal, refLocal;
    Cartoes tipoCartao;
    Financiamentos tipoFinanciamento;
    int numeroParcelas;
    Date dataHoraTransacaoOriginal;

    public EntradaTransacao(Operacoes operacao, String idTransacaoAutomacao) {
        this.operacao = operacao;
        this.idTransacaoAutomacao = idTransacaoAutomacao;
    }

    public String obtemIdTransacaoAutomacao() {
        return idTransacaoAutomacao;
    }

    public void informaValorTotal(String valorTotal) {
        this.valorTotal = valorTotal;
    }

    public void informaTipoCartao(Cartoes tipoCartao) {
        this.tipoCartao = tipoCartao;
    }

    public void informaTipoFinanciamento(Financiamentos tipoFinanciamento) {
        this.tipoFinanciamento = tipoFinanciamento;
    }

    public void informaNumeroParcelas(int numeroParcelas) {
        this.numeroParcelas = numeroParcelas;
    }

    public void informaDataHoraTransacaoOriginal(Date dataHoraTransacaoOriginal) {
        this.dataHoraTransacaoOriginal = dataHoraTransacaoOriginal;
    }

    public void informaRefLocal(String refLocal) {
        this.refLocal = refLocal;
    }
}
