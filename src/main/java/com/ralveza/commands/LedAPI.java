package com.ralveza.commands;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.ralveza.io.PL2303gAPI;
import com.ralveza.io.SerialAPI;
import com.ralveza.utils.ByteUtils;
import com.ralveza.utils.LogUtils;

import java.io.File;

/**
 * Conexão com o display: a porta "USB" usa o adaptador PL2303 (PL2303gAPI); qualquer outra porta é
 * um arquivo de dispositivo serial (SerialAPI).
 */
public class LedAPI {

    private static final String TAG = "LedAPI";
    private static final String PERMISSAO_USB = "com.ralveza.USB_PERMISSION";

    private final Context context;
    protected String serialPort = "";
    protected int baudRate;
    private int flag;
    private PL2303gAPI usb;
    private SerialAPI serial;

    public LedAPI(Context context) {
        this.context = context;
    }

    // 0 conectado, -1 falha
    public int connect(String porta, int baudRate, int flag) {
        // Closes whichever link is open. Its -1 when nothing was open is ignored.
        disconnect();
        // abreSerial reads serialPort and flag from the fields, so they must be set before the
        // port is opened.
        this.serialPort = porta;
        this.baudRate = baudRate;
        this.flag = flag;

        if ("USB".equals(porta)) {
            usb = new PL2303gAPI((UsbManager) context.getSystemService(Context.USB_SERVICE), context, PERMISSAO_USB);
            // On a failed open usb goes back to null, so isConnect reports false and connect
            // returns -1.
            if (usb.openUsbSerial(baudRate, flag) != 0)
                usb = null;
        } else {
            serial = abreSerial(baudRate);
        }
        LogUtils.i(TAG, "connect " + porta + " " + baudRate + ": " + isConnect());
        return isConnect() ? 0 : -1;
    }

    // -1 quando não havia conexão
    public int disconnect() {
        if (!isConnect())
            return -1;
        if (usb != null)
            usb.closeUsbSerial();
        if (serial != null)
            serial.closeDevice();
        usb = null;
        serial = null;
        return 0;
    }

    public boolean isConnect() {
        return usb != null || serial != null;
    }

    // envia tamanho bytes a partir de offset; 0 em caso de sucesso
    public int write(byte[] dados, int offset, int tamanho, int timeout) {
        // The USB path sends a copy of exactly the slice. This throws if offset + tamanho exceeds
        // dados.length.
        if (usb != null)
            return usb.writeDataToSerial(ByteUtils.copy(dados, offset, tamanho));
        if (serial != null)
            return serial.writeBuffer(dados, offset, offset + tamanho, timeout) == tamanho ? 0 : -1;
        return -1;
    }

    /**
     * Lê até tamanho bytes, ou até o byte final quando checkEnd. Retorna o número de bytes lidos,
     * ou negativo em erro ou timeout.
     */
    public int read(byte[] buf, int offset, int tamanho, int timeout, boolean checkEnd, byte endByte) {
        if (usb != null)
            return usb.readDataFromSerial(buf, offset, tamanho, timeout, checkEnd, endByte);
        if (serial == null)
            return -1;

        long limite = System.currentTimeMillis() + timeout;
        // parte holds the whole request. Each pass asks only for the bytes still missing, so buf
        // is never written past offset + tamanho.
        byte[] parte = new byte[tamanho];
        int total = 0;
        // With checkEnd, only the last byte received so far is compared with endByte. An endByte
        // earlier in a chunk does not stop the loop.
        while (total < tamanho && !(checkEnd && total > 0 && buf[offset + total - 1] == endByte)) {
            int restante = (int) (limite - System.currentTimeMillis());
            // A timeout returns -2 even when some bytes already arrived; those bytes stay in buf.
            // With timeout 0 and tamanho > 0 this happens at once.
            if (restante <= 0)
                return -2;
            // sem dados no tempo de readBuffer, tenta de novo até o limite
            int lidos = serial.readBuffer(parte, 0, tamanho - total, restante);
            if (lidos > 0) {
                System.arraycopy(parte, 0, buf, offset + total, lidos);
                total += lidos;
            }
        }
        return total;
    }

    public int setBaudrate(int baudRate) {
        if (usb != null)
            return usb.setBaudRate(baudRate);
        if (serial == null)
            return -1;
        // a porta serial recebe a velocidade ao abrir
        serial.closeDevice();
        // If reopening at the new speed fails, serial becomes null and the link counts as
        // disconnected.
        serial = abreSerial(baudRate);
        return isConnect() ? 0 : -1;
    }

    private SerialAPI abreSerial(int baudRate) {
        SerialAPI porta = new SerialAPI(new File(serialPort), baudRate, flag);
        return porta.openDevice() == 0 ? porta : null;
    }

    public void clearbuffer() {
        if (usb != null)
            usb.clear();
        if (serial != null)
            serial.clear();
    }
}
