/*
 * Stand-in (stubs/) for the native serial-port library: it opens the device file's input and output
 * streams and does no native configuration, so the baud rate and flow control are ignored.
 */
package com.serialport.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialPort {

    private final File dispositivo;
    private FileInputStream entrada;
    private FileOutputStream saida;

    public SerialPort(File dispositivo, int baudRate, int flowControl) {
        this.dispositivo = dispositivo;
    }

    public boolean openSerialPort() {
        try {
            entrada = new FileInputStream(dispositivo);
            saida = new FileOutputStream(dispositivo);
            return true;
        } catch (IOException e) {
            closeSerialPort();
            return false;
        }
    }

    public FileInputStream getFileInputStream() {
        return entrada;
    }

    public int read(byte[] buffer, int tamanho) throws IOException {
        return entrada.read(buffer, 0, tamanho);
    }

    public int write(byte[] buffer, int tamanho) {
        try {
            saida.write(buffer, 0, tamanho);
            return tamanho;
        } catch (IOException e) {
            return -1;
        }
    }

    // descarta a entrada pendente
    public void tcflush() throws IOException {
        byte[] descarte = new byte[256];
        while (entrada.available() > 0)
            entrada.read(descarte, 0, Math.min(descarte.length, entrada.available()));
    }

    public void closeSerialPort() {
        try {
            if (entrada != null)
                entrada.close();
            if (saida != null)
                saida.close();
        } catch (IOException e) {
            // já fechado
        }
        entrada = null;
        saida = null;
    }
}
