/*
 * Turns amounts, financing choices, cancellation references and dates into EntradaTransacao
 * requests and starts each one on a new AltaniaPayController. The current inicia* methods all go
 * through iniciarTransacao, which copies this object's settings onto the controller just before
 * start. Setters must therefore be called before the operation they should affect. Results are not
 * returned here: the controller receives the caller's Handler and Context. The deprecated iniciar*
 * methods build requests the same way but start the controller directly, without applying those
 * settings.
 */
package com.altania.e1.Pagamento;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import br.com.setis.interfaceautomacao.Cartoes;
import br.com.setis.interfaceautomacao.EntradaTransacao;
import br.com.setis.interfaceautomacao.Financiamentos;
import br.com.setis.interfaceautomacao.Operacoes;
import br.com.setis.interfaceautomacao.Personalizacao;

import com.altania.e1.Pagamento.Controller.AltaniaPayController;
import com.altania.e1.Pagamento.Controller.TipoImpressao;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * Builds payment, cancellation and administrative requests for the payment library and hands each
 * one to an AltaniaPayController. The id, pdv, print type, fiscal-coupon flag and bitmap kept here
 * are applied to every later transaction started through iniciarTransacao.
 */
public class AltaniaPay {

    /**
     * Return codes of both configuraCupomPersonalizado overloads: 0 when a bitmap was stored, -1
     * otherwise.
     */
    private static final int SUCESSO = 0;
    private static final int ERRO = -1;

    /**
     * Given to every controller, including those started by the deprecated methods; it stays null
     * until setPersonalizacao is called.
     */
    private Personalizacao personalizacao;
    /**
     * Shared source of fallback ids. getIdTransacao never stores what it draws, so each call with
     * no id set yields a new value.
     */
    private Random r = new Random();
    /**
     * The empty string means no id is set, and getIdTransacao then substitutes a random number.
     */
    private String idTransacao = "";
    /**
     * The pdv, coupon flag, print type and bitmap are read by iniciarTransacao each time it starts
     * a transaction, so a change affects only transactions started afterwards.
     */
    private String pdv = "";
    private boolean coletarInfoCupomFiscal = false;
    private TipoImpressao tipoImpressao = TipoImpressao.IMPRESSAO_PADRAO;
    private final String TAG = "AltaniaPay";
    private Bitmap bitmap = null;



    /**
     * Creates one controller per request and applies the current settings before start(). The
     * controller's id is taken from the request itself rather than from getIdTransacao again. This
     * keeps a random fallback id the same in the request and in the controller.
     */
    private void iniciarTransacao(EntradaTransacao transacao, Handler h, Context c){
        AltaniaPayController controller = new AltaniaPayController(transacao,personalizacao,h,c);
        controller.setColetarInfoCupomFiscal(isColetarInfoCupomFiscal());
        controller.setTipoImpressao(getTipoImpressao());
        controller.setIdTransacao(transacao.obtemIdTransacaoAutomacao());
        controller.setBitmap(getBitmap());
        controller.setPdv(getPdv());
        controller.start();
    }

    /**
     * Returns the id from setIdTransacao, or, when it is empty, a fresh value from 0 to 999998.
     * With idTransacao "", two calls may give "48213" and then "907". A null id is returned as
     * null, because only the empty string triggers the fallback.
     */
    public String getIdTransacao() {
        // sem id definido, gera um aleatório
        return "".equals(idTransacao) ? String.valueOf(r.nextInt(999999)) : idTransacao;
    }

    public void setIdTransacao(String idTransacao) {
        Log.i(TAG,"setIdTransacao: " + idTransacao);
        this.idTransacao = idTransacao;
    }

