/*
 * Controls a display device through static Dsp280API and DeviceAPI objects shared by all
 * instances. It covers connecting, init and restart, drawing coloured text, images and QR codes,
 * uploading pictures, and two screens built from text rows: a pre-sale item list and a payment
 * summary. Display operations check DisplayIndisponivel first and report 0 or -1, storing the
 * status in the static result. The list screen keeps its state in produtos, controle, quantidade
 * and valorTotal. The payment screen uses finalizaVenda, id, posicao and ultimo, so
 * IInicializaLayoutPagamento must succeed before IAdicionaFormaPagamento.
 */
package com.altania.e1.DisplayPIX4;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.ralveza.commands.DeviceAPI;
import com.ralveza.commands.Dsp280API;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
class ImplementacaoDisplayPIX4 implements InterfaceDisplayPIX4 {

    private static final String TAG = "PIX4_Biblioteca_ANDROID";
    private final static DecimalFormat df = new DecimalFormat("0.00");

    /**
     * Static, so the first constructed instance decides the context used for the device objects.
     * Later instances reuse those objects and ignore their own context.
     */
    private static Context localContext;
    private static DeviceAPI mDeviceAPI;
    private static Dsp280API mDsp;
    private String serialPort = "USB";
    /**
     * Port, baud rate and flag are passed unchanged to Dsp280API.connect.
     */
    private int serialBaudrate = 9600;
    private int serialFlag = 0;
    /**
     * Static and shared by all instances; methods overwrite it with their latest status before
     * returning it.
     */
    static int result;
    Thread thread;

    /**
     * Running sum of item values on the pre-sale list. controle counts items on earlier pages (in
     * steps of 11), and quantidade holds the last item number drawn.
     */
    double valorTotal = 0.00;
    int quantidade = 0, controle = 0;
    /**
     * Label of the most recently added payment type, compared to reject the same type twice in a
     * row.
     */
    String ultimo = "";

    boolean finalizaVenda= false;

    /**
     * Text id and y position of the last payment-screen row. They start at the separator drawn
     * with id 7 at y 158, so the first payment lands at id 9, y 188. IInicializaLayoutPagamento
     * resets them.
     */
    int posicao = 158, id = 7 + 1;
    /**
     * Each entry is {description padded or cut to 15 characters, value string}. Holds at most 11
     * entries, one page of the list.
     */
    List<String[]> produtos = new ArrayList<String[]>();

    public ImplementacaoDisplayPIX4(Context context) {
        if (localContext == null) {
            mDsp = new Dsp280API(context);
            mDeviceAPI = new DeviceAPI(context);
            localContext = context;
        }
    }

