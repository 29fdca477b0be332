/*
 * Runs the library end to end under Robolectric against simulated hardware, printing each call and
 * its result. A simulated network terminal is started, and Bridge is pointed at its two ports for
 * a sale and a status query. The display section draws a shopping list and then a payment layout,
 * dumping the simulated screen after each. The two payment calls report back differently: one
 * through a Handler on the main looper, which writes the mensagem field, and the other as a
 * FutureTask value, so the main looper is pumped until either arrives. Finally every printout
 * recorded by the simulated printer is listed.
 */
package com.altania.e1;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.altania.e1.DisplayPIX4.DisplayPIX4;
import com.altania.e1.Pagamento.AltaniaPay;
import com.altania.e1.Pagamento.AltaniaPayIDH;
import com.altania.e1.Pagamento.Brigde.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.FutureTask;

import pos.impressora.ImpressoraPOS;
import simulador.DisplaySimulado;
import simulador.TerminalSimulado;
import tw.com.prolific.driver.pl2303g.PL2303GDriver;

import static org.robolectric.Shadows.shadowOf;

/**
 * Exemplo de uso da biblioteca, como um aplicativo a usaria, contra os simuladores de stubs/:
 * mvn -q -P exemplo test
 */
@RunWith(RobolectricTestRunner.class)
public class Exemplo {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Result text delivered by the Handler; null means the running payment has not answered yet,
     * which is what aguardaLooper waits on.
     */
    private String mensagem;

    private static void mostra(String chamada, Object resultado) {
        System.out.println(chamada + " -> " + resultado);
    }

    private static void mostraTela(DisplaySimulado tela) {
        // Copying into a TreeMap orders the entries by text id, so the dump is stable whatever
        // order the simulator stored them in.
        for (Map.Entry<Integer, DisplaySimulado.Texto> texto : new TreeMap<Integer, DisplaySimulado.Texto>(tela.textos).entrySet())
            System.out.println(String.format("    tela id %2d (linha %3d, coluna %3d): %s", texto.getKey(), texto.getValue().y, texto.getValue().x, texto.getValue().texto));
    }

    // roda o looper principal até o Handler receber a mensagem da transação
    private void aguardaLooper(FutureTask<?> tarefa) throws Exception {
        // With a null task only a delivered message ends the wait; with a task, its completion
        // also ends it.
        while (mensagem == null && (tarefa == null || !tarefa.isDone())) {
            // Runs the tasks queued on the main looper, which is where handleMessage executes, so
            // the message is never seen without this call; the short sleep lets worker threads
            // progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void executa() throws Exception {
        System.out.println("== Bridge: terminal de pagamento em rede (simulado em 127.0.0.1) ==");
        TerminalSimulado terminal = new TerminalSimulado(0, 0);
        mostra("Bridge.SetServer", Bridge.SetServer("127.0.0.1", terminal.getPortaTransacao(), terminal.getPortaStatus()));
        mostra("Bridge.IniciaVenda(1, \"PDV1\", \"1050\")", Bridge.IniciaVenda(1, "PDV1", "1050"));
        mostra("Bridge.ConsultarStatus", Bridge.ConsultarStatus());
        // Closed here, after the status query, since the rest of the run does not use the network
        // terminal.
        terminal.close();

        System.out.println("== DisplayPIX4: display pelo adaptador USB (simulado) ==");
        DisplayPIX4 display = new DisplayPIX4(context);
        mostra("AbreConexaoDisplay", display.AbreConexaoDisplay());
        mostra("InicializaDisplay", display.InicializaDisplay());
        display.ApresentaListaCompras("Cafe", "4.50");
        display.ApresentaListaCompras("Pao de queijo", "6.00");
        mostra("ObtemVersaoFirmware", display.ObtemVersaoFirmware());
        System.out.println("  lista de compras:");
        // The simulated driver keeps the screen in a static field, so the dump shows whatever the
        // display calls above wrote into it.
        mostraTela(PL2303GDriver.display);
        mostra("InicializaDisplay", display.InicializaDisplay());
        display.InicializaLayoutPagamento("10.50", "0.00", "10.50");
        mostra("AdicionaFormaPagamento(2, \"10.50\")", display.AdicionaFormaPagamento(2, "10.50"));
        mostra("ObtemVersaoFirmware", display.ObtemVersaoFirmware());
        System.out.println("  layout de pagamento:");
        mostraTela(PL2303GDriver.display);
        mostra("DesconectarDisplay", display.DesconectarDisplay());

        System.out.println("== AltaniaPay: pagamento pelo aplicativo de pagamento (simulado) ==");
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                mensagem = (String) msg.obj;
            }
        };
        new AltaniaPay().iniciaVenda("10,50", context, handler);
        aguardaLooper(null);
        mostra("AltaniaPay.iniciaVenda(\"10,50\")", mensagem);

        // The debit sale needs an Activity, which Robolectric builds and moves through its
        // lifecycle.
        AltaniaPayIDH.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // Runs on its own thread because the call returns its result directly, while this thread
        // must keep idling the main looper for it.
        FutureTask<String> venda = new FutureTask<String>(() -> AltaniaPayIDH.iniciaVendaDebito("5,00"));
        new Thread(venda).start();
        // Clears the first sale's result; if it were left set, aguardaLooper would return at once.
        mensagem = null;
        aguardaLooper(venda);
        mostra("AltaniaPayIDH.iniciaVendaDebito(\"5,00\")", venda.get());

        System.out.println("  impressora:");
        // Each recorded print is indented, including the lines inside multi-line receipts.
        for (String impresso : ImpressoraPOS.impressos)
            System.out.println("    " + impresso.replace("\n", "\n    "));
    }
}
