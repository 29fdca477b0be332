/*
 * Drives Dsp500API over a serial pty pair against DisplaySimulado and checks the command the
 * simulated display decoded for each call. The setup starts socat, connects the display to one end
 * and the API to the other. Each test then makes calls that must return true and compares
 * tela.comandos, read through comandosRecebidos, with the expected list in call order. The
 * teardown disconnects the API before killing socat, so in versaoDoLcdPelaSerial, which has
 * already disconnected, that extra disconnect result is ignored.
 */
package com.ralveza.commands;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import simulador.DisplaySimulado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Dsp220API e Dsp500API pela porta serial (SerialAPI), com o display simulado na outra ponta de um
 * par de pty criado pelo socat.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplaySerialTest {

    /**
     * Gives each test its own directory for the two pty links, so tests don't share link names,
     * and the directory is deleted after each test.
     */
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    /**
     * Both pty ends exist only while this process runs, so destroying it in desconecta closes the
     * pair.
     */
    private Process socat;
    /**
     * JUnit creates a new instance for each test, so each test starts with a new simulator.
     */
    private final DisplaySimulado tela = new DisplaySimulado();
    private Dsp500API dsp;

    @Before
    public void conecta() throws Exception {
        File porta = new File(pasta.getRoot(), "porta"), outraPonta = new File(pasta.getRoot(), "display");
        // rawer puts both ptys in raw mode without echo, so command bytes pass through unchanged,
        // and each link= makes socat create a named symlink to its end.
        socat = new ProcessBuilder("socat", "pty,rawer,link=" + porta, "pty,rawer,link=" + outraPonta).start();
        // socat creates the links asynchronously, so this waits up to 200 × 10 ms = 2 s for both.
        // If they never appear, the loop simply ends and opening the file on the next line throws.
        for (int i = 0; i < 200 && !(porta.exists() && outraPonta.exists()); i++)
            Thread.sleep(10);
        // The display reads and writes the same pty end, so one path is opened twice, once for
        // each direction.
        tela.conectar(new FileInputStream(outraPonta), new FileOutputStream(outraPonta));

        dsp = new Dsp500API(RuntimeEnvironment.getApplication());
        // The API must return 0 here for the connect to succeed. 9600 is the baud rate.
        assertEquals(0, dsp.connect(porta.getPath(), 9600, 0));
    }

    @After
    public void desconecta() {
        dsp.disconnect();
        socat.destroy();
    }

    // os comandos lidos pelo display até a consulta da versão, que garante que todos chegaram
    private List<String> comandosRecebidos() {
        // The LCD version is checked here against the simulator's constant before the log is read.
        assertEquals(DisplaySimulado.VERSAO_LCD, dsp.DSP_GetFirmwareVersion_LCD());
        // Copied so that removing the query entry below leaves the simulator's own list unchanged.
        List<String> comandos = new ArrayList<String>(tela.comandos);
        assertEquals("versao LCD", comandos.remove(comandos.size() - 1));
        return comandos;
    }

    @Test
    public void versaoDoLcdPelaSerial() {
        assertTrue(dsp.isConnect());
        assertEquals(DisplaySimulado.VERSAO_LCD, dsp.DSP_GetFirmwareVersion_LCD());
        assertEquals(0, dsp.disconnect());
        // After disconnect, the query gives 0 instead of the version, and a second disconnect
        // gives -1.
        assertEquals(0, dsp.DSP_GetFirmwareVersion_LCD());
        assertEquals(-1, dsp.disconnect());
    }

    @Test
    public void textoECursorDoVfd() {
        assertTrue(dsp.DSP_Dispay("ABC", ""));
        assertTrue(dsp.DSP_Dispay_At("XY", "", 3, 1));
        assertTrue(dsp.DSP_Dispay_UpperLineScroll("rolando", ""));
        assertTrue(dsp.DSP_MoveCursorLeft());
        assertTrue(dsp.DSP_MoveCursorRight());
        assertTrue(dsp.DSP_MoveCursorUp());
        assertTrue(dsp.DSP_MoveCursorDown());
        assertTrue(dsp.DSP_MoveCursorHome());
        assertTrue(dsp.DSP_MoveCursorEndLeft());
        assertTrue(dsp.DSP_MoveCursorEndRight());
        assertTrue(dsp.DSP_MoveCursorEnd());
        assertTrue(dsp.DSP_MoveCursor(5, 2));
        assertTrue(dsp.DSP_Init());
        assertTrue(dsp.DSP_ClearScreen());
        assertTrue(dsp.DSP_ClearLine());

        // Each call adds entries in call order. For example, DSP_Dispay_At("XY", "", 3, 1) logs
        // the cursor move "US $ 3,1" before "texto:XY", so it produces two entries.
        assertEquals(Arrays.asList("texto:ABC", "US $ 3,1", "texto:XY", "ESC Q D rolando",
                "BS", "HT", "US LF", "LF", "HOM", "CR", "US CR", "US B", "US $ 5,2",
                "ESC @", "CLR", "CAN"), comandosRecebidos());
    }

    @Test
    public void ajustesDoVfd() {
        assertTrue(dsp.DSP_SetWelMessage_1("Bem-vindo", ""));
        assertTrue(dsp.DSP_SetWelMessage_2("Linha dois", ""));
        assertTrue(dsp.DSP_SetWelMessage_2_Scroll(true));
        assertTrue(dsp.DSP_SetCommandSet(1));
        assertTrue(dsp.DSP_SetCharset(2));
        assertTrue(dsp.DSP_ChangeCharset(3));
        assertTrue(dsp.DSP_SetCodepage(17));
        assertTrue(dsp.DSP_ChangeCodepage(17));
        assertTrue(dsp.DSP_SetBlink(30));
        assertTrue(dsp.DSP_SetBrightness(4));
        assertTrue(dsp.DSP_SetBaudRate(5));
        assertTrue(dsp.DSP_Restart());
        assertTrue(dsp.DSP_Restore());

        assertEquals(Arrays.asList("boas-vindas 1 " + String.format("%-20s", "Bem-vindo"),
                "boas-vindas 2 " + String.format("%-60s", "Linha dois"), "rolagem 1",
                "STX 43 49", "STX 05 2", "ESC R 3", "STX 06 17", "ESC t 17", "US E 30", "US X 4",
                "STX 42 53", "reinicia", "restaura 0"), comandosRecebidos());
    }

    @Test
    public void consultasDeModeloEVersaoDoVfd() {
        // Only the replies are checked here, and comandosRecebidos is not called, so the display's
        // log is not compared.
        assertEquals(DisplaySimulado.MODELO, dsp.DSP_GetModel());
        assertEquals(DisplaySimulado.VERSAO_VFD, dsp.DSP_GetFirmwareVersion_VFD());
    }

    @Test
    public void ajustesDoLcd() {
        assertTrue(dsp.DSP_SetHeaderType(1));
        assertTrue(dsp.DSP_SetDisplayStyle(0));
        assertTrue(dsp.DSP_SetLines(4));
        assertTrue(dsp.DSP_SetBodyDefaultText("Linha 1", "Linha 2", "Linha 3", "Linha 4", ""));
        assertTrue(dsp.DSP_SetTextColor_Header(0x112233));
        assertTrue(dsp.DSP_SetTextColor_Central(0x445566));
        assertTrue(dsp.DSP_SetTextColor_Footer(0x778899));
        assertTrue(dsp.DSP_SetBackGroundColor_Header(0xAABBCC));
        assertTrue(dsp.DSP_SetBackGroundColor_Central(0xDDEEFF));
        assertTrue(dsp.DSP_SetBackGroundColor_Footer(0x010203));
        assertTrue(dsp.DSP_ShowQrCode("abc", 100, 100));
        assertTrue(dsp.DSP_ShowQrCodeOnPicture("def", 80, 80));
        assertTrue(dsp.DSP_ShowPicture(3));
        assertTrue(dsp.DSP_SetPlayed(2));
        assertTrue(dsp.DSP_SetPlayInterval(10));
        assertTrue(dsp.DSP_SetStandbyTime(5));

        // DSP_SetDisplayStyle is expected to log two entries, the style and then "reinicia". Each
        // of the four body lines is padded to 20 characters. Colours appear as #RRGGBB with
        // leading zeros kept, for example 0x010203 as #010203.
        assertEquals(Arrays.asList("cabecalho 1", "estilo 3", "reinicia", "linhas 4",
                "texto padrao " + String.format("%-20s%-20s%-20s%-20s", "Linha 1", "Linha 2", "Linha 3", "Linha 4"),
                "cor texto cabecalho #112233", "cor texto centro #445566", "cor texto rodape #778899",
                "cor fundo cabecalho #AABBCC", "cor fundo centro #DDEEFF", "cor fundo rodape #010203",
                "qrcode 100x100 abc", "qrcode sobre imagem 80x80 def", "imagem 3", "imagem em exibicao 2",
                "intervalo 10", "espera 5"), comandosRecebidos());
    }

    @Test
    public void cirilicoSaiNaPaginaCp866() {
        assertTrue(dsp.DSP_Dispay("Привет", ""));
        // The Cyrillic text is encoded by the API for the serial link and decoded by the
        // simulator, so the logged text must equal the input exactly.
        assertEquals(Arrays.asList("texto:Привет"), comandosRecebidos());
    }
}