    //region Conexão
    @Override
    public int IAbreConexaoDisplay() {

        try {
            if (mDsp != null) {
                // Any earlier connection is dropped before reconnecting.
                mDsp.disconnect();
            }

            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    result = mDsp.connect(serialPort, serialBaudrate, serialFlag);
                }
            });

            thread.start();
            // join blocks until connect returns, so the method stays synchronous even though
            // connect runs on a worker thread. An InterruptedException lands in the catch and
            // gives -1.
            thread.join();
        } catch (Exception ex) {
            Log.e(TAG, "Erro operação Abre conexão PIX4 " + ex.getMessage());
            return -1;
        }

        // Verifica se a conexão foi estabelecida
        if (mDsp.isConnect()) {
			result = 0;
            Log.i(TAG, "Conexão com PIX4 realizada com sucesso");
        } else {
			result = -1;
            Log.e(TAG, "Nao foi possivel realizar conexão com PIX4");
        }

        return result;
    }

    @Override
    public int IDesconectarDisplay() {

        try {
            if (mDsp != null) {
                if (mDsp.isConnect()) {
                    // Only a disconnect return of 0 counts as success; a display that is not
                    // connected also gives -1.
                    if (mDsp.disconnect() == 0) {
                        Log.i(TAG, "Display PIX4 Desconectado com Sucesso");
						result = 0;
                    } else {
                        result = -1;
                    }
                } else {
					result = -1;
                    Log.e(TAG, "Não foi possível desconectar ou equipamento ja se encontra desconectado");
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Não foi possível desconectar ou equipamento ja se encontra desconectado " + ex.getMessage());
            return -1;
        }
        return result;
    }
    //endregion

    //region Opções
    @Override
    public int IInicializaDisplay() {

        if (DisplayIndisponivel()) {
            return -1;
        }

        // The running total and counters are reset only when the item list holds entries. A new
        // list after init then starts numbering at 1.
        if (produtos.size() != 0) {
            produtos.clear();
            quantidade = 0;
            controle = 0;
            valorTotal = 0.00;
        }
        try {
            boolean inicializado = mDsp.DSP_Init();

            if (inicializado) {
                Log.i(TAG, "Display inicializado com sucesso");
				result = 0;
                // The buffer is cleared only after a successful init.
                mDsp.clearbuffer();
            } else {
                Log.e(TAG, "Erro na inicialização do display");
				result = -1;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Erro ao inicializar Display, objeto nulo ou aparelho desconectado " + ex.getMessage());
            return -1;
        }

        return result;
    }

    @Override
    public int IObtemVersaoFirmware() {

        if (DisplayIndisponivel()) {
            return -1;
        }

        try {

            result = mDsp.DSP_GetFirmwareVersion_LCD();

            // The firmware version is returned as the result itself; 0 is read as failure and
            // mapped to -1.
            if (result != 0)
                Log.i(TAG, "Versão de firmware atual [ " + result + " ]");
            else {
                Log.e(TAG, "Não foi possível Obter a versão do firmware do PIX4");
                result = -1;
            }


        } catch (Exception ex) {
            Log.e(TAG, "Não foi possível Obter a versão do firmware do PIX4 " + ex.getMessage());
            return -1;
        }

        return result;
    }

    @Override
    public boolean IObtemConexao() {
        if (mDsp != null) {
            if (mDsp.isConnect()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int IReinicializaDisplay() {

        if (DisplayIndisponivel()) {
            return -1;
        }

        try {
            boolean reiniciado = mDsp.DSP_Restart();

            if (reiniciado) {
                Log.i(TAG, "Display PIX4 Reinicializado com Sucesso");
                result = 0;
            } else {
                Log.e(TAG, "Erro na reinicialização do Display");
                result = -1;
            }

        } catch (Exception ex) {
            Log.e(TAG, "Não foi possível concluir a reinicialização, objeto nulo ou display desconectado " + ex.getMessage());
            return -1;
        }

        return result;
    }

    //endregion


    //region Apresentar(Texto,Imagem,QRCode,Limpar)
    @Override
    public int IApresentaTextoColorido(String texto, int idTexto, int tamanhoTexto, int posicaoLinha, int posicaoColuna, String hexadecimal) {

        if (DisplayIndisponivel()) {
            return -1;
        }

        try {

            if (ValidaHexadecimalColor(hexadecimal)) {
                // parseColor takes no "#RGB": each digit is doubled
                int cor = Color.parseColor(hexadecimal.replaceAll("^#(.)(.)(.)$", "#$1$1$2$2$3$3"));
                // Checks run in this order, and the first failure returns -1: hex colour, idTexto
                // 1..19, size 10..50, line (y) 0..450, column (x) 0..300. For "#005344", six
                // digits pass through the replace unchanged.
                if (idTexto >= 1 && idTexto <= 19) {
                    if ((tamanhoTexto >= 10 && tamanhoTexto <= 50)) {
                        if ((posicaoLinha >= 0 && posicaoLinha <= 450)) {
                            if ((posicaoColuna >= 0 && posicaoColuna <= 300)) {
                                // The SDK takes x (column) before y (line), the reverse of this
                                // method's parameter order.
                                if (mDsp.DSP_ShowColorText(texto, idTexto, tamanhoTexto, posicaoColuna, posicaoLinha, cor)) {
                                    result = 0;
                                } else {
                                    Log.e(TAG, "Falha ao Apresentar Texto");
                                    return -1;
                                }
                            } else {
                                Log.e(TAG, "Parâmetro posX fora do especificado " + posicaoColuna);
                                return -1;
                            }
                        } else {
                            Log.e(TAG, "Parâmetro posY fora do especificado " + posicaoLinha);
                            return -1;
                        }
                    } else {
                        Log.e(TAG, "Tamanho do texto fora do especificado");
                        return -1;
                    }
                } else {
                    Log.e(TAG, "Parâmetro idTexto fora do especificado");
                    return -1;
                }
            } else {
                Log.e(TAG, "Parâmetro hexadecimal fora do especificado");
                return -1;
            }

        } catch (Exception ex) {
            Log.e(TAG, "Não foi possível Apresentar Texto " + ex.getMessage());
            return -1;
        }
        return result;
    }

    @Override
    public int IApresentaImagem(String caminho, int posicaoLinha, int posicaoColuna, int modo) {

        if (DisplayIndisponivel()) {
            return -1;
        }

        // modo is clamped rather than rejected, so -2 becomes 0 and 5 becomes 1.
        if (modo < 0) {
            modo = 0;
        }
        if (modo > 1) {
            modo = 1;
        }

        if (posicaoLinha >= 0 && posicaoLinha <= 450) {

            if (posicaoColuna >= 0 && posicaoColuna <= 300) {

                try {

                    // DSP_Init is called before every picture, and its boolean result is ignored.
                    mDsp.DSP_Init();
                    boolean apresentada = mDsp.DSP_ShowPicture(caminho, posicaoColuna, posicaoLinha, modo);

                    if (apresentada) {
                        result = 0;
                    } else {
                        Log.e(TAG, "Falha na apresentação da imagem ");
                        result = -1;
                    }


                } catch (Exception ex) {
                    Log.e(TAG, "Nao foi possivel apresentar imagem " + ex.getMessage());
                    return -1;
                }
            } else {
                Log.e(TAG, "Parâmetro posX fora do especificado " + posicaoColuna);
                return -1;
            }
        } else {
            Log.e(TAG, "Parâmetro posY fora do especificado " + posicaoLinha);
            return -1;
        }

        return result;
    }

    @Override
    public int IApresentaQRCode(String conteudo, int tamanhoQrCode, int posicaoLinha, int posicaoColuna) {

        if (DisplayIndisponivel()) {
            return -1;
        }

        // Size must be 15..255, with the same y 0..450 and x 0..300 limits as text.
        if (tamanhoQrCode >= 15 && tamanhoQrCode <= 255) {
            if (posicaoLinha >= 0 && posicaoLinha <= 450) {
                if (posicaoColuna >= 0 && posicaoColuna <= 300) {

                    try {

                        if (mDsp.DSP_ShowQrCode(conteudo, tamanhoQrCode, posicaoColuna, posicaoLinha)) {
                            Log.i(TAG, "QRcode gerado com sucesso");
							result = 0;
                            mDsp.clearbuffer();
                        } else {
                            Log.e(TAG, "Erro na apresentação do QrCode");
							return -1;
                        }

                    } catch (Exception ex) {
                        Log.e(TAG, "Falha ao apresentar QRCode, instância do obejto nulo ou aparelho desconectado " + ex.getMessage());
                        return -1;
                    }

                } else {
                    Log.e(TAG, "Parâmetro posX fora do especificado " + posicaoColuna);
                    return -1;
                }
            } else {
                Log.e(TAG, "Parâmetro posY fora do especificado " + posicaoLinha);
                return -1;
            }
        } else {
            Log.e(TAG, "Tamanho qrCode fora do especificado " + tamanhoQrCode);
            return -1;
        }

        return result;
    }
    //endregion


    //region Carregar Imagem 
    @Override
    public int ICarregaImagemDisplay(final String nomeArquivo, String caminho, final int largura, final int altura) {

        // The path is resolved and logged before the availability check, so a missing file is
        // reported only when the display is connected.
        final File file = new File(caminho);
        Log.i(TAG, "Parâmetros : GETPATH(" + file.getPath() + ")");

        // A one-element array lets the anonymous Runnable hand its status back, since it cannot
        // assign a plain local.
        final int[] retorno = new int[1];

        if (DisplayIndisponivel()) {
            return -1;
        }

        if (!file.exists()) {
            Log.i(TAG, "Arquivo não existe no caminho especificado (" + file.getPath() + ")");
            return -1;
        }

        try {


            thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Carregar a imagem salva no dispositivo para memoria do display  DSP_UploadPicture
                    if (mDsp.DSP_UploadPicture(nomeArquivo, file.getPath(), largura, altura) == 0) {
                        Log.i(TAG, "Upload de imagem realizado com sucesso");
						retorno[0] = 0;
                        mDsp.clearbuffer();
                    } else {
                        Log.e(TAG, "Falha no upload da imagem");
						retorno[0] = -1;
                    }
                }
            });

            thread.start();
            // Waits for the upload thread, so retorno[0] is set before it is read below.
            thread.join();
        } catch (Exception ex) {
            Log.e(TAG, "Não foi possível realizar a operação de Upload de Imagem" + ex.getMessage());
            return -1;
        }

        return retorno[0];
    }
    //endregion


    //region Layout Pagamentos
    @SuppressLint("NewApi")
    @Override
    public void IApresentaListaCompras(String descricao, String valor) {

        // Validation returns silently; this method reports nothing to the caller.
        DecimalFormat f = new DecimalFormat("0.00");
        String[] itens = null;
        int posicaoLinha = 80;
        char espacamento = ' ';

        if (DisplayIndisponivel()) {
            return;
        }

        if (descricao.isEmpty()) {
            Log.e(TAG, "Valor descricao não pode ser vazio ");
            return;
        }

        // Valida_Dec_1302 accepts only plain decimals, so parseDouble below cannot throw. The
        // value is added to valorTotal before the page check.
        if (!Valida_Dec_1302(valor)) {
            Log.e(TAG, "Nao foi possivel finalizar operação, valor fora do especificado");
            return;
        }

        double val = Double.parseDouble(valor);
        valorTotal += val;
        // Header rows use text ids 1 to 3 and are redrawn on every call.
        IApresentaTextoColorido("Pr\u00e9-Venda", 1, 22, 0, 10, "#005344");
        IApresentaTextoColorido("#  Produto          R$", 2, 22, 30, 10, "#005344");
        IApresentaTextoColorido("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500", 3, 22, 50, 0, "#005344");

        // Pagination: once 11 items are shown, the next item starts a new page. Example: the 12th
        // call sees size 11, so controle becomes 11, the list is cleared and the header redrawn.
        // The new item then appears as number 12 in the first row.
        if (produtos.size() >= 11) {
            controle = controle + 11;
            mDsp.DSP_Init();
            produtos.clear();
            IApresentaTextoColorido("Pr\u00e9-Venda", 1, 22, 0, 10, "#005344");
            IApresentaTextoColorido("#  Produto          R$", 2, 22, 30, 10, "#005344");
            IApresentaTextoColorido("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500", 3, 22, 50, 0, "#005344");
        }
        if (descricao.length() > 15) {
            // Descriptions longer than 15 characters are cut to their first 15; shorter ones are
            // padded to 15.
            itens = new String[]{descricao.substring(0, 15), valor};
        } else {
            itens = new String[]{String.format("%-15s", descricao.trim()).replace(' ', espacamento), valor};
        }

        produtos.add(itens);
        for (int i = 0, linha = 4; i < produtos.size(); linha++, i++) {
            // Item rows use ids 4..14 and y 80, 108, up to 360 (80 + 28 × 10). The assignment
            // inside the format call leaves quantidade at the last number drawn, controle + size,
            // which the footer shows.
            IApresentaTextoColorido(String.format("%-3s %-15s %6s", Integer.toString(quantidade = controle + (i + 1)).trim(), produtos.get(i)[0].trim(), produtos.get(i)[1].trim()), linha, 20, posicaoLinha, 0, "#005344");
            posicaoLinha += 28;
        }
        // Footer ids 17 to 19 sit at y 400 to 450, below the lowest item row at 360.
        IApresentaTextoColorido("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500", 19, 22, 400, 0, "#005344");
        IApresentaTextoColorido("Quantidade : " + quantidade, 17, 22, 420, 0, "#005344");
        IApresentaTextoColorido("Valor Total: " + f.format(valorTotal), 18, 22, 450, 0, "#005344");


    }

    @Override
    public void IInicializaLayoutPagamento(String subtotal, String descontos, String totalPagar) {
        if (DisplayIndisponivel()) {
            return;
        }

        // Resets the payment cursor so that payments added later start below the separator drawn
        // at id 7, y 158.
        ultimo = "";
        posicao = 158;
        id = 8;


        int posicaolinha = 40;
        List<String> valores = new ArrayList<String>();

        // All three values must pass Valida_Dec_1302; otherwise nothing is drawn and finalizaVenda
        // is left unchanged.
        if (Valida_Dec_1302(subtotal) && Valida_Dec_1302(descontos) && Valida_Dec_1302(totalPagar)) {
            valores.add(subtotal);
            valores.add(descontos);
            valores.add(totalPagar);

            IApresentaTextoColorido("Finalizando Venda", 1, 30, 10, 10, "#000000");
            IApresentaTextoColorido("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500", 2, 30, 35, 0, "#000000");
            finalizaVenda = true;
            String[] dados = {"Sub-Total", "Descontos", "Total-Pagar"};

            // The three summary rows use ids 3 to 5 at y 70, 100 and 130, each formatted as an
            // 11-character label and a right-aligned 10-character value.
            for (int i = 0, linha = 3; i < 3; i++, linha++) {

                String t = String.format("%-11s %10s", dados[i].trim(), valores.get(i).trim());
                posicaolinha += 30;
                IApresentaTextoColorido(t, linha, 23, posicaolinha, 5, "#000000");

            }
            IApresentaTextoColorido("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500", 7, 30, 158, 0, "#000000");

        } else {
            Log.e(TAG, "Nao foi possivel finalizar operação, valor fora do especificado");
        }


    }

    @Override
    public int IAdicionaFormaPagamento(int formaPagamento, String valor) {

        String[] formapagamento = {"Dinheiro", "Crédito", "Débito", "PIX", "Outros"};

        // There is no direct availability check here; a disconnected display surfaces as the -1
        // returned by the text draw below.
        if (!Valida_Dec_1302(valor)) {
            Log.e(TAG, "Nao foi possivel finalizar operação, valor fora do especificado");
            return -1;
        }

        if (!finalizaVenda){
            Log.e(TAG, "Nao existe operação de finalizar venda ");
            return -1;
        }


        // Only codes 1 to 4 are accepted and map to the first four labels, so "Outros" (code 5) is
        // rejected as out of range.
        if (formaPagamento >= 1 && formaPagamento <= 4) {

            // Both sides come from the same string literals, so == matches the label. Only an
            // immediate repeat is refused: Dinheiro, Crédito, Dinheiro is accepted.
            if (ultimo == formapagamento[formaPagamento - 1]) {
                Log.e(TAG, "Tipo de pagamento já adicionado ");
                return -1;
            }

            String t = String.format("%-11s %10s", formapagamento[formaPagamento - 1].trim(), valor.trim());
            // The cursor advances before drawing. From id 8 and y 158, the y limit of 450 in
            // IApresentaTextoColorido allows nine payments (y 188 to 428); the tenth, at y 458,
            // returns -1.
            id += 1;
            posicao += 30;
            if (IApresentaTextoColorido(t, id, 23, posicao, 5, "#000000") == 0) {
                Log.e(TAG, "Forma de Pagamento adicionado ao layout conm sucesso ");
                ultimo = formapagamento[formaPagamento - 1];
            } else {
                Log.e(TAG, "Não foi possivel adicionar a forma de pagamento ");
                return -1;
            }
        } else {
            Log.e(TAG, "Tipo de pagamento fora do especificado ");
            return -1;
        }

        return 0;
    }

    //endregion


    //region Validação

    private boolean DisplayIndisponivel() {
        // The display is unavailable when mDsp is null or not connected; both cases log and return
        // true.
        if (mDsp != null) {
            if (mDsp.isConnect()) {
                return false;
            }
        }
        Log.e(TAG, "Não foi possível concluir a operação, objeto nulo ou display desconectado ");
        return true;
    }

    public boolean Valida_Dec_1302(String valor) {
        // Accepts "0", "0.dd", or 1 to 13 digits without a leading zero, optionally followed by
        // exactly two decimals. "12.50" passes, while "12.5", "0.5", "007" and "-1" fail.
        return valor.matches("0|0\\.[0-9]{2}|[1-9]{1}[0-9]{0,12}(\\.[0-9]{2})?");
    }

    public boolean ValidaHexadecimalColor(String hexadecimal) {
        if (hexadecimal.isEmpty()) {
            Log.e(TAG, "Parâmetro hexadecimal vazio");
            return false;
        }

        // Requires a leading '#' followed by exactly 3 or 6 hex digits in either case.
        return hexadecimal.matches("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");

    }

    //endregion
}
