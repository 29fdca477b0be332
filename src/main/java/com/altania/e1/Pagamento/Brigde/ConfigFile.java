/*
 * Holds the Bridge's terminal address, two ports, response timeout and password settings in
 * memory, and mirrors them to one JSON file in external storage. readConfigs loads all six values,
 * and writeConfigs replaces the file with the current values under the same six keys, so a write
 * followed by a read restores the same state. Both methods report failure as false and log it
 * instead of throwing.
 */
package com.altania.e1.Pagamento.Brigde;

import android.os.Environment;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Configuração da Bridge (terminal, portas, timeout em segundos e hash da senha), guardada em JSON
 * no armazenamento externo.
 */
class ConfigFile {

    private static final String TAG = "ConfigFile";
    private static final String NOME_ARQUIVO = "E1_Bridge_Config.json";

    /**
     * Until readConfigs succeeds or a setter runs, the text fields are empty and the numbers and
     * flag hold Java defaults: 0 and false.
     */
    private String ipTerminal = "";
    private int portaTransacao, portaStatus, timeoutResposta;
    private String senha = "";
    private boolean senhaHabilitada;

    /**
     * The path is rebuilt on every call from the external storage root, so reads and writes target
     * the same file name there.
     */
    private File arquivo() {
        return new File(Environment.getExternalStorageDirectory(), NOME_ARQUIVO);
    }

    boolean readConfigs() {
        File arquivo = arquivo();
        // A missing file returns false and leaves every field as it was.
        if (!arquivo.isFile())
            return false;

        try {
            // A missing key or wrong type throws; fields assigned before the failing key keep
            // their new values, so a partly read file leaves mixed state while returning false.
            JSONObject json = new JSONObject(new String(Files.readAllBytes(arquivo.toPath()), StandardCharsets.UTF_8));
            ipTerminal = json.getString("ipTerminal");
            portaTransacao = json.getInt("portaTransacao");
            portaStatus = json.getInt("portaStatus");
            timeoutResposta = json.getInt("timeoutResposta");
            senha = json.getString("senha");
            senhaHabilitada = json.getBoolean("senhaHabilitada");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Erro ao ler " + arquivo + ": " + e);
            return false;
        }
    }

    boolean writeConfigs() {
        File arquivo = arquivo();
        // FileOutputStream truncates the file on opening, so a failure after this point leaves the
        // file without its old contents; try-with-resources still closes the stream.
        try (OutputStream out = new FileOutputStream(arquivo)) {
            JSONObject json = new JSONObject();
            json.put("ipTerminal", ipTerminal);
            json.put("portaTransacao", portaTransacao);
            json.put("portaStatus", portaStatus);
            json.put("timeoutResposta", timeoutResposta);
            json.put("senha", senha);
            json.put("senhaHabilitada", senhaHabilitada);
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Erro ao gravar " + arquivo + ": " + e);
            return false;
        }
    }

    String getIpTerminal() {
        return ipTerminal;
    }

    void setIpTerminal(String ipTerminal) {
        this.ipTerminal = ipTerminal;
    }

    int getPortaTransacao() {
        return portaTransacao;
    }

    void setPortaTransacao(int portaTransacao) {
        this.portaTransacao = portaTransacao;
    }

    int getPortaStatus() {
        return portaStatus;
    }

    void setPortaStatus(int portaStatus) {
        this.portaStatus = portaStatus;
    }

    int getTimeoutResposta() {
        return timeoutResposta;
    }

    void setTimeoutResposta(int timeoutResposta) {
        this.timeoutResposta = timeoutResposta;
    }

    String getSenha() {
        return senha;
    }

    void setSenha(String senha) {
        this.senha = senha;
    }

    boolean isSenhaHabilitada() {
        return senhaHabilitada;
    }

    void setSenhaHabilitada(boolean senhaHabilitada) {
        this.senhaHabilitada = senhaHabilitada;
    }
}
