/*
 * Stand-in (stubs/) for Prolific's PL2303G USB serial driver: an adapter that is always plugged in
 * and permitted, with the display stand-in (simulador.DisplaySimulado) attached in process through
 * two pipes from InitByBaudRate until end().
 */
package tw.com.prolific.driver.pl2303g;

import android.content.Context;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;

import simulador.DisplaySimulado;

public class PL2303GDriver {

    public enum BaudRate {
        B2400, B4800, B9600, B19200, B38400, B57600, B115200, B230400, B460800, B614400, B921600,
        B1228800, B2457600, B3000000, B6000000, B12000000
    }

    public enum DataBits { D8 }

    public enum Parity { NONE }

    public enum StopBits { S1 }

    public enum FlowControl { OFF, RTSCTS, RFRCTS, DTRDSR, RTSCTSDTRDSR, XONXOFF }

    // o display ligado ao adaptador; guarda a tela entre conexões
    public static final DisplaySimulado display = new DisplaySimulado();

    private Pipe.SinkChannel paraDisplay;
    private Pipe.SourceChannel doDisplay;
    private int timeoutLeitura = 100;

    public PL2303GDriver(UsbManager usbManager, Context context, String acaoPermissao) {
    }

    public boolean PL2303USBFeatureSupported() {
        return true;
    }

    public boolean enumerate() {
        return true;
    }

    /**
     * This check, like the other checks above and below it, is fixed at true whatever is plugged
     * in, while the real driver reports the actual USB state.
     */
    public boolean isConnected() {
        return true;
    }

    public boolean PL2303Device_IsHasPermission() {
        return true;
    }

    public boolean PL2303Device_IsSupportChip() {
        return true;
    }

    public boolean InitByBaudRate(BaudRate baudRate, int timeout) {
        try {
            Pipe ida = Pipe.open(), volta = Pipe.open();
            volta.source().configureBlocking(false);
            paraDisplay = ida.sink();
            doDisplay = volta.source();
            display.conectar(Channels.newInputStream(ida.source()), Channels.newOutputStream(volta.sink()));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Every setting is ignored and 0 is returned, just as InitByBaudRate ignores its baud rate.
     * Bytes reach the display unchanged at any speed, unlike a real serial line, where mismatched
     * settings garble the data.
     */
    public int setup(BaudRate baudRate, DataBits dataBits, StopBits stopBits, Parity parity, FlowControl flowControl) throws IOException {
        return 0;
    }

    public void PL2303Device_SetCommTimeouts(int timeout) {
        timeoutLeitura = timeout;
    }

    public int write(byte[] buffer, int tamanho) {
        try {
            return paraDisplay.write(ByteBuffer.wrap(buffer, 0, tamanho));
        } catch (Exception e) {
            return -1;
        }
    }

    // espera até timeoutLeitura ms pelos primeiros bytes; 0 quando nada chegou
    public int read(byte[] buffer) {
        try {
            ByteBuffer destino = ByteBuffer.wrap(buffer);
            long limite = System.currentTimeMillis() + timeoutLeitura;
            int lidos;
            while ((lidos = doDisplay.read(destino)) == 0 && System.currentTimeMillis() < limite)
                Thread.sleep(2);
            return Math.max(lidos, 0);
        } catch (Exception e) {
            return -1;
        }
    }

    public void end() {
        try {
            if (paraDisplay != null)
                paraDisplay.close();
            if (doDisplay != null)
                doDisplay.close();
        } catch (IOException e) {
            // já fechado
        }
    }
}
