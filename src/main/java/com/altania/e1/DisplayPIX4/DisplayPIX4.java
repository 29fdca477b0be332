/*
 * Forwards every display operation to one implementation object built from the given Context and
 * returns its result unchanged, so all connection and screen state lives in that object. The demo
 * calls AbreConexaoDisplay and InicializaDisplay before drawing, and DesconectarDisplay at the
 * end. It also calls InicializaDisplay again before switching from the shopping list to the
 * payment layout.
 */
package com.altania.e1.DisplayPIX4;

import android.content.Context;

/**
 * Entrada pública do display PIX4, ligado por USB (adaptador PL2303) a 9600 baud. Os métodos int
 * retornam 0 em caso de sucesso e -1 em caso de falha.
 */
public class DisplayPIX4 {

    /**
     * Created once per instance, so two DisplayPIX4 objects each get their own implementation.
     */
    private final ImplementacaoDisplayPIX4 display;

    public DisplayPIX4(Context context) {
        display = new ImplementacaoDisplayPIX4(context);
    }

    public int AbreConexaoDisplay() {
        return display.IAbreConexaoDisplay();
    }

    public int DesconectarDisplay() {
        return display.IDesconectarDisplay();
    }

    public int InicializaDisplay() {
        return display.IInicializaDisplay();
    }

    public int ObtemVersaoFirmware() {
        return display.IObtemVersaoFirmware();
    }

    /**
     * Reports the connection state as a boolean rather than as the 0/-1 code.
     */
    public boolean ObtemConexao() {
        return display.IObtemConexao();
    }

    public int ReinicializaDisplay() {
        return display.IReinicializaDisplay();
    }

    public int ApresentaTextoColorido(String texto, int idTexto, int tamanhoTexto, int posicaoLinha, int posicaoColuna, String hexadecimal) {
        return display.IApresentaTextoColorido(texto, idTexto, tamanhoTexto, posicaoLinha, posicaoColuna, hexadecimal);
    }

    public int ApresentaImagem(String caminho, int posicaoLinha, int posicaoColuna, int modo) {
        return display.IApresentaImagem(caminho, posicaoLinha, posicaoColuna, modo);
    }

    public int ApresentaQRCode(String conteudo, int tamanhoQrCode, int posicaoLinha, int posicaoColuna) {
        return display.IApresentaQRCode(conteudo, tamanhoQrCode, posicaoLinha, posicaoColuna);
    }

    public int CarregaImagemDisplay(String nomeArquivo, String caminho, int largura, int altura) {
        return display.ICarregaImagemDisplay(nomeArquivo, caminho, largura, altura);
    }

    /**
     * Returns nothing, so a caller cannot tell from here whether the item was drawn; the same
     * holds for InicializaLayoutPagamento.
     */
    public void ApresentaListaCompras(String descricao, String valor) {
        display.IApresentaListaCompras(descricao, valor);
    }

    public void InicializaLayoutPagamento(String subTotal, String valorDesconto, String valorTotal) {
        display.IInicializaLayoutPagamento(subTotal, valorDesconto, valorTotal);
    }

    public int AdicionaFormaPagamento(int tipo, String valor) {
        return display.IAdicionaFormaPagamento(tipo, valor);
    }
}
