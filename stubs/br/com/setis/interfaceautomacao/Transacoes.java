/*
 * Stand-in (stubs/) for the payment app's integration library, which no registry serves: only the
 * members this project calls. Transacoes holds a plain stand-in of the payment app behind it: it
 * approves sales with a positive amount, cancels the sales it approved by their reference (the
 * NSU), answers every other operation with success and asks for confirmation of what it approves.
 */
package br.com.setis.interfaceautomacao;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Transacoes {

    // estado do aplicativo de pagamento simulado
    private static int ultimoNsu;
    private static final Map<String, String> vendasAprovadas = new ConcurrentHashMap<String, String>();
    public static final List<String> confirmacoes = new CopyOnWriteArrayList<String>();
    public static volatile DadosAutomacao ultimosDadosAutomacao;

    private Transacoes() {
    }

    public static Transacoes obtemInstancia(DadosAutomacao dadosAutomacao, Context context) {
        ultimosDadosAutomacao = dadosAutomacao;
        return new Transacoes();
    }

    public SaidaTransacao realizaTransacao(EntradaTransacao entrada) {
        SaidaTransacao saida = new SaidaTransacao();
        saida.valorTotal = entrada.valorTotal;

        if (entrada.operacao == Operacoes.VENDA) {
            if (entrada.valorTotal == null || !entrada.valorTotal.matches("0*[1-9][0-9]*"))
                return recusa(saida, "VALOR INVALIDO");
            aprova(saida, entrada, "VENDA" + (entrada.tipoCartao == null ? "" : " " + entrada.tipoCartao.name().substring(7))
                    + (entrada.tipoFinanciamento == null ? "" : " " + entrada.tipoFinanciamento.name())
                    + (entrada.numeroParcelas > 0 ? " " + entrada.numeroParcelas + "X" : ""));
            vendasAprovadas.put(saida.nsuHost, entrada.valorTotal);
        } else if (entrada.operacao == Operacoes.CANCELAMENTO) {
            if (entrada.refLocal == null || vendasAprovadas.remove(entrada.refLocal) == null)
                return recusa(saida, "TRANSACAO ORIGINAL NAO ENCONTRADA");
            aprova(saida, entrada, "CANCELAMENTO DA VENDA " + entrada.refLocal + " DE "
                    + (entrada.dataHoraTransacaoOriginal == null ? "" : new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(entrada.dataHoraTransacaoOriginal)));
        } else {
            saida.mensagemResultado = entrada.operacao + " REALIZADA";
        }
        return saida;
    }

    public void confirmaTransacao(String identificadorConfirmacao) {
        confirmacoes.add(identificadorConfirmacao);
    }

    private static SaidaTransacao recusa(SaidaTransacao saida, String motivo) {
        saida.resultadoTransacao = -1;
        saida.mensagemResultado = "TRANSACAO NEGADA: " + motivo;
        return saida;
    }

    private static synchronized void aprova(SaidaTransacao saida, EntradaTransacao entrada, String descricao) {
        saida.nsuHost = String.format("%06d", ++ultimoNsu);
        saida.codigoAutorizacao = String.format("%06d", Math.abs((entrada.obtemIdTransacaoAutomacao() + entrada.valorTotal + saida.nsuHost).hashCode()) % 1000000);
        saida.nomeCartao = entrada.tipoCartao == Cartoes.CARTAO_DEBITO ? "MAESTRO" : "MASTERCARD";
        saida.nomeProvedor = "REDE";
        saida.mensagemResultado = "TRANSACAO APROVADA";
        saida.identificadorConfirmacaoTransacao = "CONF" + saida.nsuHost;
        String corpo = descricao + "\nVALOR: " + entrada.valorTotal + "\nNSU: " + saida.nsuHost
                + "\nAUT: " + saida.codigoAutorizacao + "\n";
        saida.comprovantePortador = "VIA CLIENTE\n" + corpo;
        saida.comprovanteLoja = "VIA ESTABELECIMENTO\n" + corpo;
    }
}
