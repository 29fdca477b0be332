/*
 * Tests AltaniaPay, whose operations each report one JSON string through an Android Handler, and
 * the static AltaniaPayIDH calls, which block and return that JSON directly. Results are read from
 * the handler's messages after running the main looper, printed vias from the static
 * ImpressoraPOS.impressos list, and confirmations and automation data from static fields of
 * Transacoes. IDH calls run on a worker thread while the test thread keeps the main looper
 * running.
 */
package com.altania.e1.Pagamento;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.altania.e1.Pagamento.Controller.TipoImpressao;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import br.com.setis.interfaceautomacao.Operacoes;
import br.com.setis.interfaceautomacao.Transacoes;
import pos.impressora.ImpressoraPOS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AltaniaPayTest {

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> mensagens = new CopyOnWriteArrayList<String>();
    /**
     * Every message the controller sends lands here; msg.obj must be the JSON text.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            mensagens.add((String) msg.obj);
        }
    };
    private final AltaniaPay pay = new AltaniaPay();

    @Before
    public void limpaImpressora() {
        // The print log is static, so it is cleared to keep each test's vias apart.
        ImpressoraPOS.impressos.clear();
    }

    // espera a única mensagem do controller, rodando o looper principal
    private JSONObject resultado() throws Exception {
        // Polls up to 2000 times with 5 ms sleeps, about 10 s, idling the main looper so posted
        // messages reach the handler; the assert then demands exactly one.
        for (int i = 0; i < 2000 && mensagens.isEmpty(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, mensagens.size());
        return new JSONObject(mensagens.remove(0));
    }

    private void nenhumaMensagem() throws Exception {
        // Gives a late message 100 ms to arrive before checking that none came.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mensagens.isEmpty());
    }

    private String ultimaVia() {
        // Throws if nothing was printed.
        return ImpressoraPOS.impressos.get(ImpressoraPOS.impressos.size() - 1);
    }

    private String png() throws Exception {
        File png = pasta.newFile("cupom.png");
        // A 40x20 black image, which the printer log later shows as "[imagem 40x20]".
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.getPath();
    }

    // chamada bloqueante da AltaniaPayIDH numa thread de trabalho, com o looper principal rodando
    private static String emOutraThread(Callable<String> chamada) throws Exception {
        FutureTask<String> tarefa = new FutureTask<String>(chamada);
        new Thread(tarefa).start();
        // Up to 1000 rounds of idling plus 5 ms sleeps, then one more second for the result before
        // get times out.
        for (int i = 0; i < 1000 && !tarefa.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return tarefa.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void vendaAprovadaComUmaUnicaMensagem() throws Exception {
        // The amount "12,50" reaches the result as "1250", and the NSU must have been confirmed as
        // "CONF" plus the NSU.
        pay.iniciaVenda("12,50", context, handler);
        JSONObject venda = resultado();
        assertEquals(0, venda.getInt("resultado"));
        assertEquals("1250", venda.getString("valor"));
        assertTrue(Transacoes.confirmacoes.contains("CONF" + venda.getString("nsu")));
        // A single sale must not produce a second message.
        nenhumaMensagem();

        // An empty amount still answers once, with resultado -1.
        pay.iniciaVenda("", context, handler);
        assertEquals(-1, resultado().getInt("resultado"));
    }

    @Test
    public void vendasDebitoECredito() throws Exception {
        pay.iniciaVendaDebito("5,00", context, handler);
        assertEquals(0, resultado().getInt("resultado"));
        assertTrue(ultimaVia().contains("VENDA DEBITO"));

        // Financing codes 1, 2 and 3 print A_VISTA, PARCELADO_EMISSOR and
        // PARCELADO_ESTABELECIMENTO; the newline after A_VISTA shows no installment count is
        // printed for it, while 3 installments print "3X".
        pay.iniciaVendaCredito("5,00", 1, 0, context, handler);
        resultado();
        assertTrue(ultimaVia().contains("VENDA CREDITO A_VISTA\n"));
        pay.iniciaVendaCredito("5,00", 2, 3, context, handler);
        resultado();
        assertTrue(ultimaVia().contains("VENDA CREDITO PARCELADO_EMISSOR 3X"));
        pay.iniciaVendaCredito("5,00", 3, 2, context, handler);
        resultado();
        assertTrue(ultimaVia().contains("VENDA CREDITO PARCELADO_ESTABELECIMENTO 2X"));

        // Code 4 only shows a toast; no result message is sent.
        pay.iniciaVendaCredito("5,00", 4, 2, context, handler);
        assertEquals("Tipo financiamento indefinido, refaça a operação", ShadowToast.getTextOfLatestToast());
        nenhumaMensagem();
    }

    @Test
    public void cancelamentoPelaReferenciaDaVenda() throws Exception {
        pay.iniciaVenda("12,50", context, handler);
        String ref = resultado().getString("nsu");
        // The sale's NSU serves as the reference of the sale to cancel.
        pay.iniciaCancelamentoVenda("12,50", ref, "05/03/2021 14:30:00", context, handler);
        assertEquals(0, resultado().getInt("resultado"));
        assertTrue(ultimaVia().contains("CANCELAMENTO DA VENDA " + ref + " DE 05/03/2021 14:30:00"));

        pay.iniciaVenda("3,00", context, handler);
        ref = resultado().getString("nsu");
        // A date without a time is printed with 00:00:00.
        pay.iniciaCancelamentoVenda("3,00", ref, "05/03/2021", context, handler);
        assertEquals(0, resultado().getInt("resultado"));
        assertTrue(ultimaVia().contains("DE 05/03/2021 00:00:00"));

        // Cancelling the same reference again fails.
        pay.iniciaCancelamentoVenda("3,00", ref, "05/03/2021", context, handler);
        assertEquals(-1, resultado().getInt("resultado"));
    }

    @Test
    public void operacoesAdministrativas() throws Exception {
        pay.iniciaOperacaoAdministrativa(context, handler);
        assertEquals("ADMINISTRATIVA REALIZADA", resultado().getString("mensagem"));
        pay.iniciaOperacaoAdministrativa(Operacoes.REIMPRESSAO, context, handler);
        assertEquals("REIMPRESSAO REALIZADA", resultado().getString("mensagem"));

        // An ordinal one past the last Operacoes value, or -1, returns the string "-1" without
        // blocking.
        assertEquals("-1", AltaniaPayIDH.iniciaOperacaoAdministrativa(Operacoes.values().length));
        assertEquals("-1", AltaniaPayIDH.iniciaOperacaoAdministrativa(-1));
    }

    @Test
    public void viasImpressasConformeOTipoComImagemAcima() throws Exception {
        // A readable PNG is accepted; a missing path returns -1 and, as the next sale shows, the
        // earlier image stays configured.
        assertEquals(0, pay.configuraCupomPersonalizado(png()));
        assertEquals(-1, pay.configuraCupomPersonalizado(new File(pasta.getRoot(), "falta.png").getPath()));

        pay.iniciaVenda("1,00", context, handler);
        resultado();
        // The default type prints the image above each of the two vias, four entries in all.
        assertEquals(4, ImpressoraPOS.impressos.size());
        assertEquals("[imagem 40x20]", ImpressoraPOS.impressos.get(0));
        assertTrue(ImpressoraPOS.impressos.get(1).startsWith("VIA CLIENTE"));
        assertEquals("[imagem 40x20]", ImpressoraPOS.impressos.get(2));
        assertTrue(ImpressoraPOS.impressos.get(3).startsWith("VIA ESTABELECIMENTO"));

        ImpressoraPOS.impressos.clear();
        pay.setTipoImpressao(TipoImpressao.IMPRESSAO_VIA_CLIENTE);
        pay.iniciaVenda("1,00", context, handler);
        resultado();
        // Only the image and the client via.
        assertEquals(2, ImpressoraPOS.impressos.size());
        assertTrue(ImpressoraPOS.impressos.get(1).startsWith("VIA CLIENTE"));

        ImpressoraPOS.impressos.clear();
        pay.setTipoImpressao(TipoImpressao.SEM_IMPRESSAO);
        pay.iniciaVenda("1,00", context, handler);
        resultado();
        assertTrue(ImpressoraPOS.impressos.isEmpty());

        // Index 3, one past the last TipoImpressao, is refused with "-1"; index 1 is stored and
        // read back.
        assertEquals("-1", AltaniaPayIDH.setTipoImpressao(TipoImpressao.values().length));
        assertEquals("0", AltaniaPayIDH.setTipoImpressao(1));
        assertEquals(1, AltaniaPayIDH.getTipoImpressao());
    }

    @Test
    public void camposDoCupomFiscal() throws Exception {
        pay.iniciaVenda("1,00", context, handler);
        // Fiscal coupon data is absent until collection is turned on, and then repeats the
        // result's NSU and authorization code.
        assertFalse(resultado().has("cupomFiscal"));

        pay.setColetarInfoCupomFiscal(true);
        pay.iniciaVendaDebito("1,00", context, handler);
        JSONObject venda = resultado();
        JSONObject cupom = venda.getJSONObject("cupomFiscal");
        assertEquals("MAESTRO", cupom.getString("bandeira"));
        assertEquals("REDE", cupom.getString("adquirente"));
        assertEquals(venda.getString("nsu"), cupom.getString("nsu"));
        assertEquals(venda.getString("codigoAutorizacao"), cupom.getString("codigoAutorizacao"));
    }

    @Test
    public void idPdvEPersonalizacaoChegamAoResultadoEABiblioteca() throws Exception {
        // Transaction id and PDV set beforehand are echoed in the result.
        pay.setIdTransacao("ID42");
        pay.setPdv("CAIXA3");
        pay.iniciaVenda("1,00", context, handler);
        JSONObject venda = resultado();
        assertEquals("ID42", venda.getString("idTransacao"));
        assertEquals("CAIXA3", venda.getString("pdv"));

        // Ten strings: the test checks that the third lands as corFonte and the tenth as
        // corSeparadorMenu in the data last passed to Transacoes.
        AltaniaPayIDH.setPersonalizacao("x", "y", "#111111", "#222222", "#333333", "#444444", "#555555", "#666666", "#777777", "#888888");
        // Every test that calls a blocking IDH method first sets an activity.
        AltaniaPayIDH.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        emOutraThread(new Callable<String>() {
            @Override
            public String call() {
                return AltaniaPayIDH.iniciaVenda("1,00");
            }
        });
        assertEquals("#111111", Transacoes.ultimosDadosAutomacao.obtemPersonalizacao().obtemCores().get("corFonte"));
        assertEquals("#888888", Transacoes.ultimosDadosAutomacao.obtemPersonalizacao().obtemCores().get("corSeparadorMenu"));
    }

    @Test
    public void chamadasBloqueantesDaIdhRetornamOResultado() throws Exception {
        AltaniaPayIDH.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // Print type is static in AltaniaPayIDH and another test sets it to 1, so it is reset to
        // the standard type here.
        AltaniaPayIDH.setTipoImpressao(0);
        JSONObject venda = new JSONObject(emOutraThread(new Callable<String>() {
            @Override
            public String call() {
                return AltaniaPayIDH.iniciaVenda("12,50");
            }
        }));
        assertEquals("1250", venda.getString("valor"));
        final String ref = venda.getString("nsu");

        // The five calls run one after another, each on its own worker thread, and each must
        // return resultado 0; the fourth cancels the sale made above by its NSU.
        List<String> retornos = Arrays.asList(
                emOutraThread(new Callable<String>() {
                    @Override
                    public String call() {
                        return AltaniaPayIDH.iniciaVendaDebito("2,00");
                    }
                }),
                emOutraThread(new Callable<String>() {
                    @Override
                    public String call() {
                        return AltaniaPayIDH.iniciaVendaCredito("3,00", 2, 3);
                    }
                }),
                emOutraThread(new Callable<String>() {
                    @Override
                    public String call() {
                        return AltaniaPayIDH.iniciaCancelamentoVenda("12,50", ref, "05/03/2021 14:30:00");
                    }
                }),
                emOutraThread(new Callable<String>() {
                    @Override
                    public String call() {
                        return AltaniaPayIDH.iniciaOperacaoAdministrativa();
                    }
                }),
                emOutraThread(new Callable<String>() {
                    @Override
                    public String call() {
                        return AltaniaPayIDH.iniciaOperacaoAdministrativa(Operacoes.VERSAO.ordinal());
                    }
                }));
        for (String retorno : retornos)
            assertEquals(retorno, 0, new JSONObject(retorno).getInt("resultado"));
        // The last call asks for the VERSAO operation by ordinal.
        assertEquals("VERSAO REALIZADA", new JSONObject(retornos.get(4)).getString("mensagem"));

        // An invalid financing code returns "-1" at once, so it needs no worker thread.
        assertEquals("-1", AltaniaPayIDH.iniciaVendaCredito("3,00", 4, 1));
    }

    @Test
    public void metodosDepreciadosAindaIniciamTransacoes() throws Exception {
        pay.iniciarPagamentoDebito("1,00", context, handler);
        assertEquals(0, resultado().getInt("resultado"));
        // The one-int credit method with 1 prints PARCELADO_EMISSOR with no installment count,
        // unlike code 1 in iniciaVendaCredito.
        pay.inciarPagamentoCredito("1,00", 1, context, handler);
        assertTrue(resultado().getString("mensagem").contains("APROVADA"));
        assertTrue(ultimaVia().contains("VENDA CREDITO PARCELADO_EMISSOR\n"));
        pay.iniciarPagamentoCredito("1,00", 3, 4, context, handler);
        String ref = resultado().getString("nsu");
        pay.iniciarCancelamentoVenda("1,00", ref, "05/03/2021", context, handler);
        assertEquals(0, resultado().getInt("resultado"));
        // Without a reference the cancellation answers -1.
        pay.iniciarCancelamentoVenda("1,00", context, handler);
        assertEquals(-1, resultado().getInt("resultado"));
        pay.iniciarOperacaoAdministrativa(context, handler);
        assertEquals(0, resultado().getInt("resultado"));

        // With 3 it sends no message at all.
        pay.inciarPagamentoCredito("1,00", 3, context, handler);
        nenhumaMensagem();
    }
}
