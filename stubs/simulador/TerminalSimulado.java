/*
 * Stand-in (stubs/) for the networked payment terminal behind the Bridge, not its software: a TCP
 * server on 127.0.0.1 with a status port and a transaction port, speaking STX json ETX. It approves
 * sales, cancels them by NSU, answers the administrative and special operations and keeps the
 * terminal's password.
 * Run by hand: java simulador.TerminalSimulado [portaStatus portaTransacao]
 */
package simulador;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TerminalSimulado {

    private interface Tratador {
        void trata(Socket conexao) throws Exception;
    }

    private final ServerSocket status, transacao;
    private volatile boolean ocupado;
    public volatile boolean telaBloqueada;
    // espera antes da resposta final, para simular uma transação em andamento
    public volatile int atrasoMs;
    private volatile String senha = "";
    private volatile boolean senhaHabilitada;
    private int ultimoNsu;
    private final Map<String, JSONObject> vendas = new ConcurrentHashMap<String, JSONObject>();
    private final Map<String, JSONObject> ultimaPorPdv = new ConcurrentHashMap<String, JSONObject>();
    // cupons impressos (101 a 103: o xml) e valores das operações 105 a 122
    public final Map<Integer, String> valores = new ConcurrentHashMap<Integer, String>();

    public TerminalSimulado(int portaStatus, int portaTransacao) throws IOException {
        // Both servers bind only to the loopback address, so only programs on the same machine can
        // reach them, unlike a terminal reached over the network.
        status = new ServerSocket(portaStatus, 50, InetAddress.getLoopbackAddress());
        transacao = new ServerSocket(portaTransacao, 50, InetAddress.getLoopbackAddress());
        atende(status, new Tratador() {
            @Override
            public void trata(Socket conexao) throws Exception {
                int bits = (ocupado ? 1 : 0) | (telaBloqueada ? 2 : 0);
                envia(conexao, resposta(bits, ocupado ? "Ocupado" : "Livre", false));
            }
        });
        atende(transacao, new Tratador() {
            @Override
            public void trata(Socket conexao) throws Exception {
                transaciona(conexao);
            }
        });
    }

    public int getPortaStatus() {
        return status.getLocalPort();
    }

    public int getPortaTransacao() {
        return transacao.getLocalPort();
    }

    public void close() throws IOException {
        status.close();
        transacao.close();
    }

    public static void main(String[] args) throws Exception {
        TerminalSimulado terminal = args.length == 2
                ? new TerminalSimulado(Integer.parseInt(args[0]), Integer.parseInt(args[1]))
                : new TerminalSimulado(3001, 3000);
        System.out.println("Terminal simulado em 127.0.0.1: status " + terminal.getPortaStatus()
                + ", transacao " + terminal.getPortaTransacao());
        Thread.currentThread().join();
    }

    private static void atende(final ServerSocket servidor, final Tratador tratador) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!servidor.isClosed()) {
                    try (Socket conexao = servidor.accept()) {
                        tratador.trata(conexao);
                    } catch (Exception e) {
                        // conexão encerrada ou servidor fechado
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void transaciona(Socket conexao) throws Exception {
        String resultado;
        try {
            JSONObject requisicao = new JSONObject(new String(leMensagem(conexao.getInputStream()), StandardCharsets.UTF_8));
            if (senhaHabilitada && !senha.equals(requisicao.optString("password"))) {
                envia(conexao, resposta(-2, "Senha do terminal incorreta", false));
                return;
            }
            resultado = processa(requisicao.getInt("operation"), requisicao.getJSONObject("params"));
        } catch (Exception e) {
            envia(conexao, resposta(-1, "Requisicao invalida: " + e.getMessage(), false));
            return;
        }

        envia(conexao, resposta(0, "Requisicao recebida", false));
        ocupado = true;
        try {
            Thread.sleep(atrasoMs);
        } finally {
            ocupado = false;
        }
        envia(conexao, resultado);
    }

    // a resposta final; lança exceção quando a requisição está malformada
    private synchronized String processa(int operacao, JSONObject params) throws Exception {
        switch (operacao) {
            case 1:
                // Any sale with a valorTotal of 1 or more is approved at once, with no card
                // involved. The NSU counts up from 000001 each time the program starts, and the
                // authorization code is a hash of the request, whereas a real terminal gets its
                // authorization from card processing.
                if (params.getLong("valorTotal") < 1)
                    throw new IllegalArgumentException("valorTotal");
                JSONObject venda = new JSONObject(params.toString());
                venda.put("nsu", String.format("%06d", ++ultimoNsu));
                venda.put("codigoAutorizacao", String.format("%06d", Math.abs((params.toString() + ultimoNsu).hashCode()) % 1000000));
                venda.put("dataHora", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
                vendas.put(venda.getString("nsu"), venda);
                ultimaPorPdv.put(params.getString("pdv"), venda);
                return resposta(0, venda.toString(), false);
            case 4:
                JSONObject original = vendas.remove(params.getString("nsu"));
                if (original == null)
                    return resposta(-3, "NSU nao encontrado", false);
                JSONObject cancelamento = new JSONObject(params.toString());
                cancelamento.put("valorTotal", original.getLong("valorTotal"));
                cancelamento.put("situacao", "CANCELADA");
                ultimaPorPdv.put(params.getString("pdv"), cancelamento);
                return resposta(0, cancelamento.toString(), false);
            case 2: case 15: case 16: case 19: case 23: case 24:
                return resposta(0, new JSONObject().put("operacao", operacao).put("situacao", "CONCLUIDA").toString(), false);
            case 100:
                JSONObject ultima = ultimaPorPdv.get(params.getString("pdv"));
                return ultima == null ? resposta(-4, "Nenhuma transacao para o pdv", true) : resposta(0, ultima.toString(), true);
            case 101: case 102: case 103:
                if (operacao == 102)
                    params.getString("assQRCode");
                if (operacao == 103)
                    params.getString("csc");
                valores.put(operacao, params.getString("xml"));
                return resposta(0, "Cupom impresso", true);
            case 104:
                senha = params.getString("novaSenha");
                senhaHabilitada = params.getBoolean("novaSenhaHabilitada");
                return resposta(0, "Senha alterada", true);
            default:
                if (operacao < 105 || operacao > 122)
                    throw new IllegalArgumentException("operacao " + operacao);
                valores.put(operacao, params.getString(params.keys().next()));
                return resposta(0, "Valor gravado", true);
        }
    }

    private static String resposta(int codigo, String conteudo, boolean especial) throws Exception {
        return new JSONObject().put("code", codigo).put("content", conteudo).put("is_special_operation", especial).toString();
    }

    private static byte[] leMensagem(InputStream in) throws IOException {
        ByteArrayOutputStream mensagem = null;
        int b;
        while ((b = in.read()) != -1) {
            if (b == 0x02)
                mensagem = new ByteArrayOutputStream();
            else if (b == 0x03 && mensagem != null)
                return mensagem.toByteArray();
            else if (mensagem != null)
                mensagem.write(b);
        }
        throw new IOException("conexao encerrada");
    }

    private static void envia(Socket conexao, String json) throws IOException {
        OutputStream out = conexao.getOutputStream();
        out.write(0x02);
        out.write(json.getBytes(StandardCharsets.UTF_8));
        out.write(0x03);
        out.flush();
    }
}
