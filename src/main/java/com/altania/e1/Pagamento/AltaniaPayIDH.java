/*
 * Exposes AltaniaPay through static methods that return plain strings or ints, so the caller gets
 * a transaction's outcome as the return value instead of a Handler message. Each transaction call
 * clears bRespostaOk, starts the operation with myContext and myHandler, then spins in
 * aguardarRetorno. The spin ends when handleMessage, on the main looper, copies msg.obj into
 * Resposta and sets the flag. Plain setters return "0". Index-based calls return "-1" for an
 * out-of-range position before anything starts.
 */
package com.altania.e1.Pagamento;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import br.com.setis.interfaceautomacao.Operacoes;
import br.com.setis.interfaceautomacao.Personalizacao;

import com.altania.e1.Pagamento.Controller.TipoImpressao;

/**
 * Static, blocking front end over a single shared AltaniaPay. Each inicia* call starts a transaction
 * and then waits until the handler has stored the response text in Resposta. setActivity must be
 * called first, because myContext is used for the controller and for Toasts.
 */
public class AltaniaPayIDH {

    /**
     * Shared by every static method here, so a setting made through any wrapper applies to all
     * later transactions.
     */
    public static final AltaniaPay elginpay = new AltaniaPay();
    private static final String SUCESS = "0";
    private static final String ERROR = "-1";
    private static final String TAG = "AltaniaPayIDH";
    private static volatile boolean bRespostaOk = false;
    private static Context myContext;
    /**
     * Holds the last msg.obj cast to String. A message whose obj is not a String makes
     * handleMessage throw ClassCastException.
     */
    private static String Resposta = "";
    /**
     * Bound to the main looper, so handleMessage runs on the main thread whatever thread sent the
     * message.
     */
    private static Handler myHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            Resposta = (String) msg.obj;
            bRespostaOk = true;
        }
    };

    /**
     * The activity becomes the Context for every later transaction and Toast; calls made before
     * this pass a null Context.
     */
    public static void setActivity(Activity activity) {

        myContext = activity;
    }

    // espera ativa até o handler receber a resposta da transação
    private static boolean aguardarRetorno() {
        // The flag is volatile so this loop sees the write made on the main thread. handleMessage
        // runs on that thread, so the loop can end only when the caller runs on another thread.
        // Clearing the flag afterwards prepares it for the next call.
        while (!bRespostaOk){
        }
        bRespostaOk = false;
        return true;
    }

    /**
     * With no id set, the random number returned here is not the one a later sale uses, because
     * each call draws a new one.
     */
    public static String getIdTransacao(){
        Utils.logarEntrada(TAG,"getIdTransacao");
        String r = elginpay.getIdTransacao();
        logarRetorno("getIdTransacao",r);
        return r;
    }


    public static String setIdTransacao(String idTransacao) {
        Utils.logarEntrada(TAG,"setIdTransacao");
        elginpay.setIdTransacao(idTransacao);
        logarRetorno("setIdTransacao",SUCESS);
        return SUCESS;
    }


    public static String getPdv(){
        Utils.logarEntrada(TAG,"getPdv");
        String r = elginpay.getPdv();
        logarRetorno("getPdv",r);
        return r;
    }

    public static String setPdv(String pdv) {
        Utils.logarEntrada(TAG,"setPdv");
        elginpay.setPdv(pdv);
        logarRetorno("setPdv",SUCESS);
        return SUCESS;
    }

    public static String setColetarInfoCupomFiscal(boolean b) {
        Utils.logarEntrada(TAG,"setColetarInfoCupomFiscal");
        elginpay.setColetarInfoCupomFiscal(b);
        logarRetorno("setColetarInfoCupomFiscal",SUCESS);
        return SUCESS;
    }


    public static boolean isColetarInfoCupomFiscal() {
        Utils.logarEntrada(TAG,"isColetarInfoCupomFiscal");
        boolean r = elginpay.isColetarInfoCupomFiscal();
        logarRetorno("isColetarInfoCupomFiscal",String.valueOf(r));
        return r;
    }

    /**
     * Returns 0 or -1 as an int, unlike the String codes of the other setters.
     */
    public static int configuraCupomPersonalizado(String caminhoImagem){
        Utils.logarEntrada(TAG,"configuraCupomPersonalizado");
        int i = elginpay.configuraCupomPersonalizado(caminhoImagem);
        logarRetorno("configuraCupomPersonalizado",String.valueOf(i));
        return i;
    }

    public static String iniciaVenda(String valor){
        Utils.logarEntrada(TAG,"iniciaVenda");

        // Clearing the flag before starting drops a completion left over from an earlier call, so
        // the wait below is for this transaction.
        bRespostaOk = false;
        elginpay.iniciaVenda(valor,myContext,myHandler);

        String r;
        if(aguardarRetorno()){
            r = Resposta;
        }else{
            r = ERROR;
        }
        logarRetorno("iniciaVenda",r);
        return r;
    }

    public static String iniciaVendaDebito(String valor){
        Utils.logarEntrada(TAG,"iniciaVendaDebito");
        bRespostaOk = false;
        elginpay.iniciaVendaDebito(valor,myContext,myHandler);

        String r;
        if(aguardarRetorno()){
            r = Resposta;
        }else{
            r = ERROR;
        }
        logarRetorno("iniciaVendaDebito",r);
        return r;
    }

    public static String iniciaVendaCredito(String valor, int tipoFinanciamento, int numeroParcelas){
        Utils.logarEntrada(TAG,"iniciaVendaCredito");
        // With an invalid tipoFinanciamento AltaniaPay starts no transaction, so no message would
        // ever end the wait below.
        if (tipoFinanciamento < 1 || tipoFinanciamento > 3) {
            logarRetorno("iniciaVendaCredito", ERROR);
            return ERROR;
        }
        bRespostaOk = false;
        elginpay.iniciaVendaCredito(valor,tipoFinanciamento,numeroParcelas,myContext,myHandler);

        String r;
        if(aguardarRetorno()){
            r = Resposta;
        }else{
            r = ERROR;
        }
        logarRetorno("iniciaVendaCredito",r);
        return r;
    }

    /**
     * dataHora must match dd/MM/yyyy HH:mm:ss or dd/MM/yyyy; otherwise the cancellation still
     * starts with no original date.
     */
    public static String iniciaCancelamentoVenda(String valor,String ref, String dataHora){
        Utils.logarEntrada(TAG,"iniciaCancelamentoVenda");

        bRespostaOk = false;
        elginpay.iniciaCancelamentoVenda(valor,ref,dataHora,myContext,myHandler);
        String r;
        if(aguardarRetorno()){
            r = Resposta;
        }else{
            r = ERROR;
        }
        logarRetorno("iniciaCancelamentoVenda",r);
        return r;
    }

    public static String iniciaOperacaoAdministrativa(){
        Utils.logarEntrada(TAG,"iniciaOperacaoAdministrativa");

        bRespostaOk = false;
        elginpay.iniciaOperacaoAdministrativa(myContext,myHandler);
        String r;
        if(aguardarRetorno()){
            r = Resposta;
        }else{
            r = ERROR;
        }
        logarRetorno("iniciaOperacaoAdministrativa",r);
        return r;
    }

    /**
     * Returns the enum position of the current print type, the same index that setTipoImpressao
     * range-checks.
     */
    public static int getTipoImpressao(){
        Utils.logarEntrada(TAG,"getTipoImpressao");
        int i = elginpay.getTipoImpressao().ordinal();
        logarRetorno("getTipoImpressao",String.valueOf(i));
        return i;
    }

    public static String setTipoImpressao(int pos){
        Utils.logarEntrada(TAG,"setTipoImpressao");
        // Valid positions run from 0 to values().length - 1. With three constants, pos 3 returns
        // "-1" and leaves the print type unchanged.
        int i = TipoImpressao.values().length - 1;
        if(pos < 0 || pos > i){
            logarRetorno("setTipoImpressao",ERROR);
            return ERROR;
        }
        TipoImpressao tipo = TipoImpressao.obtemTipoImpressao(pos);
        elginpay.setTipoImpressao(tipo);
        logarRetorno("setTipoImpressao",SUCESS);
        return SUCESS;
    }

    public static String iniciaOperacaoAdministrativa(int pos){
        Utils.logarEntrada(TAG,"iniciaOperacaoAdministrativa");

        // pos is checked against the number of Operacoes constants, then mapped through
        // Operacoes.obtemOperacao. Any operation in range is started, not only administrative
        // ones.
        int i = Operacoes.values().length - 1;
        String r;
        if(pos < 0 || pos > i){
            logarRetorno("iniciaOperacaoAdministrativa",ERROR);
            return ERROR;
        }
        bRespostaOk = false;
        Operacoes operacoes = Operacoes.obtemOperacao(pos);
        elginpay.iniciaOperacaoAdministrativa(operacoes,myContext,myHandler);

        if(aguardarRetorno()){
            r = Resposta;
        }else{
            r = ERROR;
        }
        logarRetorno("iniciaOperacaoAdministrativa",r);
        return r;

    }

    // os dois primeiros parâmetros não são utilizados
    public static String setPersonalizacao(String naoUtilizado1, String naoUtilizado2, String corFonte, String corFonteTeclado,String corFundoToolbar,String corFundoTela
            ,String corTeclaLiberadaTeclado,String corFundoTeclado,String corTextoCaixaEdicao,String corSeparadorMenu){
        Utils.logarEntrada(TAG,"setPersonalizacao");
        // The eight colors are passed to the builder as given. The built Personalizacao replaces
        // the previous one for every later controller.
        Personalizacao.Builder builder = new Personalizacao.Builder();
        builder.informaCorFonte(corFonte);
        builder.informaCorFonteTeclado(corFonteTeclado);
        builder.informaCorFundoToolbar(corFundoToolbar);
        builder.informaCorFundoTela(corFundoTela);
        builder.informaCorTeclaLiberadaTeclado(corTeclaLiberadaTeclado);
        builder.informaCorFundoTeclado(corFundoTeclado);
        builder.informaCorTextoCaixaEdicao(corTextoCaixaEdicao);
        builder.informaCorSeparadorMenu(corSeparadorMenu);
        Personalizacao p = builder.build();
        elginpay.setPersonalizacao(p);


        logarRetorno("setPersonalizacao",SUCESS);
        return SUCESS;
    }

    private static void logarRetorno(String metodo,String retorno){
        Log.i(TAG, "Retorno - " + metodo + " : " + retorno);
    }
}
