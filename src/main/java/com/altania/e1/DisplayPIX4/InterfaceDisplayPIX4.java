/*
 * Package-private contract for the display driver implemented by ImplementacaoDisplayPIX4, where
 * int methods return 0 on success and -1 on failure. IInicializaLayoutPagamento must succeed
 * before IAdicionaFormaPagamento.
 */
package com.altania.e1.DisplayPIX4;

interface InterfaceDisplayPIX4 {

    //Conexão
    int IAbreConexaoDisplay();

    int IDesconectarDisplay();

    //Opções
    int IInicializaDisplay();

    int IObtemVersaoFirmware();

    boolean IObtemConexao();

    int IReinicializaDisplay();

    //Apresentar
    int IApresentaTextoColorido(String texto, int idTexto, int tamanhoTexto, int posicaoLinha, int posicaoColuna, String hexadecimal);

    int IApresentaImagem(String caminho, int posicaoLinha, int posicaoColuna, int modo);

    int IApresentaQRCode(String conteudo, int tamanhoQrCode, int posicaoLinha, int posicaoColuna);

    //Carregar Imagem
    int ICarregaImagemDisplay(String nomeArquivo, String caminho, int largura, int altura);

    //Layout Pagamentos
    void IApresentaListaCompras(String nome, String valor);

    void IInicializaLayoutPagamento(String subTotal, String valorDesconto, String valorTotal);

    /**
     * tipo 1 to 4 selects the payment label.
     */
    int IAdicionaFormaPagamento(int tipo, String valor);
}
