/*
 * Stand-in (stubs/) for the PIX4 customer display and its VFD command set, not its firmware: it reads
 * the commands from a byte stream (the USB adapter stand-in, or the far end of a pty), keeps what
 * the screen shows, logs every command and answers the queries and the picture upload.
 */
package simulador;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DisplaySimulado {

    /**
     * The versions are fixed, and so is the model below, so every version or model query gets the
     * same answer here, while a real display reports the ones belonging to its own firmware.
     */
    public static final int VERSAO_LCD = 23, VERSAO_VFD = 7;
    public static final String MODELO = "PIX4";
    private static final Charset CP866 = Charset.forName("IBM866");
    private static final String[] CORES = {"cor texto cabecalho", "cor texto centro", "cor texto rodape",
            "cor fundo cabecalho", "cor fundo centro", "cor fundo rodape"};

    public static class Texto {
        public final String texto;
        public final int x, y, tamanho, cor;

        Texto(String texto, int x, int y, int tamanho, int cor) {
            this.texto = texto;
            this.x = x;
            this.y = y;
            this.tamanho = tamanho;
            this.cor = cor;
        }
    }

    // o que a tela mostra: textos por id, QR code e imagem
    public final Map<Integer, Texto> textos = new ConcurrentHashMap<Integer, Texto>();
    public volatile String qrCode = "", imagem = "";
    // arquivos carregados, por nome
    public final Map<String, byte[]> arquivos = new ConcurrentHashMap<String, byte[]>();
    // cada comando lido, na ordem; o texto do VFD vem como "texto:..."
    public final List<String> comandos = new CopyOnWriteArrayList<String>();

    /**
     * Lê comandos de entrada em uma thread própria, respondendo em saida, até o fim do fluxo.
     */
    public void conectar(final InputStream entrada, final OutputStream saida) {
        Thread leitor = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    executar(new DataInputStream(entrada), saida);
                } catch (IOException e) {
                    // fluxo encerrado
                }
            }
        });
        leitor.setDaemon(true);
        leitor.start();
    }

    private void limpa() {
        textos.clear();
        qrCode = "";
        imagem = "";
    }

    private void executar(DataInputStream in, OutputStream out) throws IOException {
        int b;
        while ((b = in.read()) != -1) {
            switch (b) {
                case 0x02: stx(in, out); break;
                case 0x1B: esc(in); break;
                case 0x1F: us(in); break;
                case 0x08: comandos.add("BS"); break;
                case 0x09: comandos.add("HT"); break;
                case 0x0A: comandos.add("LF"); break;
                case 0x0B: comandos.add("HOM"); break;
                case 0x0C: comandos.add("CLR"); break;
                case 0x0D: comandos.add("CR"); break;
                case 0x18: comandos.add("CAN"); break;
                default: texto(b);
            }
        }
    }

    private void texto(int b) {
        String c = new String(new byte[]{(byte) b}, CP866);
        int ultimo = comandos.size() - 1;
        if (ultimo >= 0 && comandos.get(ultimo).startsWith("texto:"))
            comandos.set(ultimo, comandos.get(ultimo) + c);
        else
            comandos.add("texto:" + c);
    }

    private void esc(DataInputStream in) throws IOException {
        int c = in.read();
        if (c == 0x40) {
            limpa();
            comandos.add("ESC @");
        } else if (c == 0x51 && in.read() == 0x44) {
            comandos.add("ESC Q D " + ate(in, 0x0D, CP866));
        } else {
            comandos.add("ESC " + (char) c + " " + in.read());
        }
    }

    private void us(DataInputStream in) throws IOException {
        int c = in.read();
        if (c == 0x24) {
            int y = in.read();
            comandos.add("US $ " + in.read() + "," + y);
        } else if (c == 0x45 || c == 0x58) {
            comandos.add("US " + (char) c + " " + in.read());
        } else {
            comandos.add(c == 0x0A ? "US LF" : c == 0x0D ? "US CR" : "US " + (char) c);
        }
    }

    private void stx(DataInputStream in, OutputStream out) throws IOException {
        int c = in.read();
        if (c == 0x0E) {
            // versão do VFD somada ao próprio comando (0x0E02), byte baixo primeiro
            int valor = 0x0E02 + VERSAO_VFD;
            comandos.add("versao VFD");
            responde(out, new byte[]{(byte) valor, (byte) (valor >> 8)});
        } else if (c == 0x07) {
            lcd(in, out);
        } else {
            // 0x43 conjunto de comandos, 0x05 charset, 0x06 codepage, 0x42 velocidade
            comandos.add(String.format("STX %02X %d", c, in.read()));
        }
    }

    private void lcd(DataInputStream in, OutputStream out) throws IOException {
        int cmd = in.read();
        switch (cmd) {
            case 0x04: comandos.add("velocidade " + in.readInt()); break;
            case 0x09: case 0x0A: comandos.add("cabecalho " + (cmd - 0x09)); break;
            case 0x0D:
                if (in.read() == 0x01) {
                    comandos.add("versao LCD");
                    responde(out, new byte[]{VERSAO_LCD});
                } else {
                    comandos.add("modelo");
                    responde(out, (MODELO + "\0").getBytes(StandardCharsets.US_ASCII));
                }
                break;
            case 0x0E: case 0x0F: case 0x10: case 0x11: case 0x12: case 0x13:
                comandos.add(CORES[cmd - 0x0E] + String.format(" #%02X%02X%02X", in.read(), in.read(), in.read()));
                break;
            case 0x14: comandos.add("linhas " + in.read()); break;
            case 0x15: recebeArquivo(in, out); break;
            case 0x16: ajuste(in); break;
            case 0x18:
                byte[] texto = new byte[80];
                in.readFully(texto);
                comandos.add("texto padrao " + new String(texto, CP866));
                break;
            case 0x19: comandos.add("imagem em exibicao " + in.readUnsignedShort()); break;
            case 0x1A: comandos.add("imagem " + in.read()); break;
            case 0x1B: comandos.add("intervalo " + in.read()); break;
            case 0x1C: comandos.add("espera " + in.read()); break;
            case 0x1D: case 0x1E:
                int w = in.read(), h = in.read();
                qrCode = ate(in, 0x00, StandardCharsets.UTF_8);
                comandos.add((cmd == 0x1D ? "qrcode " : "qrcode sobre imagem ") + w + "x" + h + " " + qrCode);
                break;
            case 0x20:
                int id = in.read(), tamanho = in.read(), x = in.readUnsignedShort(), y = in.readUnsignedShort();
                int cor = (in.read() << 16) | (in.read() << 8) | in.read();
                textos.put(id, new Texto(ate(in, 0x00, StandardCharsets.UTF_8), x, y, tamanho, cor));
                comandos.add("texto " + id);
                break;
            case 0x21:
                int xi = in.readUnsignedShort(), yi = in.readUnsignedShort(), modo = in.read();
                imagem = ate(in, 0x00, StandardCharsets.UTF_8);
                comandos.add("imagem " + imagem + " " + xi + "," + yi + " modo " + modo);
                break;
            case 0x22:
                int t = in.read(), xq = in.readUnsignedShort(), yq = in.readUnsignedShort();
                qrCode = ate(in, 0x00, StandardCharsets.UTF_8);
                comandos.add("qrcode " + t + " " + xq + "," + yq + " " + qrCode);
                break;
            default:
                comandos.add(String.format("desconhecido %02X", cmd));
        }
    }

    private void ajuste(DataInputStream in) throws IOException {
        int sub = in.read();
        switch (sub) {
            case 0x01: limpa(); comandos.add("reinicia"); break;
            case 0x02: comandos.add("restaura " + in.read()); break;
            case 0x04: comandos.add("estilo " + in.read()); break;
            case 0x06: case 0x07: comandos.add("boas-vindas " + (sub - 0x05) + " " + ate(in, 0x00, CP866)); break;
            case 0x08: comandos.add("rolagem " + in.read()); break;
            default: comandos.add(String.format("ajuste %02X %d", sub, in.read()));
        }
    }

    // cabeçalho "nome,tamanho,crc\n"; responde "OK\n", recebe os dados e responde o CRC calculado
    private void recebeArquivo(DataInputStream in, OutputStream out) throws IOException {
        String[] cabecalho = ate(in, '\n', StandardCharsets.UTF_8).split(",");
        responde(out, "OK\n".getBytes(StandardCharsets.US_ASCII));
        byte[] dados = new byte[Integer.parseInt(cabecalho[1])];
        in.readFully(dados);
        arquivos.put(cabecalho[0], dados);
        comandos.add("arquivo " + cabecalho[0] + " " + dados.length + " crc " + cabecalho[2]);
        responde(out, (crc(dados) + "\n").getBytes(StandardCharsets.US_ASCII));
    }

    // CRC-16/CCITT-FALSE
    static int crc(byte[] dados) {
        int crc = 0xFFFF;
        for (byte d : dados) {
            for (int i = 7; i >= 0; i--) {
                boolean bit = ((d >> i) & 1) != ((crc >> 15) & 1);
                crc = ((crc << 1) & 0xFFFF) ^ (bit ? 0x1021 : 0);
            }
        }
        return crc;
    }

    private static String ate(DataInputStream in, int fim, Charset charset) throws IOException {
        ByteArrayOutputStream lidos = new ByteArrayOutputStream();
        int b;
        while ((b = in.readUnsignedByte()) != fim)
            lidos.write(b);
        return new String(lidos.toByteArray(), charset);
    }

    private static void responde(OutputStream out, byte[] resposta) throws IOException {
        out.write(resposta);
        out.flush();
    }
}
