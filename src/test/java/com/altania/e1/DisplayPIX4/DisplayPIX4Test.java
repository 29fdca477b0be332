/*
 * Exercises DisplayPIX4 against a simulated display that the USB driver exposes as a static field,
 * so every test reads the same recorded texts, QR code, images, files and command log. Each test
 * starts connected and initialized and ends disconnected. Commands that only write are checked
 * after sincroniza, whose firmware query is answered only after the display has handled everything
 * sent before it. One test bypasses DisplayPIX4 to drive the USB adapter directly.
 */
package com.altania.e1.DisplayPIX4;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.ralveza.io.PL2303gAPI;
import com.ralveza.utils.CRC16X;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import simulador.DisplaySimulado;
import tw.com.prolific.driver.pl2303g.PL2303GDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DisplayPIX4Test {

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    /**
     * Shared across tests; setup's InicializaDisplay clears its texts and QR code, as
     * inicializaLimpaATela checks.
     */
    private final DisplaySimulado tela = PL2303GDriver.display;
    private DisplayPIX4 display;

    @Before
    public void conecta() {
        display = new DisplayPIX4(RuntimeEnvironment.getApplication());
        assertEquals(0, display.AbreConexaoDisplay());
        assertEquals(0, display.InicializaDisplay());
    }

    @After
    public void desconecta() {
        display.DesconectarDisplay();
    }

    // o display trata os comandos em ordem: depois de responder a uma consulta, tratou os anteriores
    private void sincroniza() {
        assertEquals(DisplaySimulado.VERSAO_LCD, display.ObtemVersaoFirmware());
    }

    @Test
    public void conexaoEDesconexao() {
        assertTrue(display.ObtemConexao());
        assertEquals(0, display.DesconectarDisplay());
        assertFalse(display.ObtemConexao());

        // Once disconnected, each of these calls returns -1, including a second disconnect.
        assertEquals(-1, display.DesconectarDisplay());
        assertEquals(-1, display.InicializaDisplay());
        assertEquals(-1, display.ObtemVersaoFirmware());
        assertEquals(-1, display.ReinicializaDisplay());
        assertEquals(-1, display.ApresentaTextoColorido("x", 1, 20, 0, 0, "#000000"));
        assertEquals(-1, display.ApresentaImagem("logo", 0, 0, 0));
        assertEquals(-1, display.ApresentaQRCode("x", 20, 0, 0));
        assertEquals(-1, display.CarregaImagemDisplay("logo", "/nada.png", 10, 10));

        assertEquals(0, display.AbreConexaoDisplay());
        assertTrue(display.ObtemConexao());
    }

    @Test
    public void adaptadorUsbLeituraEmPartesEPortaFechada() throws Exception {
        // Frees the display's own connection so this test can open the adapter itself.
        display.DesconectarDisplay();
        Context contexto = RuntimeEnvironment.getApplication();
        final PL2303gAPI usb = new PL2303gAPI((UsbManager) contexto.getSystemService(Context.USB_SERVICE), contexto, "teste");
        assertEquals(0, usb.openUsbSerial(9600, 0));

        // duas consultas da versão do VFD, 2 bytes de resposta cada, a segunda depois da primeira leitura
        final byte[] versaoVfd = {0x02, 0x0E};
        usb.writeDataToSerial(versaoVfd);
        Thread segunda = new Thread(new Runnable() {
            public void run() {
                try {
                    // The delay makes the read below wait for a second burst, so it must gather
                    // bytes that arrive in two parts.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
                usb.writeDataToSerial(versaoVfd);
            }
        });
        segunda.start();
        byte[] resposta = new byte[3];
        // Two 2-byte replies give 4 bytes, but the read stops at the 3 requested; the 3000 ms
        // timeout covers the 300 ms delay.
        assertEquals(3, usb.readDataFromSerial(resposta, 0, 3, 3000, false, (byte) 0));
        segunda.join();

        usb.closeUsbSerial();
        // After closing, the adapter refuses a baud-rate change with -1.
        assertEquals(-1, usb.setBaudRate(9600));
    }

    @Test
    public void inicializaLimpaATela() {
        assertEquals(0, display.ApresentaTextoColorido("antes", 1, 20, 0, 0, "#000000"));
        assertEquals(0, display.ApresentaQRCode("antes", 20, 0, 0));
        // Initializing again wipes the text and QR code drawn just before.
        assertEquals(0, display.InicializaDisplay());
        sincroniza();
        assertTrue(tela.textos.isEmpty());
        assertEquals("", tela.qrCode);
    }

    @Test
    public void versaoDoFirmwareEReinicio() {
        assertEquals(DisplaySimulado.VERSAO_LCD, display.ObtemVersaoFirmware());
        assertEquals(0, display.ReinicializaDisplay());
        sincroniza();
        assertTrue(tela.comandos.contains("reinicia"));
    }

    @Test
    public void textoColoridoComIdPosicaoTamanhoECor() {
        // The text mixes an accented letter and a box-drawing character to test encoding; the test
        // expects the first coordinate (100) to land in y, the second (50) in x, and "#FF8800" to
        // become 0xFF8800.
        assertEquals(0, display.ApresentaTextoColorido("Olá ─", 5, 20, 100, 50, "#FF8800"));
        sincroniza();
        DisplaySimulado.Texto texto = tela.textos.get(5);
        assertEquals("Olá ─", texto.texto);
        assertEquals(100, texto.y);
        assertEquals(50, texto.x);
        assertEquals(20, texto.tamanho);
        assertEquals(0xFF8800, texto.cor);

        // Each call returns -1; the first differs from the accepted call above only in its
        // five-digit color, the others use id 20, coordinate 451 and size 9.
        assertEquals(-1, display.ApresentaTextoColorido("x", 5, 20, 100, 50, "#12345"));
        assertEquals(-1, display.ApresentaTextoColorido("x", 20, 20, 100, 50, "#123"));
        assertEquals(-1, display.ApresentaTextoColorido("x", 5, 20, 451, 50, "#123"));
        assertEquals(-1, display.ApresentaTextoColorido("x", 5, 9, 100, 50, "#123"));
    }

    @Test
    public void carregaEApresentaImagem() throws Exception {
        File png = pasta.newFile("logo.png");
        ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", png);

        // The 120x80 file is loaded scaled to 60x40 under the name logo.
        assertEquals(0, display.CarregaImagemDisplay("logo", png.getPath(), 60, 40));
        byte[] arquivo = tela.arquivos.get("logo");
        assertTrue(arquivo.length > 0);
        // The command log must record the stored file's length and its CRC-16/CCITT-FALSE, tying
        // the command to the exact bytes stored.
        assertTrue(tela.comandos.contains("arquivo logo " + arquivo.length + " crc " + CRC16X.crc_16_CCITT_False(arquivo, arquivo.length)));
        // A path to a file that does not exist returns -1.
        assertEquals(-1, display.CarregaImagemDisplay("falta", new File(pasta.getRoot(), "falta.png").getPath(), 60, 40));

        assertEquals(0, display.ApresentaImagem("logo", 10, 20, 5));
        sincroniza();
        assertEquals("logo", tela.imagem);
        // Arguments x 10, y 20, mode 5 must be logged as "20,10" and mode 1.
        assertTrue(tela.comandos.contains("imagem logo 20,10 modo 1"));
    }

    @Test
    public void qrCode() {
        assertEquals(0, display.ApresentaQRCode("00020126360014BR.GOV.BCB.PIX", 150, 100, 80));
        sincroniza();
        assertEquals("00020126360014BR.GOV.BCB.PIX", tela.qrCode);
        // Size 14 is rejected, while 150 above is accepted.
        assertEquals(-1, display.ApresentaQRCode("x", 14, 100, 80));
    }

    @Test
    public void listaDeComprasMudaDePaginaNoDecimoSegundoItem() {
        for (int i = 1; i <= 12; i++)
            display.ApresentaListaCompras("Produto " + i, "1.50");
        sincroniza();
        // After twelve items text id 4 holds item 12 and id 5 is empty, so item 12 opened a new
        // page; ids 17 and 18 keep the running totals, 12 × 1.50 = 18.00.
        assertTrue(tela.textos.get(4).texto.startsWith("12  Produto 12"));
        assertNull(tela.textos.get(5));
        assertEquals("Quantidade : 12", tela.textos.get(17).texto);
        assertEquals("Valor Total: 18.00", tela.textos.get(18).texto);

        // Neither this empty name nor "Arroz" with "10.5" is counted: only "Feijao" raises the
        // count to 13 and the total to 18.00 + 2.00 = 20.00.
        display.ApresentaListaCompras("", "1.00");
        display.ApresentaListaCompras("Arroz", "10.5");
        display.ApresentaListaCompras("Feijao", "2.00");
        sincroniza();
        assertTrue(tela.textos.get(5).texto.startsWith("13  Feijao"));
        assertEquals("Quantidade : 13", tela.textos.get(17).texto);
        assertEquals("Valor Total: 20.00", tela.textos.get(18).texto);
    }

    @Test
    public void formasDePagamentoNoLayout() {
        // Adding a payment form before the layout exists returns -1.
        assertEquals(-1, display.AdicionaFormaPagamento(1, "5.00"));

        display.InicializaLayoutPagamento("10.00", "0.00", "10.00");
        assertEquals(0, display.AdicionaFormaPagamento(1, "5.00"));
        // Repeating form 1 is rejected, and form 5 is rejected after four were added.
        assertEquals(-1, display.AdicionaFormaPagamento(1, "1.00"));
        assertEquals(0, display.AdicionaFormaPagamento(2, "3.00"));
        assertEquals(0, display.AdicionaFormaPagamento(3, "1.00"));
        assertEquals(0, display.AdicionaFormaPagamento(4, "1.00"));
        assertEquals(-1, display.AdicionaFormaPagamento(5, "1.00"));
        sincroniza();
        // Rows are 30 apart: form 1 on id 9 at y 188, form 2 on id 10 at 218, form 4 on id 12 at
        // 278, and id 7 sits above them at 158.
        assertEquals(188, tela.textos.get(9).y);
        assertTrue(tela.textos.get(9).texto.startsWith("Dinheiro"));
        assertEquals(218, tela.textos.get(10).y);
        assertEquals(278, tela.textos.get(12).y);
        assertTrue(tela.textos.get(12).texto.startsWith("PIX"));
        assertEquals(158, tela.textos.get(7).y);
    }
}