    public void setBitmap(Bitmap bp){
        this.bitmap = bp;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getPdv() {
        return pdv;
    }

    public void setPdv(String pdv) {
        Log.i(TAG,"setPdv: Entrada Função");
        Log.i(TAG,"setPdv: " + pdv);
        this.pdv = pdv;
    }

    public TipoImpressao getTipoImpressao() {
        return tipoImpressao;
    }

    public void setTipoImpressao(TipoImpressao tipoImpressao) {
        Log.i(TAG,"setTipoImpressao: Entrada da função");
        Log.i(TAG,"setTipoImpressao: " + tipoImpressao);
        this.tipoImpressao = tipoImpressao;
    }

    public void setColetarInfoCupomFiscal(boolean coletarInfoCupomFiscal) {
        Log.i(TAG,"setColetarInfoCupomFiscal: Entrada da função");
        Log.i(TAG,"setColetarInfoCupomFiscal: " + coletarInfoCupomFiscal);
        this.coletarInfoCupomFiscal = coletarInfoCupomFiscal;
    }

    public boolean isColetarInfoCupomFiscal() {
        return coletarInfoCupomFiscal;
    }

    public void setPersonalizacao(Personalizacao personalizacao) {
        this.personalizacao = personalizacao;
    }

    /**
     * Sets only the operation, the id and the amount; no card type or financing is given. The
     * amount goes through Utils.retiraPontoVirgula and trim before it becomes the total.
     */
    public void iniciaVenda(String valor, Context c, Handler h){
        Log.i(TAG,"iniciaVenda: " + valor);
        String valorS = Utils.retiraPontoVirgula(valor);

        EntradaTransacao transacao = new EntradaTransacao(Operacoes.VENDA, getIdTransacao());
        transacao.informaValorTotal(valorS.trim());

        iniciarTransacao(transacao, h, c);
    }

    /**
     * Same as iniciaVenda, but the card type is fixed to debit.
     */
    public void iniciaVendaDebito(String valor, Context c, Handler h){
        Log.i(TAG,"iniciaVendaDebito: " + valor);
        String valorS = Utils.retiraPontoVirgula(valor);

        EntradaTransacao transacao = new EntradaTransacao(Operacoes.VENDA, getIdTransacao());
        transacao.informaValorTotal(valorS.trim());
        transacao.informaTipoCartao(Cartoes.CARTAO_DEBITO);
        iniciarTransacao(transacao, h, c);
    }

    /**
     * tipoFinanciamento 1 means à vista, and numeroParcelas is ignored. Codes 2 and 3 are
     * installment plans and also send numeroParcelas: for example, 3 with 4 sends
     * PARCELADO_ESTABELECIMENTO with 4 installments. Any other code shows a Toast and returns
     * before a controller exists, so the Handler is not passed on.
     */
    public void iniciaVendaCredito(String valor, int tipoFinanciamento, int numeroParcelas, Context c, Handler h){
        Log.i(TAG,"iniciaVendaCredito: " + valor + ", " + tipoFinanciamento + ", " + numeroParcelas);
        String valorS = Utils.retiraPontoVirgula(valor);

        EntradaTransacao transacao = new EntradaTransacao(Operacoes.VENDA, getIdTransacao());
        transacao.informaValorTotal(valorS.trim());
        transacao.informaTipoCartao(Cartoes.CARTAO_CREDITO);

        if (tipoFinanciamento == 1) {
            transacao.informaTipoFinanciamento(Financiamentos.A_VISTA);
        } else if(tipoFinanciamento == 2){
            transacao.informaTipoFinanciamento(Financiamentos.PARCELADO_EMISSOR);
            transacao.informaNumeroParcelas(numeroParcelas);
        } else if(tipoFinanciamento == 3){
            transacao.informaTipoFinanciamento(Financiamentos.PARCELADO_ESTABELECIMENTO);
            transacao.informaNumeroParcelas(numeroParcelas);
        } else {
            Log.e(TAG,"iniciaVendaCredito: Tipo financiamento indefinido ou não suportado, refaça a operação");
            Toast.makeText(c,"Tipo financiamento indefinido, refaça a operação",Toast.LENGTH_LONG).show();
            return;
        }
        iniciarTransacao(transacao, h, c);
    }

    /**
     * The original date is parsed with two patterns in turn before the request is built. A value
     * with only day, month and year fails the first pattern and is read by the second as midnight
     * of that day.
     */
    public void iniciaCancelamentoVenda(String valor, String refLocal,String data,  Context c, Handler h) {
        Log.i(TAG,"iniciaCancelamentoVenda: " + valor + ", " + refLocal + ", " + data);
        String valorS = Utils.retiraPontoVirgula(valor);

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        Date date = null;
        try {
            date = sdf.parse(data);
        } catch (ParseException e) {
            // Used only after the full date-time pattern has failed.
            sdf = new SimpleDateFormat("dd/MM/yyyy");
            try {
                date = sdf.parse(data);
            } catch (ParseException e1) {
                // If neither pattern matches, date stays null and the cancellation is still built
                // and started with that null.
                Log.e(TAG,"iniciaCancelamentoVenda: Erro no parser da data");
                Log.e(TAG,"iniciaCancelamentoVenda: " + e1.getMessage());
                e1.printStackTrace();
            }
        }

        EntradaTransacao transacao = new EntradaTransacao(Operacoes.CANCELAMENTO, getIdTransacao());
        transacao.informaValorTotal(valorS.trim());
        transacao.informaDataHoraTransacaoOriginal(date);
        // NoSuchMethodError is caught so that, when the loaded InterfaceAutomacao lacks
        // informaRefLocal, the cancellation still starts without the reference.
        try {
            transacao.informaRefLocal(refLocal);
        }catch(NoSuchMethodError error){
            Log.e(TAG,"iniciaCancelamentoVenda: Erro para informar ref",error);
            Log.i(TAG,"iniciaCancelamentoVenda: Atualize a biblioteca InterfaceAutomacao para v2.0.0.9");
        }

        iniciarTransacao(transacao, h, c);

    }

    /**
     * Sends an ADMINISTRATIVA request that carries only the id.
     */
    public void iniciaOperacaoAdministrativa(Context c, Handler h) {
        Log.i(TAG,"iniciaOperacaoAdministrativa: Entrada da função.");
        iniciarTransacao(new EntradaTransacao(Operacoes.ADMINISTRATIVA,getIdTransacao()), h, c);

    }

    /**
     * Accepts any Operacoes value, not only administrative ones, and sends it with only an id and
     * no amount.
     */
    public void iniciaOperacaoAdministrativa(Operacoes operacoes, Context c, Handler h) {
        Log.i(TAG,"iniciaOperacao: Entrada da função.");
        Log.i(TAG,"Operação informada:" + operacoes);
        iniciarTransacao(new EntradaTransacao(operacoes,getIdTransacao()), h, c);
    }

    /**
     * Loads the image at caminhoImagem and stores it through the Bitmap overload. It returns ERRO
     * when the file does not exist, when decodeFile gives null (turned into an exception here), or
     * on any other exception. In each of those cases the stored bitmap is left unchanged.
     */
    public int configuraCupomPersonalizado(String caminhoImagem){
        Log.i(TAG,"configuraCupomPersonalizado: Entrada da função.");
        Log.i(TAG,"Parâmetros : caminhoImagem(" + caminhoImagem + ")");

        File imagem = new File(caminhoImagem);
        Log.i(TAG,"Parâmetros : GETPATH(" + imagem.getPath() + ")");
        Log.i(TAG,"Parâmetros : EXISTE A IMAGEM ?(" + imagem.exists() + ")");

        if (imagem.exists()) {
            try {

                Bitmap bm = BitmapFactory.decodeFile(imagem.getPath());

                if(bm == null){
                    throw new Exception("OBJETO BITMAP É NULO");
                }

                configuraCupomPersonalizado(bm);
                Log.i(TAG,"Cupom configurado com sucesso");

                return SUCESSO;
            } catch (Exception e) {
                Log.e(TAG,e.getMessage());
                Log.i(TAG,"Não foi possível realizar a configuração do cupom personalizado ");
                return ERRO;
            }

        } else {
            Log.i(TAG,"Não foi possível realizar a configuração do cupom personalizado ");
            return ERRO;
        }
    }

    /**
     * A null bitmap returns ERRO and keeps the previous one, so this overload cannot clear it;
     * setBitmap(null) does.
     */
    public int configuraCupomPersonalizado(Bitmap bitmap){
        Log.i(TAG,"configuraCupomPersonalizado: Entrada da função.");
        if (bitmap != null){
            setBitmap(bitmap);
            Log.i(TAG,"Cupom configurado com sucesso");
            return SUCESSO;
        }else{
            Log.i(TAG,"Não foi possível realizar a configuração do cupom personalizado ");
            return ERRO;
        }
    }




    /*************************************************************************
    *
    * Obs:
    * Os Metodos de inicializacao da transacao abaixo estao depreciados;
    * nao repassam a flag Coletar informacoes cupom fiscal
    *
    **************************************************************************/

    @Deprecated
    public void iniciarPagamentoDebito(String valor,Context c,Handler h){
        // Takes its id from getIdTransacao, like the current methods. Because it starts the
        // controller directly, pdv, print type, bitmap and the controller's id setter are not
        // applied either.
        String valorS = Utils.retiraPontoVirgula(valor);

        EntradaTransacao transacao = new EntradaTransacao(Operacoes.VENDA, getIdTransacao());
        transacao.informaValorTotal(valorS.trim());
        transacao.informaTipoCartao(Cartoes.CARTAO_DEBITO);
        new AltaniaPayController(transacao,personalizacao,h,c).start();
    }

    /**
     * These codes are one lower than in iniciaVendaCredito: 0 is à vista, 1 is issuer installments
     * and 2 is merchant installments. No installment count is sent. The id comes from a local
     * Random and ignores setIdTransacao.
     */
    @Deprecated
    public void inciarPagamentoCredito(String valor,int tipoFinanciamento,Context c,Handler h){
        String valorS = Utils.retiraPontoVirgula(valor);
        Random r = new Random();
        EntradaTransacao transacao = new EntradaTransacao(Operacoes.VENDA,String.valueOf(r.nextInt(999999)));
        transacao.informaValorTotal(valorS.trim());
        transacao.informaTipoCartao(Cartoes.CARTAO_CREDITO);

        if (tipoFinanciamento == 0) {
            transacao.informaTipoFinanciamento(Financiamentos.A_VISTA);
        } else if(tipoFinanciamento == 1){
            transacao.informaTipoFinanciamento(Financiamentos.PARCELADO_EMISSOR);
        } else if(tipoFinanciamento == 2){
            transacao.informaTipoFinanciamento(Financiamentos.PARCELADO_ESTABELECIMENTO);
        } else {
            Toast.makeText(c,"Tipo financiamento indefinido, refaça a operação",Toast.LENGTH_LONG).show();
            return;
        }
        new AltaniaPayController(transacao,personalizacao,h,c).start();

    }

    /**
     * Uses the same codes 1 to 3 as iniciaVendaCredito and sends installments for 2 and 3, but the
     * id is drawn from a local Random.
     */
    @Deprecated
    public void iniciarPagamentoCredito(String valor,int tipoFinanciamento, int numeroParcelas,Context c,Handler h){
        String valorS = Utils.retiraPontoVirgula(valor);
        Random r = new Random();
        EntradaTransacao transacao = new EntradaTransacao(Operacoes.VENDA,String.valueOf(r.nextInt(999999)));
        transacao.informaValorTotal(valorS.trim());
        transacao.informaTipoCartao(Cartoes.CARTAO_CREDITO);

        if (tipoFinanciamento == 1) {
            transacao.informaTipoFinanciamento(Financiamentos.A_VISTA);
        } else if(tipoFinanciamento == 2){
            transacao.informaTipoFinanciamento(Financiamentos.PARCELADO_EMISSOR);
            transacao.informaNumeroParcelas(numeroParcelas);
        } else if(tipoFinanciamento == 3){
            transacao.informaTipoFinanciamento(Financiamentos.PARCELADO_ESTABELECIMENTO);
            transacao.informaNumeroParcelas(numeroParcelas);
        } else {
            Toast.makeText(c,"Tipo financiamento indefinido, refaça a operação",Toast.LENGTH_LONG).show();
            return;
        }
        new AltaniaPayController(transacao,personalizacao,h,c).start();

    }

    /**
     * Cancellation with only the amount and a random id; no original date or reference is sent.
     */
    @Deprecated
    public void iniciarCancelamentoVenda(String valor, Context c, Handler h){
        String valorS = Utils.retiraPontoVirgula(valor);
        Random r = new Random();
        EntradaTransacao transacao = new EntradaTransacao(Operacoes.CANCELAMENTO,String.valueOf(r.nextInt(999999)));
        transacao.informaValorTotal(valorS.trim());
        new AltaniaPayController(transacao,personalizacao,h,c).start();
    }

    @Deprecated
    public void iniciarCancelamentoVenda(String valor, String refLocal,String data,  Context c, Handler h) {
        String valorS = Utils.retiraPontoVirgula(valor);

        // Uses the same two-pattern parse as iniciaCancelamentoVenda. Here the id is random and
        // the reference is set before the date.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        Date date = null;
        try {
            date = sdf.parse(data);
        } catch (ParseException e) {
            sdf = new SimpleDateFormat("dd/MM/yyyy");
            try {
                date = sdf.parse(data);
            } catch (ParseException e1) {
                Log.e(TAG,"iniciaCancelamentoVenda: Erro no parser da data");
                Log.e(TAG,"iniciaCancelamentoVenda: " + e1.getMessage());
                e1.printStackTrace();
            }
        }

        Random r = new Random();
        EntradaTransacao transacao = new EntradaTransacao(Operacoes.CANCELAMENTO,String.valueOf(r.nextInt(999999)));
        transacao.informaValorTotal(valorS.trim());
        try {
            transacao.informaRefLocal(refLocal);
        }catch(NoSuchMethodError error){
            Log.e(TAG,"iniciaCancelamentoVenda: Erro para informar ref",error);
            Log.i(TAG,"iniciaCancelamentoVenda: Atualize a biblioteca InterfaceAutomacao para v2.0.0.9");
        }

        transacao.informaDataHoraTransacaoOriginal(date);
        AltaniaPayController controller = new AltaniaPayController(transacao,personalizacao,h,c);
        controller.start();
    }

    /**
     * The id is random, so any id set on this object is ignored.
     */
    @Deprecated
    public void iniciarOperacaoAdministrativa(Context c, Handler h) {
        Random r = new Random();
        EntradaTransacao transacao = new EntradaTransacao(Operacoes.ADMINISTRATIVA,String.valueOf(r.nextInt(999999)));

        new AltaniaPayController(transacao,personalizacao,h,c).start();

    }



}
