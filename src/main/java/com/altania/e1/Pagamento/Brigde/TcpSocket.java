package com.altania.e1.Pagamento.Brigde;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Conexão TCP com o terminal. As mensagens vêm emolduradas: STX (0x02), JSON, ETX (0x03).
 */
class TcpSocket {

    private static final String TAG = "TcpSocket";
    /**
     * Connection timeout in milliseconds: 5000 is 5 seconds.
     */
    private static final int TIMEOUT_CONEXAO = 5000;

    private Socket socket;

    boolean connect(String ip, int porta) {
        try {
            // A fresh Socket each call; if connect fails, socket stays non-null but unconnected,
            // and isConnected returns false.
            socket = new Socket();
            socket.connect(new InetSocketAddress(ip, porta), TIMEOUT_CONEXAO);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Erro ao conectar em " + ip + ":" + porta + ": " + e);
            return false;
        }
    }

    boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    // retorna o número de bytes escritos, ou -1 em caso de erro
    int write(byte[] dados) {
        try {
            // With socket null, the NullPointerException is caught and -1 is returned.
            socket.getOutputStream().write(dados);
            socket.getOutputStream().flush();
            return dados.length;
        } catch (Exception e) {
            Log.e(TAG, "Erro ao escrever: " + e);
            return -1;
        }
    }

    /**
     * Lê uma mensagem e devolve os bytes entre STX e ETX. Sem timeout (comTimeout false) espera
     * sem limite; com timeout, desiste após timeoutMs. Retorna null em erro, timeout ou conexão
     * encerrada.
     */
    byte[] readAll(boolean comTimeout, int timeoutMs) {
        try {
            // A timeout of 0 means wait without limit. When the timeout expires, the exception is
            // caught and null is returned.
            socket.setSoTimeout(comTimeout ? timeoutMs : 0);
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream mensagem = null;
            int b;
            while ((b = in.read()) != -1) {
                // Bytes before the first STX are dropped, and each new STX restarts the message.
                // Example: 41 02 7B 7D 03 yields "{}".
                if (b == 0x02)
                    mensagem = new ByteArrayOutputStream();
                else if (b == 0x03 && mensagem != null)
                    return mensagem.toByteArray();
                else if (mensagem != null)
                    mensagem.write(b);
            }
        } catch (Exception e) {
            Log.e(TAG, "Erro ao ler: " + e);
        }
        // Reached on error, timeout, or end of stream, including a stream ending mid-message.
        return null;
    }

    void close() {
        try {
            if (socket != null)
                socket.close();
        } catch (Exception e) {
            Log.e(TAG, "Erro ao fechar: " + e);
        }
        // Cleared even when close fails, so isConnected is false afterwards.
        socket = null;
    }
}
