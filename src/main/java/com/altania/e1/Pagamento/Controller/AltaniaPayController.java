/*
 * Runs one payment on its own thread. It submits the transaction, confirms it when the reply asks
 * for confirmation, prints receipt copies and posts a single result string to the given Handler.
 * Options are set through the setters, which must be called before start() so that run() sees
 * them. The Handler gets one Message also when the transaction fails with an exception; in that
 * case the reply carries resultado -1.
 */
package com.altania.e1.Pagamento.Controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import br.com.setis.interfaceautomacao.DadosAutomacao;
import br.com.setis.interfaceautomacao.EntradaTransacao;
import br.com.setis.interfaceautomacao.Personalizacao;
import br.com.setis.interfaceautomacao.SaidaTransacao;
import br.com.setis.interfaceautomacao.Transacoes;

import org.json.JSONObject;

import pos.impressora.ImpressoraPOS;

/**
 * Realiza uma transação pela biblioteca de pagamento, confirma quando pedido, imprime as vias
 * conforme o TipoImpressao e envia ao Handler uma única Message cujo obj é o resultado em JSON
 * (String).
 */
public class AltaniaPayController extends Thread {

    private static final String TAG = "AltaniaPayController";

    private final EntradaTransacao transacao;
    private final Personalizacao personalizacao;
    private final Handler handler;
    private final Context context;
    private boolean coletarInfoCupomFiscal = false;
    private TipoImpressao tipoImpressao = TipoImpressao.IMPRESSAO_PADRAO;
    /**
     * Defaults to the automation transaction id read from the input; setIdTransacao only changes
     * what is reported in the result JSON.
     */
    private String idTransacao;
    private String pdv = "";
    /**
     * When set, printed above each receipt copy; null prints text only.
     */
    private Bitmap bitmap = null;

    public AltaniaPayController(EntradaTransacao transacao, Personalizacao personalizacao, Handler handler, Context context) {
        this.transacao = transacao;
        this.personalizacao = personalizacao;
        this.handler = handler;
        this.context = context;
        this.idTransacao = transacao.obtemIdTransacaoAutomacao();
    }

    public void setColetarInfoCupomFiscal(boolean coletarInfoCupomFiscal) {
        this.coletarInfoCupomFiscal = coletarInfoCupomFiscal;
    }

    public void setTipoImpressao(TipoImpressao tipoImpressao) {
        this.tipoImpressao = tipoImpressao;
    }

    public void setIdTransacao(String idTransacao) {
        this.idTransacao = idTransacao;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setPdv(String pdv) {
        this.pdv = pdv;
    }

    @Override
    public void run() {
        String retorno;
        try {
            Transacoes transacoes = Transacoes.obtemInstancia(new DadosAutomacao("AltaniaPay", "1.0", personalizacao), context);
            SaidaTransacao saida = transacoes.realizaTransacao(transacao);
            // Confirmation is sent only when the reply asks for it, using the identifier the reply
            // supplies.
            if (saida.obtemInformacaoConfirmacao())
                transacoes.confirmaTransacao(saida.obtemIdentificadorConfirmacaoTransacao());

            // Printing happens before the result is built, so an exception while printing is
            // reported as resultado -1 even though the transaction itself completed.
            imprimir(saida);
            retorno = resultado(saida).toString();
        } catch (Exception e) {
            Log.e(TAG, "Erro na transação: " + e);
            // String.valueOf turns a null exception message into "null", and quote escapes it so
            // the hand-built JSON stays valid.
            retorno = "{\"resultado\":-1,\"mensagem\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }

        Log.i(TAG, "Retorno: " + retorno);
        // obtainMessage targets this handler, so handleMessage runs on the handler's looper
        // thread, not on this one.
        Message msg = handler.obtainMessage();
        msg.obj = retorno;
        handler.sendMessage(msg);
    }

    private void imprimir(SaidaTransacao saida) {
        // Any type other than the two listed prints nothing.
        switch (tipoImpressao) {
            case IMPRESSAO_PADRAO:
                imprimirVia(saida.obtemComprovanteDiferenciadoPortador());
                imprimirVia(saida.obtemComprovanteDiferenciadoLoja());
                break;
            case IMPRESSAO_VIA_CLIENTE:
                imprimirVia(saida.obtemComprovanteDiferenciadoPortador());
                break;
            default:
                break;
        }
    }

    // a imagem do cupom personalizado vai acima de cada via
    private void imprimirVia(String via) {
        // An empty or missing copy is skipped entirely, image included.
        if (via == null || via.isEmpty())
            return;
        if (bitmap != null)
            ImpressoraPOS.imprimeImagem(bitmap);
        ImpressoraPOS.imprimeTexto(via);
    }

    private JSONObject resultado(SaidaTransacao saida) throws Exception {
        JSONObject json = new JSONObject();
        json.put("resultado", saida.obtemResultadoTransacao());
        json.put("mensagem", saida.obtemMensagemResultado());
        json.put("idTransacao", idTransacao);
        json.put("pdv", pdv);
        json.put("nsu", saida.obtemNsuHost());
        json.put("codigoAutorizacao", saida.obtemCodigoAutorizacao());
        json.put("valor", saida.obtemValorTotal());

        // Off by default; when on, nsu and codigoAutorizacao appear both at the top level and
        // inside cupomFiscal.
        if (coletarInfoCupomFiscal) {
            JSONObject cupom = new JSONObject();
            cupom.put("bandeira", saida.obtemNomeCartao());
            cupom.put("adquirente", saida.obtemNomeProvedor());
            cupom.put("codigoAutorizacao", saida.obtemCodigoAutorizacao());
            cupom.put("nsu", saida.obtemNsuHost());
            json.put("cupomFiscal", cupom);
        }
        return json;
    }
}
