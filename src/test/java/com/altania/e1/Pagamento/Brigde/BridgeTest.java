package com.altania.e1.Pagamento.Brigde;

import android.os.Environment;

import com.altania.e1.Impressora.Utilidades.StringRef;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import simulador.TerminalSimulado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private TerminalSimulado terminal;

    @Before
    public void iniciaTerminal() throws Exception {
        terminal = new TerminalSimulado(0, 0);
        assertEquals(0, codigo(Bridge.SetServer("127.0.0.1", terminal.getPortaTransacao(), terminal.getPortaStatus())));
    }

    @After
    public void encerraTerminal() throws Exception {
        Bridge.SetSenha("", false);
        terminal.close();
    }

    private static JSONObject json(String retorno) throws Exception {
        return new JSONObject(retorno);
    }

    private static int codigo(String retorno) throws Exception {
        return json(retorno).getInt("e1_bridge_code");
    }

    @Test
    public void servidorGravadoERelidoPorNovaInstancia() throws Exception {
        String esperado = "127.0.0.1|" + terminal.getPortaTransacao() + "|" + terminal.getPortaStatus();
        assertEquals(esperado, json(Bridge.GetServer()).getString("e1_bridge_msg"));
        assertEquals(esperado, json(new ImplementacaoBridge().GetServer()).getString("e1_bridge_msg"));

        assertEquals(-1201, codigo(Bridge.SetServer("300.0.0.1", 4000, 4001)));
        assertEquals(-1204, codigo(Bridge.SetServer("127.0.0.1", 4000, 4000)));
        assertEquals(esperado, json(Bridge.GetServer()).getString("e1_bridge_msg"));
    }

    @Test
    public void timeoutEmSegundosEntreUmEDezMinutos() throws Exception {
        assertEquals(0, codigo(Bridge.SetTimeout(90)));
        assertEquals("90", json(Bridge.GetTimeout()).getString("e1_bridge_msg"));
        assertEquals(-1205, codigo(Bridge.SetTimeout(30)));
        assertEquals("90", json(new ImplementacaoBridge().GetTimeout()).getString("e1_bridge_msg"));
    }

    @Test
    public void senhaLocalPrecisaCoincidirComADoTerminal() throws Exception {
        assertEquals(0, codigo(Bridge.SetSenhaServer("segredo", true)));
        assertEquals(-2, codigo(Bridge.IniciaVenda(1, "PDV1", "1000")));

        assertEquals(0, codigo(Bridge.SetSenha("segredo", true)));
        assertEquals(-1209, codigo(Bridge.SetSenha("segredo", true)));
        assertEquals(0, codigo(Bridge.IniciaVenda(2, "PDV1", "1000")));

        assertEquals(0, codigo(Bridge.SetSenha("outra", true)));
        assertEquals(-2, codigo(Bridge.IniciaVenda(3, "PDV1", "1000")));
    }

    @Test
    public void statusLivreOcupadoEBloqueado() throws Exception {
        JSONObject livre = json(Bridge.ConsultarStatus());
        assertEquals(0, livre.getInt("e1_bridge_code"));
        assertEquals("Terminal livre|Tela desbloqueada", livre.getString("e1_bridge_msg"));

        terminal.atrasoMs = 1500;
        final String[] venda = new String[1];
        Thread transacao = new Thread(new Runnable() {
            @Override
            public void run() {
                venda[0] = Bridge.IniciaVenda(5, "PDV1", "700");
            }
        });
        transacao.start();
        // a transação consulta o status antes de conectar; as duas consultas não podem se cruzar
        Thread.sleep(300);
        boolean viuOcupado = false;
        for (int i = 0; i < 100 && !viuOcupado; i++) {
            viuOcupado = codigo(Bridge.ConsultarStatus()) == 1;
            Thread.sleep(20);
        }
        transacao.join();
        assertTrue(viuOcupado);
        assertEquals(0, codigo(venda[0]));

        terminal.atrasoMs = 0;
        terminal.telaBloqueada = true;
        assertEquals("Terminal livre|Tela bloqueada", json(Bridge.ConsultarStatus()).getString("e1_bridge_msg"));
        assertEquals(-1247, codigo(Bridge.IniciaVenda(6, "PDV1", "700")));
    }

    @Test
    public void vendasAVistaDebitoECredito() throws Exception {
        JSONObject venda = json(Bridge.IniciaVenda(10, "PDV1", "1050"));
        assertEquals(0, venda.getInt("e1_bridge_code"));
        assertEquals(1050, venda.getLong("valorTotal"));
        assertEquals(6, venda.getString("nsu").length());
        assertTrue(venda.has("codigoAutorizacao"));

        assertEquals(2, json(Bridge.IniciaVendaDebito(11, "PDV1", "200")).getInt("tipoCartao"));

        JSONObject aVista = json(Bridge.IniciaVendaCredito(12, "PDV1", "300", 1, 1));
        assertEquals(1, aVista.getInt("tipoFinanciamento"));
        assertTrue(!aVista.has("numParcelas"));
        JSONObject parcelado = json(Bridge.IniciaVendaCredito(13, "PDV1", "300", 2, 3));
        assertEquals(3, parcelado.getInt("numParcelas"));

        assertEquals(-1212, codigo(Bridge.IniciaVenda(14, "PDV1", "10.50")));
        assertEquals(-1216, codigo(Bridge.IniciaVendaCredito(15, "PDV1", "300", 2, 1)));
    }

    @Test
    public void cancelamentoPeloNsuEDataDaVenda() throws Exception {
        JSONObject venda = json(Bridge.IniciaVenda(20, "PDV1", "990"));
        JSONObject cancelamento = json(Bridge.IniciaCancelamentoVenda(21, "PDV1", "990", venda.getString("dataHora"), venda.getString("nsu")));
        assertEquals(0, cancelamento.getInt("e1_bridge_code"));
        assertEquals("CANCELADA", cancelamento.getString("situacao"));

        assertEquals(-3, codigo(Bridge.IniciaCancelamentoVenda(22, "PDV1", "990", venda.getString("dataHora"), venda.getString("nsu"))));
        assertEquals(-1220, codigo(Bridge.IniciaCancelamentoVenda(23, "PDV1", "990", "2021-03-05", venda.getString("nsu"))));
    }

    @Test
    public void operacoesAdministrativas() throws Exception {
        int[] terminalOperacao = {2, 15, 23, 24, 19, 16};
        for (int operacao = 0; operacao <= 5; operacao++) {
            JSONObject retorno = json(Bridge.IniciaOperacaoAdministrativa(30 + operacao, "PDV1", operacao));
            assertEquals(0, retorno.getInt("e1_bridge_code"));
            assertEquals(terminalOperacao[operacao], retorno.getInt("operacao"));
        }
        assertEquals(-1221, codigo(Bridge.IniciaOperacaoAdministrativa(40, "PDV1", 9)));
    }

    @Test
    public void ultimaTransacaoDoPdv() throws Exception {
        String nsu = json(Bridge.IniciaVenda(50, "CAIXA7", "1234")).getString("nsu");
        Bridge.IniciaVenda(51, "CAIXA8", "555");

        JSONObject ultima = json(Bridge.ConsultarUltimaTransacao("CAIXA7"));
        assertEquals(0, ultima.getInt("e1_bridge_code"));
        assertEquals(nsu, json(ultima.getString("e1_bridge_msg")).getString("nsu"));
    }

    @Test
    public void impressaoDosCuponsFiscais() throws Exception {
        assertEquals(0, codigo(Bridge.ImprimirCupomSat("<CFe><infCFe versao=\"0.08\"/></CFe>")));
        assertTrue(terminal.valores.get(101).contains("infCFe"));

        char[] assinatura = new char[344];
        Arrays.fill(assinatura, 'A');
        assertEquals(0, codigo(Bridge.ImprimirCupomSatCancelamento("<CFeCanc><infCFe/></CFeCanc>", new String(assinatura))));
        assertEquals(-1252, codigo(Bridge.ImprimirCupomSatCancelamento("<CFeCanc/>", "curta")));

        assertEquals(0, codigo(Bridge.ImprimirCupomNfce("<nfeProc><NFe/></nfeProc>", 1, "CSC0001")));
        assertTrue(terminal.valores.get(103).contains("nfeProc"));
        assertEquals(-1230, codigo(Bridge.ImprimirCupomSat("")));
    }

    @Test
    public void formasRefEArq() throws Exception {
        StringRef ref = new StringRef();
        assertEquals(0, Bridge.IniciaVendaRef(60, "PDV1", "100", ref));
        assertTrue(json(ref.getValor()).has("nsu"));
        assertEquals(-1212, Bridge.IniciaVendaRef(61, "PDV1", "1,00", ref));
        assertEquals(-1224, Bridge.GetServerRef(null));

        assertEquals(0, Bridge.GetTimeoutArq("timeout.json"));
        String arquivo = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "timeout.json").toPath()), StandardCharsets.UTF_8);
        assertEquals(0, codigo(arquivo));
        assertEquals(-1222, Bridge.GetTimeoutArq("pasta/inexistente/timeout.json"));
    }

    @Test
    public void operacoesEspeciaisDoVisorEPersonalizacao() throws Exception {
        assertEquals(0, codigo(Bridge.RealizarOperacaoEspecial(105, "1")));
        assertEquals(0, codigo(Bridge.RealizarOperacaoEspecial(106, "<h1>Bem-vindo</h1>")));
        assertEquals(0, codigo(Bridge.RealizarOperacaoEspecial(110, "#FF0000")));
        assertEquals("1", terminal.valores.get(105));
        assertEquals("<h1>Bem-vindo</h1>", terminal.valores.get(106));
        assertEquals("#FF0000", terminal.valores.get(110));
    }

    @Test
    public void semTerminalConfiguradoOuSemServico() throws Exception {
        new File(Environment.getExternalStorageDirectory(), "E1_Bridge_Config.json").delete();
        assertEquals(-1206, codigo(new ImplementacaoBridge().IniciaVenda(70, "PDV1", "100")));

        ServerSocket transacao = new ServerSocket(0), status = new ServerSocket(0);
        transacao.close();
        status.close();
        Bridge.SetServer("127.0.0.1", transacao.getLocalPort(), status.getLocalPort());
        assertEquals(-1232, codigo(Bridge.ConsultarStatus()));
        assertEquals(-1232, codigo(Bridge.IniciaVenda(71, "PDV1", "100")));
    }

    @Test
    public void tcpSocketLeMensagemEntreStxEEtx() throws Exception {
        try (ServerSocket par = new ServerSocket(0)) {
            TcpSocket socket = new TcpSocket();
            assertTrue(socket.connect("127.0.0.1", par.getLocalPort()));
            try (Socket conexao = par.accept()) {
                assertEquals(3, socket.write(new byte[]{0x02, 'x', 0x03}));
                byte[] recebido = new byte[3];
                assertEquals(3, conexao.getInputStream().read(recebido));

                OutputStream saida = conexao.getOutputStream();
                saida.write("lixo\u0002{\"code\":0}\u0003".getBytes(StandardCharsets.UTF_8));
                assertEquals("{\"code\":0}", new String(socket.readAll(false, -1), StandardCharsets.UTF_8));

                long inicio = System.currentTimeMillis();
                assertNull(socket.readAll(true, 200));
                assertTrue(System.currentTimeMillis() - inicio < 2000);
            }
            socket.close();
            assertTrue(!socket.isConnected());
        }
    }
}
