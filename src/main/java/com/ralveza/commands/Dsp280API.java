package com.ralveza.commands;

import android.content.Context;

import com.ralveza.utils.ByteUtils;

import java.nio.charset.StandardCharsets;

/**
 * Comandos do display PIX4: texto colorido, imagem carregada e QR code em uma posição da tela.
 * Posições e tamanhos vão em dois bytes (alto, baixo) e a cor em três (R, G, B); o texto termina
 * em 0x00.
 */
public class Dsp280API extends Dsp500API {

    public Dsp280API(Context context) {
        super(context);
    }

    public boolean DSP_ShowColorText(String texto, int id, int tamanho, int x, int y, int cor) {
        // Example: x = 300 goes out as 0x01, 0x2C. Positions above 65535 and colour bits above
        // 0xFFFFFF are dropped.
        return enviaComTexto(new byte[]{0x02, 0x07, 0x20, (byte) id, (byte) tamanho,
                (byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y,
                (byte) (cor >> 16), (byte) (cor >> 8), (byte) cor}, texto);
    }

    public boolean DSP_ShowPicture(String nome, int x, int y, int modo) {
        return enviaComTexto(new byte[]{0x02, 0x07, 0x21,
                (byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y, (byte) modo}, nome);
    }

    public boolean DSP_ShowQrCode(String conteudo, int tamanho, int x, int y) {
        return enviaComTexto(new byte[]{0x02, 0x07, 0x22, (byte) tamanho,
                (byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y}, conteudo);
    }

    private boolean enviaComTexto(byte[] comando, String texto) {
        // The text is sent as UTF-8 plus a single 0x00 at the end. A null texto throws before
        // anything is written.
        byte[] bufs = ByteUtils.byteMerger(ByteUtils.byteMerger(comando, texto.getBytes(StandardCharsets.UTF_8)), new byte[]{0x00});
        // Success means only that write returned 0. 100 is the timeout passed on to it.
        return write(bufs, 0, bufs.length, 100) == 0;
    }
}
