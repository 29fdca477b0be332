/*
 * Bridges the app to a payment terminal reached over TCP. At construction it loads the terminal
 * IP, two ports, a response timeout and a password digest from ConfigFile into fields. Each public
 * call validates its input, builds a JSON request and returns a JSON envelope holding
 * e1_bridge_code and e1_bridge_msg. Before a request goes out, comm2terminal reads the status port
 * to check whether the terminal is busy or its screen is locked. It then sends the request framed
 * by 0x02 and 0x03 on the transaction port, reads an acknowledgement, and waits up to the timeout
 * for the final reply. The Ref and Arq variants copy the envelope into a StringRef or a file and
 * return its code as an int.
 */
package com.altania.e1.Pagamento.Brigde;

import android.os.Environment;
import android.util.Log;

import com.altania.e1.Impressora.Utilidades.RetornoPOS;
import com.altania.e1.Impressora.Utilidades.StringRef;
import com.altania.e1.Impressora.XML.ImplementacaoOBJXMLCANCELAMENTO;
import com.altania.e1.Impressora.XML.ImplementacaoOBJXMLNFCE;
import com.altania.e1.Impressora.XML.ImplementacaoOBJXMLSAT;
import com.altania.e1.Pagamento.Utils;

import java.io.File;
import java.io.FileWriter;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one status socket and one transaction socket. checkSocket refuses to start a new query or
 * transaction while the matching socket still reports itself connected.
 */
class ImplementacaoBridge implements InterfaceBridge {

    public static final String TAG = "ImplementacaoBridge";
    /**
     * Settings store. It is read once in the constructor and rewritten by the setters only when
     * they are asked to save.
     */
    private final ConfigFile configFile;
    /**
     * statusSocket serves short reads on portaStatus. transactionSocket carries requests on
     * portaTransacao and is closed on every exit from comm2terminal after it connects.
     */
    private final TcpSocket statusSocket, transactionSocket;
    private String ipTerminal;
    /**
     * timeoutResposta is kept in milliseconds, while GetTimeout, SetTimeout and ConfigFile work in
     * seconds.
     */
    private int portaTransacao, portaStatus, timeoutResposta;
    /**
     * Set through SetSenha, senha is either empty or a 64-character hex SHA-256 digest: SetSenha
     * either hashes the input or requires it in that form.
     */
    private String senha;
    private boolean senhaHabilitada;

    /**
     * Defaults are assigned first so the object works even when the config file cannot be read. In
     * that case the constructor returns early with an empty ipTerminal, and each call that reaches
     * checkSocket then fails with -1206.
     */
    ImplementacaoBridge() {
        this.configFile = new ConfigFile();
        this.statusSocket = new TcpSocket();
        this.transactionSocket = new TcpSocket();
        this.ipTerminal = "";
        this.portaTransacao = 3000;
        this.portaStatus = 3001;
        this.timeoutResposta = 180000;
        this.senha = "";
        this.senhaHabilitada = false;

        if (!configFile.readConfigs()) {
            Log.e(TAG, "Erro ao ler arquivo de configuracao");
            return;
        }

        Log.d(TAG, "Arquivo de configuracao lido com sucesso");

        // salvar=false keeps loading from writing the file back. A rejected value leaves the
        // default in place, and only its JSON error is logged.
        String server = SetServer(configFile.getIpTerminal(), configFile.getPortaTransacao(), configFile.getPortaStatus(), false);
        if (getCodeFromJson(server) != 0)
            Log.d(TAG, server);
        String to = SetTimeout(configFile.getTimeoutResposta(), false);
        if (getCodeFromJson(to) != 0)
            Log.d(TAG, to);
        // hash=false: the stored value is already a digest, so SetSenha only checks its form
        // instead of hashing it again.
        String pwd = SetSenha(configFile.getSenha(), configFile.isSenhaHabilitada(), false);
        if (getCodeFromJson(pwd) != 0)
            Log.d(TAG, pwd);

        Log.d(TAG, String.format("ipTerminal: %s", this.ipTerminal));
        Log.d(TAG, String.format("portaTransacao: %d", this.portaTransacao));
        Log.d(TAG, String.format("portaStatus: %d", this.portaStatus));
        Log.d(TAG, String.format("timeoutResposta: %d", this.timeoutResposta));
        // Only whether a password is set is logged, never the digest itself.
        Log.d(TAG, String.format("senha: %s", this.senha.isEmpty() ? "" : "***"));
        Log.d(TAG, String.format("senhaHabilitada: %s", this.senhaHabilitada ? "true" : "false"));
    }

    @Override
    public String GetServer() {
        // The content is the three settings joined by '|', such as IP|3000|3001, placed in
        // e1_bridge_msg with code 0.
        return getJsonString(0, ipTerminal + '|' + portaTransacao + '|' + portaStatus, null);
    }

    @Override
    public String SetServer(String ipTerminal, int portaTransacao, int portaStatus, boolean salvar) {
        Utils.logarParametros(TAG, ipTerminal, String.valueOf(portaTransacao), String.valueOf(portaStatus));

        // Accepts only dotted-decimal IPv4 with each octet from 0 to 255. A leading zero such as
        // 01 is allowed by [01]?, while 256 or a host name fails with -1201.
        String regexStr = "^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
        Pattern pattern = Pattern.compile(regexStr);
        Matcher matcher = pattern.matcher(ipTerminal);
        if (!matcher.matches()) {
            return getJsonString(-1201, "IP informado para o terminal não é um IPv4 válido", null);
        }

        // Zero selects the default port: 3000 for transactions and 3001 for status. This is
        // applied before the range checks.
        if (portaTransacao == 0)
            portaTransacao = 3000;
        if (portaStatus == 0)
            portaStatus = 3001;

        if (portaTransacao < 1 || portaTransacao > 65535) {
            return getJsonString(-1202, "Porta de transação informada é inválida", null);
        }

        if (portaStatus < 1 || portaStatus > 65535) {
            return getJsonString(-1203, "Porta de status informada é inválida", null);
        }

        // The comparison runs after the defaults, so portaTransacao 0 and portaStatus 3000 also
        // collide and give -1204.
        if (portaTransacao == portaStatus) {
            return getJsonString(-1204, "Portas de transação e de status não são distintas", null);
        }

        this.ipTerminal = ipTerminal;
        this.portaTransacao = portaTransacao;
        this.portaStatus = portaStatus;

        // Only the Ref and Arq variants pass salvar=true; the constructor passes false.
        if (salvar) {
            configFile.setIpTerminal(this.ipTerminal);
            configFile.setPortaTransacao(this.portaTransacao);
            configFile.setPortaStatus(this.portaStatus);
            configFile.writeConfigs();

            Log.d(TAG, "Arquivo de configuracao atualizado com sucesso");
        }

        return getJsonString(0, "Sucesso", null);
    }

    @Override
    public String SetSenha(String senha, boolean senhaHabilitada, boolean hash) {
        Utils.logarParametros(TAG, String.valueOf(senhaHabilitada));

        // A null password fails with -1207 before any other check.
        if(senha == null)
            return getJsonString(-1207, "Parâmetro senha não pode ser null", null);

        // An empty password is accepted only when protection is disabled; otherwise the call fails
        // with -1208.
        if (senha.isEmpty() && senhaHabilitada) {
            return getJsonString(-1208, "Senha do terminal não foi informada", null);
        }

        // With hash=false the value must be empty or exactly 64 hex characters, the length of a
        // SHA-256 hex digest.
        if (!hash && !senha.isEmpty() && (senha.length() != 64 || !isHex(senha)))
            return getJsonString(-9999, "Senha do terminal indefinida", null);

        if (hash) {
            try {
                if (!senha.isEmpty())
                    senha = Utils.sha256hex(senha);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                Log.e(TAG, "Error: " + e.toString());
                return getJsonString(-9999, e.toString(), null);
            }

            // Digests are compared, so setting the same password and flag a second time fails with
            // -1209 and writes nothing.
            if (this.senha.equals(senha) && this.senhaHabilitada == senhaHabilitada)
                return getJsonString(-1209, "Configuração de senha solicitada já está em uso", null);
        }

        this.senha = senha;
        this.senhaHabilitada = senhaHabilitada;

        // Persistence happens only on the hash path, which is the path SetSenhaRef and SetSenhaArq
        // take.
        if (hash) {
            configFile.setSenha(this.senha);
            configFile.setSenhaHabilitada(this.senhaHabilitada);
            configFile.writeConfigs();

            Log.d(TAG, "Arquivo de configuracao atualizado com sucesso");
        }

        return getJsonString(0, "Sucesso", null);
    }

    @Override
    public String GetTimeout() {
        // Converts milliseconds back to seconds, so 180000 is reported as 180.
        return getJsonString(0, Integer.toString(timeoutResposta / 1000), null);
    }

    @Override
    public String SetTimeout(int timeout, boolean salvar) {
        Utils.logarParametros(TAG, String.valueOf(timeout));

        // timeout is in seconds, and 0 selects 180 seconds. For example, 30 becomes 30000 and
        // fails with -1205, while 300 becomes 300000 and is stored.
        int to = timeout * 1000;
        if (to == 0)
            to = 180000;

        if (to < 60000 || to > 600000) {
            return getJsonString(-1205, "Timeout informado não está entre 1 e 10 minutos", null);
        }

        this.timeoutResposta = to;

        if (salvar) {
            // Saved back in seconds, the same unit the constructor reads.
            configFile.setTimeoutResposta(this.timeoutResposta / 1000);
            configFile.writeConfigs();

            Log.d(TAG, "Arquivo de configuracao atualizado com sucesso");
        }

        return getJsonString(0, "Sucesso", null);
    }

    @Override
    public String ConsultarStatus() {
        RetornoPOS retornoPOS = new RetornoPOS(-1);
        String retorno = queryStatus(retornoPOS);
        if (retornoPOS.getValor() < 0)
            return retorno;

        retorno = queryStatus(retornoPOS.getValor());
        return getJsonString(retornoPOS.getValor(), retorno, null);
    }

    @Override
    public String ConsultarUltimaTransacao(String pdv) {
        Utils.logarParametros(TAG, pdv);

        // Operation 100 takes the special-operation path, where params hold only pdv. The
        // remaining fixed arguments pass validation but are not put into the request for 100.
        return doSpecialOperation(100, pdv, "</>", "........................................................................................................................................................................................................................................................................................................................................................", 0, ".", "", false);
    }

    @Override
    public String ImprimirCupomSat(String xml) {
        Utils.logarParametros(TAG, xml);

        try {
            // If translation throws, the stack trace is printed and the xml is sent as received.
            xml = ImplementacaoOBJXMLSAT.TradutorXMLSAT(xml);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Maps to operation 101, for which only xml goes into params; the fixed assQRCode and csc
        // are validated but not sent.
        return imprimirCupomFiscal(xml, "........................................................................................................................................................................................................................................................................................................................................................", 0, ".", 1);
    }

    @Override
    public String ImprimirCupomSatCancelamento(String xml, String assQRCode) {
        Utils.logarParametros(TAG, xml, assQRCode);

        try {
            xml = ImplementacaoOBJXMLCANCELAMENTO.TradutorXMLCancelamentoSAT(xml);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Operation 102 sends assQRCode with the xml, so assQRCode must be non-null and exactly
        // 344 characters.
        return imprimirCupomFiscal(xml, assQRCode, 0, ".", 2);
    }

    @Override
    public String ImprimirCupomNfce(String xml, int indexcsc, String csc) {
        Utils.logarParametros(TAG, xml, String.valueOf(indexcsc), csc);

        try {
            xml = ImplementacaoOBJXMLNFCE.TradutorXMLNFCe(xml);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Operation 103 sends indexcsc and csc with the xml, and csc must be non-empty.
        return imprimirCupomFiscal(xml, "........................................................................................................................................................................................................................................................................................................................................................", indexcsc, csc, 3);
    }

    @Override
    public String SetSenhaServer(String novaSenha, boolean novaSenhaHabilitada) {
        Utils.logarParametros(TAG, String.valueOf(novaSenhaHabilitada));

        // Operation 104 sends the new password as the SHA-256 hex digest made in checkSenha. pdv
        // is fixed to "0" and not sent, and this object's own senha field is left unchanged.
        return doSpecialOperation(104, "0", "</>", "........................................................................................................................................................................................................................................................................................................................................................", 0, ".", novaSenha, novaSenhaHabilitada);
    }

    @Override
    public String IniciaVenda(int idTransacao, String pdv, String valorTotal) {
        Utils.logarParametros(TAG, String.valueOf(idTransacao), pdv, valorTotal);

        // tipoCartao 0 means no card type is sent, because parseRequest omits zero fields.
        return vendaIn(idTransacao, pdv, valorTotal, 0, 0, 0);
    }

    @Override
    public String IniciaVendaDebito(int idTransacao, String pdv, String valorTotal) {
        Utils.logarParametros(TAG, String.valueOf(idTransacao), pdv, valorTotal);

        // Debit: financing and installments are passed as 0, and parseRequest sends them only for
        // credit anyway.
        return vendaIn(idTransacao, pdv, valorTotal, 2, 0, 0);
    }

    @Override
    public String IniciaVendaCredito(int idTransacao, String pdv, String valorTotal, int tipoFinanciamento, int numParcelas) {
        Utils.logarParametros(TAG, String.valueOf(idTransacao), pdv, valorTotal, String.valueOf(tipoFinanciamento), String.valueOf(numParcelas));

        // Credit (tipoCartao 1) is the only card type for which tipoFinanciamento and numParcelas
        // can reach the request.
        return vendaIn(idTransacao, pdv, valorTotal, 1, tipoFinanciamento, numParcelas);
    }

    /**
     * Operation 4 sends nsu, dataHora and valorTotal only when they are given. dataHora is
     * normalised to dd/MM/yyyy HH:mm:ss, so a bare date gains 00:00:00.
     */
    @Override
    public String IniciaCancelamentoVenda(int idTransacao, String pdv, String valorTotal, String dataHora, String nsu) {
        Utils.logarParametros(TAG, String.valueOf(idTransacao), pdv, valorTotal, dataHora, nsu);

        // 4: cancelamento de venda
        return transacionar(4, idTransacao, pdv, valorTotal, 0, 0, 0, nsu, dataHora);
    }

    @Override
    public String IniciaOperacaoAdministrativa(int idTransacao, String pdv, int operacao) {
        Utils.logarParametros(TAG, String.valueOf(idTransacao), pdv, String.valueOf(operacao));

        // Maps the public codes 0 to 5 to terminal operation numbers; for example, 3 becomes 24.
        // Any other value fails with -1221 before any network traffic.
        switch (operacao) {
            case 0: //ADM_MENU
                operacao = 2;
                break;
            case 1: //ADM_DESPERTADOR
                operacao = 15;
                break;
            case 2: //ADM_REIMPRESSAO
                operacao = 23;
                break;
            case 3: //ADM_TOTAIS_PARCIAIS
                operacao = 24;
                break;
            case 4: //ADM_ZERAR_TOTAIS_PARCIAIS
                operacao = 19;
                break;
            case 5: //ADM_ATUALIZAR_TABELAS
                operacao = 16;
                break;
            default:
                return getJsonString(-1221, "Parâmetro operacao inválido", null);
        }

        // Only idTransacao and pdv are sent, since parseRequest adds other fields only for
        // operations 1 and 4.
        return transacionar(operacao, idTransacao, pdv, "", 0, 0, 0, "", "");
    }

    /**
     * Each Ref variant returns the envelope's e1_bridge_code, or -1224 when ref is null.
     */
    @Override
    public int GetServerRef(StringRef ref) {
        return doCpy2Ref(GetServer(), ref);
    }

    /**
     * The Ref and Arq setters always persist, passing salvar or hash as true.
     */
    @Override
    public int SetServerRef(String ipTerminal, int portaTransacao, int portaStatus, StringRef ref) {
        return doCpy2Ref(SetServer(ipTerminal, portaTransacao, portaStatus, true), ref);
    }

    /**
     * hash=true: here the argument is the plain password, which is hashed and saved.
     */
    @Override
    public int SetSenhaRef(String senha, boolean senhaHabilitada, StringRef ref) {
        return doCpy2Ref(SetSenha(senha, senhaHabilitada, true), ref);
    }

    @Override
    public int GetTimeoutRef(StringRef ref) {
        return doCpy2Ref(GetTimeout(), ref);
    }

    @Override
    public int SetTimeoutRef(int timeout, StringRef ref) {
        return doCpy2Ref(SetTimeout(timeout, true), ref);
    }

    @Override
    public int ConsultarStatusRef(StringRef ref) {
        return doCpy2Ref(ConsultarStatus(), ref);
    }

    @Override
    public int ConsultarUltimaTransacaoRef(String pdv, StringRef ref) {
        return doCpy2Ref(ConsultarUltimaTransacao(pdv), ref);
    }

    @Override
    public int ImprimirCupomSatRef(String xml, StringRef ref) {
        return doCpy2Ref(ImprimirCupomSat(xml), ref);
    }

    @Override
    public int ImprimirCupomSatCancelamentoRef(String xml, String assQRCode, StringRef ref) {
        return doCpy2Ref(ImprimirCupomSatCancelamento(xml, assQRCode), ref);
    }

    @Override
    public int ImprimirCupomNfceRef(String xml, int indexcsc, String csc, StringRef ref) {
        return doCpy2Ref(ImprimirCupomNfce(xml, indexcsc, csc), ref);
    }

    @Override
    public int SetSenhaServerRef(String novaSenha, boolean novaSenhaHabilitada, StringRef ref) {
        return doCpy2Ref(SetSenhaServer(novaSenha, novaSenhaHabilitada), ref);
    }

    @Override
    public int IniciaVendaRef(int idTransacao, String pdv, String valorTotal, StringRef ref) {
        return doCpy2Ref(IniciaVenda(idTransacao, pdv, valorTotal), ref);
    }

    @Override
    public int IniciaVendaDebitoRef(int idTransacao, String pdv, String valorTotal, StringRef ref) {
        return doCpy2Ref(IniciaVendaDebito(idTransacao, pdv, valorTotal), ref);
    }

    @Override
    public int IniciaVendaCreditoRef(int idTransacao, String pdv, String valorTotal, int tipoFinanciamento, int numParcelas, StringRef ref) {
        return doCpy2Ref(IniciaVendaCredito(idTransacao, pdv, valorTotal, tipoFinanciamento, numParcelas), ref);
    }

    @Override
    public int IniciaCancelamentoVendaRef(int idTransacao, String pdv, String valorTotal, String dataHora, String nsu, StringRef ref) {
        return doCpy2Ref(IniciaCancelamentoVenda(idTransacao, pdv, valorTotal, dataHora, nsu), ref);
    }

    @Override
    public int IniciaOperacaoAdministrativaRef(int idTransacao, String pdv, int operacao, StringRef ref) {
        return doCpy2Ref(IniciaOperacaoAdministrativa(idTransacao, pdv, operacao), ref);
    }

    /**
     * Each Arq variant writes the envelope to a file under external storage and returns -1222 or
     * -1223 on a file error, otherwise the envelope's code.
     */
    @Override
    public int GetServerArq(String nomeArquivo) {
        return doCpy2Arq(GetServer(), nomeArquivo);
    }

    @Override
    public int SetServerArq(String ipTerminal, int portaTransacao, int portaStatus, String nomeArquivo) {
        return doCpy2Arq(SetServer(ipTerminal, portaTransacao, portaStatus, true), nomeArquivo);
    }

    @Override
    public int SetSenhaArq(String senha, boolean senhaHabilitada, String nomeArquivo) {
        return doCpy2Arq(SetSenha(senha, senhaHabilitada, true), nomeArquivo);
    }

    @Override
    public int GetTimeoutArq(String nomeArquivo) {
        return doCpy2Arq(GetTimeout(), nomeArquivo);
    }

    @Override
    public int SetTimeoutArq(int timeout, String nomeArquivo) {
        return doCpy2Arq(SetTimeout(timeout, true), nomeArquivo);
    }

    @Override
    public int ConsultarStatusArq(String nomeArquivo) {
        return doCpy2Arq(ConsultarStatus(), nomeArquivo);
    }

    @Override
    public int ConsultarUltimaTransacaoArq(String pdv, String nomeArquivo) {
        return doCpy2Arq(ConsultarUltimaTransacao(pdv), nomeArquivo);
    }

    @Override
    public int ImprimirCupomSatArq(String xml, String nomeArquivo) {
        return doCpy2Arq(ImprimirCupomSat(xml), nomeArquivo);
    }

    @Override
    public int ImprimirCupomSatCancelamentoArq(String xml, String assQRCode, String nomeArquivo) {
        return doCpy2Arq(ImprimirCupomSatCancelamento(xml, assQRCode), nomeArquivo);
    }

    @Override
    public int ImprimirCupomNfceArq(String xml, int indexcsc, String csc, String nomeArquivo) {
        return doCpy2Arq(ImprimirCupomNfce(xml, indexcsc, csc), nomeArquivo);
    }

    @Override
    public int SetSenhaServerArq(String novaSenha, boolean novaSenhaHabilitada, String nomeArquivo) {
        return doCpy2Arq(SetSenhaServer(novaSenha, novaSenhaHabilitada), nomeArquivo);
    }

    @Override
    public int IniciaVendaArq(int idTransacao, String pdv, String valorTotal, String nomeArquivo) {
        return doCpy2Arq(IniciaVenda(idTransacao, pdv, valorTotal), nomeArquivo);
    }

    @Override
    public int IniciaVendaDebitoArq(int idTransacao, String pdv, String valorTotal, String nomeArquivo) {
        return doCpy2Arq(IniciaVendaDebito(idTransacao, pdv, valorTotal), nomeArquivo);
    }

    @Override
    public int IniciaVendaCreditoArq(int idTransacao, String pdv, String valorTotal, int tipoFinanciamento, int numParcelas, String nomeArquivo) {
        return doCpy2Arq(IniciaVendaCredito(idTransacao, pdv, valorTotal, tipoFinanciamento, numParcelas), nomeArquivo);
    }

    @Override
    public int IniciaCancelamentoVendaArq(int idTransacao, String pdv, String valorTotal, String dataHora, String nsu, String nomeArquivo) {
        return doCpy2Arq(IniciaCancelamentoVenda(idTransacao, pdv, valorTotal, dataHora, nsu), nomeArquivo);
    }

    @Override
    public int IniciaOperacaoAdministrativaArq(int idTransacao, String pdv, int operacao, String nomeArquivo) {
        return doCpy2Arq(IniciaOperacaoAdministrativa(idTransacao, pdv, operacao), nomeArquivo);
    }

    /**
     * Every sale uses operation 1 and differs only in card type, financing and installments. nsu
     * and dataHora are empty, which their checks accept.
     */
    private String vendaIn(int idTransacao, String pdv, String valorTotal, int tipoCartao, int tipoFinanciamento, int numParcelas) {
        // 1: venda
        int operacao = 1;
        return transacionar(operacao, idTransacao, pdv, valorTotal, tipoCartao, tipoFinanciamento, numParcelas, "", "");
    }

    /**
     * Regular path: auxiliar_operacao is -1 and specialOperation=false, so parseRequest puts
     * operacao into the request and fills params from the sale fields.
     */
    private String transacionar(int operacao, int idTransacao, String pdv, String valorTotal, int tipoCartao, int tipoFinanciamento, int numParcelas, String nsu, String dataHora) {
        // Fails early with -1206 when no IP is set, or -1241 while the transaction socket is still
        // connected.
        String retorno = checkSocket(false);
        if (getCodeFromJson(retorno) != 0)
            return retorno;

        RetornoPOS retornoPOS = new RetornoPOS(-1);
        // On a validation failure the check's own code is returned with a generic message; for
        // example, -1212 for a non-numeric valorTotal.
        String requisicao = parseRequest(-1, operacao, idTransacao, pdv, "</>", "........................................................................................................................................................................................................................................................................................................................................................", 0, ".", "", false, valorTotal, tipoCartao, tipoFinanciamento, numParcelas, nsu, dataHora, false, "", retornoPOS);
        if (retornoPOS.getValor() != 0)
            return getJsonString(retornoPOS.getValor(), "Parâmetro inválido", null);

        return comm2terminal(requisicao);
    }

    /**
     * tipoCupom selects operation 101, 102 or 103, and any other value gives -1228. pdv is fixed
     * to "0" and is not sent for these operations.
     */
    private String imprimirCupomFiscal(String xml, String assQRCode, int indexcsc, String csc, int tipoCupom) {
        int operacao;

        switch (tipoCupom) {
            case 1:
                operacao = 101;
                break;
            case 2:
                operacao = 102;
                break;
            case 3:
                operacao = 103;
                break;
            default:
                return getJsonString(-1228, "Parâmetro tipoCupom inválido", null);
        }

        return doSpecialOperation(operacao, "0", xml, assQRCode, indexcsc, csc, "", false);
    }

    /**
     * Special path: operacao travels as auxiliar_operacao while the regular operation is -1.
     * idTransacao 0 and an empty valorTotal pass their checks, and the terminal's reply content
     * comes back in e1_bridge_msg.
     */
    private String doSpecialOperation(int operacao, String pdv, String xml, String assQRCode, int indexcsc, String csc, String novaSenha, boolean novaSenhaHabilitada) {
        //operacao != 105

        String retorno = checkSocket(false);
        if (getCodeFromJson(retorno) != 0)
            return retorno;

        RetornoPOS retornoPOS = new RetornoPOS(-1);
        String requisicao = parseRequest(operacao, -1, 0, pdv, xml, assQRCode, indexcsc, csc, novaSenha, novaSenhaHabilitada, "", 0, 0, 0, "", "", true, "", retornoPOS);
        if (retornoPOS.getValor() != 0)
            return getJsonString(retornoPOS.getValor(), "Parâmetro inválido", null);

        return comm2terminal(requisicao);
    }

    /**
     * consulta selects which socket's connected state to test. The result is an envelope, which
     * callers test with getCodeFromJson.
     */
    private String checkSocket(boolean consulta) {
        if (ipTerminal.isEmpty())
            return getJsonString(-1206, "IP do terminal não foi informado", null);

        if (consulta && statusSocket.isConnected())
            return getJsonString(-1231, "Já existe uma consulta de status em andamento", null);
        if (!consulta && transactionSocket.isConnected())
            return getJsonString(-1241, "Já existe uma transação em andamento", null);

        return getJsonString(0, "Sucesso", null);
    }

    /**
     * Reads a terminal reply as JSON with required code and content and optional
     * is_special_operation. On success retornoPOS receives the code and flag, and content is
     * returned. A missing required field sets -1 and returns an error text instead of content.
     */
    private String parseResponse(byte[] response, RetornoPOS retornoPOS) {
        int code = 0;
        boolean isSpecialOperation = false;
        String content;

        JSONObject jsonObject;
        try {
            // new String(response) decodes with the platform default charset.
            jsonObject = new JSONObject(new String(response));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.toString());

            retornoPOS.setValor(-1);

            return e.toString();
        }

        try {
            code = jsonObject.getInt("code");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "jsonCode invalido ou nao encontrado");

            retornoPOS.setValor(-1);

            return "Invalid JSON";
        }

        try {
            content = jsonObject.getString("content");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "jsonContent invalido ou nao encontrado");

            retornoPOS.setValor(-1);

            return "Invalid JSON";
        }

        // A missing flag is only logged and stays false, so the reply is treated as regular.
        try {
            isSpecialOperation = jsonObject.getBoolean("is_special_operation");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "isSpecialOperation invalido ou nao encontrado");
        }

        Log.d(TAG, "code: " + code);

        retornoPOS.setValor(code);
        retornoPOS.setSpecialOperation(isSpecialOperation);

        return content;
    }

    /**
     * Runs each check in a fixed order, and each one overwrites retornoPOS. The first failure
     * stops the method, leaves that check's code in retornoPOS and returns an empty request. On
     * success it builds {operation, params, password} and sets retornoPOS to 0.
     */
    private String parseRequest(int auxiliar_operacao, int operacao, int idTransacao, String pdv, String xml, String assQRCode, int indexcsc, String csc, String novaSenha, boolean novaSenhaHabilitada, String valorTotal, int tipoCartao, int tipoFinanciamento, int numParcelas, String nsu, String dataHora, boolean specialOperation, String auxiliar_parametro, RetornoPOS retornoPOS) {
        // One installment with tipoFinanciamento 1 is normalised to 0. Otherwise checkNumParcelas
        // would reject the 1 with -1216.
        if (numParcelas == 1 && tipoFinanciamento == 1)
            numParcelas = 0;

        idTransacao = checkIdTransacao(idTransacao, retornoPOS);
        if (retornoPOS.getValor() != 0) {
            Log.e(TAG, "Error validating idTransacao: " + retornoPOS);
            return "";
        }
        pdv = checkPdv(pdv, retornoPOS);
        if (retornoPOS.getValor() != 0) {
            Log.e(TAG, "Error validating pdv: " + retornoPOS);
            return "";
        }
        xml = checkXml(xml, retornoPOS);
        if (retornoPOS.getValor() != 0) {
            Log.e(TAG, "Error validating xml: " + retornoPOS);
            return "";
        }
        assQRCode = checkAssQRCode(assQRCode, retornoPOS);
        if (retornoPOS.getValor() != 0) {
            Log.e(TAG, "Error validating assQRCode: " + retornoPOS);
            return "";
        }
        indexcsc = checkIndexcsc(indexcsc, retornoPOS);
        if (retornoPOS.getValor() != 0) {
            Log.e(TAG, "Error validating indexcsc: " + retornoPOS);
            return "";
        }
        csc = checkCsc(csc, retornoPOS);
        if (retornoPOS.getValor() != 0) {
            Log.e(TAG, "Error validating csc: " + retornoPOS);
            return "";
        }
        // A non-empty novaSenha comes back as its SHA-256 hex digest and is sent in that form.
        novaSenha = checkSenha(novaSenha, novaSenhaHabilitada, retornoPOS);
        if (retornoPOS.getValor() != 0) {
            Log.e(TAG, "Error validating senha: " + retornoPOS);
            return "";
        }
        // An empty valorTotal becomes 0, which the builder below treats as not informed.
        long valorTotalLong = checkValorTotal(valorTotal, retornoPOS);
        if (retornoPOS.getValor() != 0) {
            Log.e(TAG, "Error validating valorTotal: " + retornoPOS);
            return "";
        }
        tipoCartao = checkTipoCartao(tipoCartao, retornoPOS);
        if (retornoPOS.getValor() != 0) {
            Log.e(TAG, "Error validating tipoCartao: " + retornoPOS);
            return "";
        }
        tipoFinanciamento = checkTipoFinanciamento(tipoFinanciamento, retornoPOS);
        if (retornoPOS.getValor() != 0) {
            Log.e(TAG, "Error validating tipoFinanciamento: " + retornoPOS);
            return "";
        }
        numParcelas = checkNumParcelas(numParcelas, retornoPOS);
        if (retornoPOS.getValor() != 0) {
            Log.e(TAG, "Error validating numParcelas: " + retornoPOS);
            return "";
        }
        nsu = checkNsu(nsu, retornoPOS);
        if (retornoPOS.getValor() != 0) {
            Log.e(TAG, "Error validating nsu: " + retornoPOS);
            return "";
        }
        dataHora = checkDataHora(dataHora, retornoPOS);
        if (retornoPOS.getValor() != 0) {
            Log.e(TAG, "Error validating dataHora: " + retornoPOS);
            return "";
        }
        auxiliar_parametro = checkParametro(auxiliar_parametro, retornoPOS);
        if (retornoPOS.getValor() != 0) {
            Log.e(TAG, "Error validating parametro: " + retornoPOS);
            return "";
        }

        JSONObject jsonRequest = new JSONObject();
        JSONObject jsonParams = new JSONObject();

        try {
            // Special operations fill params from auxiliar_operacao alone. idTransacao and the
            // sale fields are left out, and pdv is sent only for 100.
            if (specialOperation) {
                //consultar ultima transacao
                if (auxiliar_operacao == 100)
                    jsonParams.put("pdv", pdv);

                //imprimir cupons
                if (auxiliar_operacao == 101 || auxiliar_operacao == 102 || auxiliar_operacao == 103) {
                    // Operations 101 to 103 all carry xml; 102 adds assQRCode, and 103 adds
                    // indexcsc and csc.
                    jsonParams.put("xml", xml);

                    if (auxiliar_operacao == 102)
                        jsonParams.put("assQRCode", assQRCode);
                    else if (auxiliar_operacao == 103) {
                        jsonParams.put("indexcsc", indexcsc);
                        jsonParams.put("csc", csc);
                    }
                }

                //alterar senha
                if (auxiliar_operacao == 104) {
                    jsonParams.put("novaSenha", novaSenha);
                    jsonParams.put("novaSenhaHabilitada", novaSenhaHabilitada);
                }

                //visor
                if (auxiliar_operacao == 106)
                    jsonParams.put("html", auxiliar_parametro);
                // auxiliar_parametro feeds the display keys (105, 106) and the customization keys
                // (107 to 122); each of these operations sets exactly one key.
                if (auxiliar_operacao == 105)
                    jsonParams.put("status", auxiliar_parametro);

                //personalizacao
                if (auxiliar_operacao == 110)
                    jsonParams.put("persoCorBackground", auxiliar_parametro);
                if (auxiliar_operacao == 107)
                    jsonParams.put("persoCorBotao", auxiliar_parametro);
                if (auxiliar_operacao == 108)
                    jsonParams.put("persoCorFonte", auxiliar_parametro);
                if (auxiliar_operacao == 111)
                    jsonParams.put("persoFonte", auxiliar_parametro);
                if (auxiliar_operacao == 109)
                    jsonParams.put("persoLogo", auxiliar_parametro);
                if (auxiliar_operacao == 112)
                    jsonParams.put("persoPagIconeToolbar", auxiliar_parametro);
                if (auxiliar_operacao == 113)
                    jsonParams.put("persoPagFonte", auxiliar_parametro);
                if (auxiliar_operacao == 114)
                    jsonParams.put("persoPagCorFonte", auxiliar_parametro);
                if (auxiliar_operacao == 115)
                    jsonParams.put("persoPagCorFonteTeclado", auxiliar_parametro);
                if (auxiliar_operacao == 116)
                    jsonParams.put("persoPagCorFundoToolbar", auxiliar_parametro);
                if (auxiliar_operacao == 117)
                    jsonParams.put("persoPagCorFundoTela", auxiliar_parametro);
                if (auxiliar_operacao == 118)
                    jsonParams.put("persoPagCorTeclaLibTeclado", auxiliar_parametro);
                if (auxiliar_operacao == 119)
                    jsonParams.put("persoPagCorFundoTeclado", auxiliar_parametro);
                if (auxiliar_operacao == 120)
                    jsonParams.put("persoPagTextoCxEdicao", auxiliar_parametro);
                if (auxiliar_operacao == 121)
                    jsonParams.put("persoPagSeparadorMenu", auxiliar_parametro);
                if (auxiliar_operacao == 122)
                    jsonParams.put("persoPagComprovante", auxiliar_parametro);
            } else {
                // Regular operations always send idTransacao and pdv, even when an idTransacao of
                // 0 was passed.
                jsonParams.put("idTransacao", idTransacao);
                jsonParams.put("pdv", pdv);

                //iniciar venda (crédito / débito)
                if (operacao == 1) {

                    // Zero means not informed and the key is omitted, so an empty valorTotal
                    // produces no valorTotal key.
                    if (valorTotalLong != 0)
                        jsonParams.put("valorTotal", valorTotalLong);

                    if (tipoCartao != 0)
                        jsonParams.put("tipoCartao", tipoCartao);

                    // Financing is sent only for credit, and installments only for financing 2 or
                    // 3. Debit with tipoFinanciamento 2 and numParcelas 3 sends neither.
                    if (jsonParams.has("tipoCartao") && jsonParams.getInt("tipoCartao") == 1) {
                        if (tipoFinanciamento != 0)
                            jsonParams.put("tipoFinanciamento", tipoFinanciamento);

                        if (jsonParams.has("tipoFinanciamento") && (jsonParams.getInt("tipoFinanciamento") == 2 || jsonParams.getInt("tipoFinanciamento") == 3)) {
                            if (numParcelas != 0)
                                jsonParams.put("numParcelas", numParcelas);
                        }
                    }
                    //cancelar venda
                } else if (operacao == 4) {

                    if (!nsu.equals(""))
                        jsonParams.put("nsu", nsu);

                    if (!dataHora.equals(""))
                        jsonParams.put("dataHora", dataHora);

                    if (valorTotalLong != 0)
                        jsonParams.put("valorTotal", valorTotalLong);
                }
            }

            // Regular requests carry operacao; special ones carry auxiliar_operacao.
            jsonRequest.put("operation", !specialOperation ? operacao : auxiliar_operacao);
            jsonRequest.put("params", jsonParams);
            // The stored digest is sent only while protection is on; otherwise password is an
            // empty string.
            jsonRequest.put("password", senhaHabilitada ? senha : "");

            // The request text is captured before masking, so the puts below change only the
            // logged copy.
            String requisicao = jsonRequest.toString();

            // senhas mascaradas no log
            jsonRequest.put("password", senhaHabilitada ? "***" : "");
            // jsonParams is the object nested in jsonRequest, so replacing novaSenha here hides
            // that digest in the logged text.
            if (jsonParams.has("novaSenha"))
                jsonParams.put("novaSenha", "***");
            Log.i(TAG, jsonRequest.toString());

            // Reached only after every check has passed, so 0 here is the overall result.
            retornoPOS.setValor(0);
            retornoPOS.setSpecialOperation(specialOperation);
            return requisicao;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.toString());

            retornoPOS.setValor(-1);

            return "";
        }
    }

    /**
     * Accepts 0 to 999999; an out-of-range value gives -1225 and returns 0.
     */
    private int checkIdTransacao(int idTransacao, RetornoPOS retornoPOS) {
        if (idTransacao < 0 || idTransacao > 999999) {
            retornoPOS.setValor(-1225);
            return 0;
        }

        retornoPOS.setValor(0);
        return idTransacao;
    }

    /**
     * pdv must be non-null (-1226) and pass Utils.isAlphaNumeric (-1227); on error "0" is
     * returned.
     */
    private String checkPdv(String pdv, RetornoPOS retornoPOS) {
        if (pdv == null) {
            retornoPOS.setValor(-1226);
            return "0";
        }

        if (!isAlphaNumeric(pdv)) {
            retornoPOS.setValor(-1227);
            return "0";
        }

        retornoPOS.setValor(0);
        return pdv;
    }

    /**
     * Rejects a null xml with -1229 and an empty one with -1230.
     */
    String checkXml(String xml, RetornoPOS retornoPOS) {
        if (xml == null) {
            retornoPOS.setValor(-1229);
            return "</>";
        }

        if (xml.isEmpty()) {
            retornoPOS.setValor(-1230);
            return "</>";
        }

        retornoPOS.setValor(0);
        return xml;
    }

    /**
     * assQRCode must be non-null (-1251) and exactly 344 characters long (-1252).
     */
    String checkAssQRCode(String assQRCode, RetornoPOS retornoPOS) {
        if (assQRCode == null) {
            retornoPOS.setValor(-1251);
            return "........................................................................................................................................................................................................................................................................................................................................................";
        }

        if (assQRCode.length() != 344) {
            retornoPOS.setValor(-1252);
            return "........................................................................................................................................................................................................................................................................................................................................................";
        }

        retornoPOS.setValor(0);
        return assQRCode;
    }

    /**
     * Any value passes, including negatives.
     */
    int checkIndexcsc(int indexcsc, RetornoPOS retornoPOS) {
        //nota: nao ha formato de indexcsc

        retornoPOS.setValor(0);
        return indexcsc;
    }

    /**
     * csc must be non-null (-1253) and non-empty (-1254).
     */
    String checkCsc(String csc, RetornoPOS retornoPOS) {
        if (csc == null) {
            retornoPOS.setValor(-1253);
            return ".";
        }

        if (csc.isEmpty()) {
            retornoPOS.setValor(-1254);
            return ".";
        }

        retornoPOS.setValor(0);
        return csc;
    }

    /**
     * Uses the same null and empty rules and codes (-1207, -1208) as SetSenha, then hashes a
     * non-empty value. An empty value with protection off passes as empty.
     */
    private String checkSenha(String novaSenha, boolean novaSenhaHabilitada, RetornoPOS retornoPOS) {
        if(novaSenha == null) {
            retornoPOS.setValor(-1207);
            return "";
        }

        if (novaSenha.isEmpty() && novaSenhaHabilitada) {
            retornoPOS.setValor(-1208);
            return "";
        }

        String newPassword;
        try {
            if (!novaSenha.isEmpty())
                newPassword = Utils.sha256hex(novaSenha);
            else
                newPassword = novaSenha;
        } catch (NoSuchAlgorithmException e) {
            retornoPOS.setValor(-9999);
            return "";
        }

        retornoPOS.setValor(0);
        return newPassword;
    }

    /**
     * valorTotal is a whole number written as text and parsed as a long; an empty string means not
     * informed and succeeds with 0. Non-numeric or overflowing text gives -1212, and values below
     * 1 give -1213. So "1050" yields 1050, while "10.50" fails with -1212.
     */
    private long checkValorTotal(String valorTotal, RetornoPOS retornoPOS) {
        if (valorTotal == null) {
            retornoPOS.setValor(-1211);
            return 0;
        }

        if (valorTotal.equals("")) {
            retornoPOS.setValor(0);
            return 0;
        }

        long valorTotalLong;
        try {
            valorTotalLong = Long.parseLong(valorTotal);
        } catch (Exception e) {
            retornoPOS.setValor(-1212);
            return 0;
        }

        if (valorTotalLong < 1) {
            retornoPOS.setValor(-1213);
            return 0;
        }

        retornoPOS.setValor(0);
        return valorTotalLong;
    }

    /**
     * Only 0, 1 and 2 are accepted; any other value gives -1214.
     */
    private int checkTipoCartao(int tipoCartao, RetornoPOS retornoPOS) {
        switch (tipoCartao) {
            case 0: //TIPO_CARTAO_NAO_INFORMADO
                retornoPOS.setValor(0);
                return 0;
            case 1: //TIPO_CARTAO_CREDITO
                retornoPOS.setValor(0);
                return 1;
            case 2: //TIPO_CARTAO_DEBITO
                retornoPOS.setValor(0);
                return 2;
            default:
                retornoPOS.setValor(-1214);
                return 0;
        }
    }

    /**
     * Only 0 to 3 are accepted; any other value gives -1215.
     */
    private int checkTipoFinanciamento(int tipoFinanciamento, RetornoPOS retornoPOS) {
        switch (tipoFinanciamento) {
            case 0: //FINANCIAMENTO_NAO_INFORMADO
                retornoPOS.setValor(0);
                return 0;
            case 1: //FINANCIAMENTO_A_VISTA
                retornoPOS.setValor(0);
                return 1;
            case 2: //FINANCIAMENTO_PARCELADO_LOJISTA
                retornoPOS.setValor(0);
                return 2;
            case 3: //FINANCIAMENTO_PARCELADO_ADMINISTRADORA
                retornoPOS.setValor(0);
                return 3;
            default:
                retornoPOS.setValor(-1215);
                return 0;
        }
    }

    /**
     * 0 means not informed. 1 and negative values give -1216, so a given count starts at 2.
     */
    private int checkNumParcelas(int numParcelas, RetornoPOS retornoPOS) {
        if (numParcelas == 0) {
            retornoPOS.setValor(0);
            return 0;
        }

        if (numParcelas < 2) {
            retornoPOS.setValor(-1216);
            return 0;
        }

        retornoPOS.setValor(0);
        return numParcelas;
    }

    /**
     * An empty nsu is allowed and later omitted; a non-empty one must pass Utils.isNumeric or
     * fails with -1218.
     */
    private String checkNsu(String nsu, RetornoPOS retornoPOS) {
        if (nsu == null) {
            retornoPOS.setValor(-1217);
            return "";
        }

        if (nsu.equals("")) {
            retornoPOS.setValor(0);
            return "";
        }

        if (!isNumeric(nsu)) {
            retornoPOS.setValor(-1218);
            return "";
        }

        retornoPOS.setValor(0);
        return nsu;
    }

    /**
     * Accepts dd/MM/yyyy HH:mm:ss or dd/MM/yyyy and always returns the full form. A null value
     * gives -1219, and text matching neither format gives -1220.
     */
    private String checkDataHora(String dataHora, RetornoPOS retornoPOS) {
        if (dataHora == null) {
            retornoPOS.setValor(-1219);
            return "";
        }

        if (dataHora.equals("")) {
            retornoPOS.setValor(0);
            return "";
        }

        // New formatters are built on each call with the default locale and time zone. Non-lenient
        // parsing rejects impossible values such as day 31 in month 02.
        DateFormat formatoDataHora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        DateFormat formatoData = new SimpleDateFormat("dd/MM/yyyy");
        formatoDataHora.setLenient(false);
        formatoData.setLenient(false);

        try {
            // Input without a time part fails this parse and falls through to the date-only
            // attempt.
            Date dataFormatada = formatoDataHora.parse(dataHora);

            retornoPOS.setValor(0);
            return formatoDataHora.format(dataFormatada);
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.getMessage());
        }

        try {
            Date dataFormatada = formatoData.parse(dataHora);

            retornoPOS.setValor(0);
            // Output uses the full pattern, so a date-only input gains a 00:00:00 time.
            return formatoDataHora.format(dataFormatada);
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.getMessage());
        }

        retornoPOS.setValor(-1220);
        return "";
    }

    /**
     * Only null is rejected, with -1255; any other text, including empty, passes unchanged.
     */
    private String checkParametro(String parametro, RetornoPOS retornoPOS){
        if (parametro == null) {
            retornoPOS.setValor(-1255);
            return "";
        }

        if (parametro.equals("")) {
            retornoPOS.setValor(0);
            return "";
        }

        retornoPOS.setValor(0);
        return parametro;
    }

    /**
     * Status comes first, so a busy or locked terminal is refused without opening the transaction
     * socket. The request is then framed as 0x02, body, 0x03. The first reply is an
     * acknowledgement that must carry code 0, and only then is the final reply awaited for up to
     * timeoutResposta.
     */
    private String comm2terminal(String request) {
        RetornoPOS retornoPOS = new RetornoPOS(-1);

        String retorno = queryStatus(retornoPOS);
        if (retornoPOS.getValor() < 0)
            return retorno;

        // Bit 0 of the status word means busy and bit 1 means locked screen. Status 2 is free but
        // locked, so the call returns -1247.
        boolean ocupado = queryStatus(retornoPOS.getValor(), 0) != 0;
        boolean telaBloqueada = queryStatus(retornoPOS.getValor(), 1) != 0;

        if (ocupado) {
            return getJsonString(-1241, "Já existe uma transação em andamento", null);
        }

        if (telaBloqueada) {
            return getJsonString(-1247, "Terminal está com a tela bloqueada, não é possível iniciar a transação", null);
        }

        if (!transactionSocket.connect(ipTerminal, portaTransacao)) {
            transactionSocket.close();
            return getJsonString(-1242, "Erro ao se conectar com o serviço de transação", null);
        }

        // getBytes uses the platform default charset for the request body.
        byte[] btReq = request.getBytes(), btStx = new byte[]{0x02}, btEtx = new byte[]{0x03};
        int bytesOut = 0, bytesToWrite = btReq.length + btStx.length + btEtx.length;

        bytesOut += transactionSocket.write(btStx);
        bytesOut += transactionSocket.write(btReq);
        bytesOut += transactionSocket.write(btEtx);

        // The three write counts are summed and compared with the total, so a short write on any
        // part fails with -1243.
        if (bytesOut < bytesToWrite) {
            transactionSocket.close();
            return getJsonString(-1243, "Erro ao enviar dados da transação ao terminal", null);
        }

        // The acknowledgement is read without the transaction timeout; only the final reply below
        // uses timeoutResposta.
        byte[] ackNack = transactionSocket.readAll(false, -1);
        if (ackNack == null) {
            transactionSocket.close();
            return getJsonString(-1244, "Terminal não confirmou o recebimento da transação", null);
        }

        retornoPOS.setValor(-1);
        retorno = parseResponse(ackNack, retornoPOS);
        Log.d(TAG, retorno);
        // A non-zero acknowledgement code is returned as the bridge code, with the terminal's
        // content as the message, without waiting for a final reply.
        if (retornoPOS.getValor() != 0) {
            transactionSocket.close();
            return getJsonString(retornoPOS.getValor(), retorno, null);
        }

        byte[] response = transactionSocket.readAll(true, this.timeoutResposta);
        // The socket is closed before parsing, so a malformed reply does not leave it connected.
        transactionSocket.close();
        if (response == null)
            return getJsonString(-1245, "Erro ao ler o retorno da transação", null);

        retornoPOS.setValor(-1);
        retorno = parseResponse(response, retornoPOS);
        // A regular reply's content is parsed as JSON and its fields sit beside e1_bridge_code 0.
        // A special reply's content goes into e1_bridge_msg instead.
        if (retornoPOS.getValor() == 0) {
            if (retornoPOS.isSpecialOperation())
                return getJsonString(retornoPOS.getValor(), retorno, null);

            return getJsonString(0, "Sucesso", retorno);
        }

        return getJsonString(retornoPOS.getValor(), retorno, null);
    }

    /**
     * Connects to the status port, reads one reply and closes. The parsed code is the status word,
     * kept in retornoPOS and used as the envelope code. Every failure sets -1, so callers only
     * test for a negative value.
     */
    private String queryStatus(RetornoPOS retornoPOS) {
        String retorno = checkSocket(true);
        if (getCodeFromJson(retorno) != 0) {
            retornoPOS.setValor(-1);
            return retorno;
        }

        if (!statusSocket.connect(ipTerminal, portaStatus)) {
            statusSocket.close();
            retornoPOS.setValor(-1);
            return getJsonString(-1232, "Erro ao se conectar com o serviço de status", null);
        }

        // Nothing is written on the status port; the code only reads.
        byte[] response = statusSocket.readAll(false, -1);
        statusSocket.close();
        if (response == null) {
            retornoPOS.setValor(-1);
            return getJsonString(-1233, "Erro ao ler o retorno do status", null);
        }

        String status = parseResponse(response, retornoPOS);
        return getJsonString(retornoPOS.getValor(), status, null);
    }

    /**
     * Turns the status word into busy and locked text joined by '|'. Status 1 gives Terminal
     * ocupado|Tela desbloqueada, and a negative word gives an empty string.
     */
    private String queryStatus(int status) {
        String strOcupado, strTelaBloqueada;

        if (status < 0)
            return "";

        boolean ocupado = queryStatus(status, 0) != 0;
        boolean telaBloqueada = queryStatus(status, 1) != 0;

        strOcupado = ocupado ? "Terminal ocupado" : "Terminal livre";
        strTelaBloqueada = telaBloqueada ? "Tela bloqueada" : "Tela desbloqueada";

        return strOcupado + '|' + strTelaBloqueada;
    }

    /**
     * Position 0 tests bit 0x01 and position 1 tests bit 0x02, each answering 1 or 0. A negative
     * status or any other position gives -1.
     */
    private int queryStatus(int status, int position) {
        if (status < 0) return -1;

        switch (position) {
            case 0: //ocupado
                return (status & 0x01) != 0 ? 1 : 0;
            case 1: //telabloqueada
                return (status & 0x02) != 0 ? 1 : 0;
            default:
                return -1;
        }
    }

    /**
     * Builds the result envelope. When jsonMsg is valid JSON its fields are kept and the two
     * e1_bridge keys are added or overwritten; otherwise the envelope holds only those two keys.
     * For example, code 0, Sucesso and {"nsu":"1"} give nsu plus e1_bridge_code 0 and
     * e1_bridge_msg Sucesso.
     */
    private String getJsonString(int e1Code, String e1Msg, String jsonMsg) {
        JSONObject json = new JSONObject();
        try {
            if (jsonMsg != null) {
                try {
                    json = new JSONObject(jsonMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.i(TAG, "Error: " + e.toString());
                }
            }

            json.put("e1_bridge_code", e1Code);
            json.put("e1_bridge_msg", e1Msg);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "Error: " + e.toString());
        }

        return json.toString();
    }

    /**
     * Reads e1_bridge_code back from an envelope. Unparseable text or a missing key gives -9999,
     * so such input never counts as success.
     */
    private int getCodeFromJson(String jsonStr) {
        JSONObject jsonObject;

        try {
            jsonObject = new JSONObject(jsonStr);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.toString());

            return -9999;
        }

        try {
            return jsonObject.getInt("e1_bridge_code");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "extraKeyCode invalido ou nao encontrado");

            return -9999;
        }
    }

    /**
     * The operation has already run; a copy error takes precedence over its code, so a null ref
     * returns -1224 even after a successful operation.
     */
    private int doCpy2Ref(String str, StringRef ref) {
        int copyResult = cpy2ref(str, ref);
        int operationResult = getCodeFromJson(str);

        return copyResult == 0 ? operationResult : copyResult;
    }

    /**
     * As in doCpy2Ref, a file error takes precedence over the operation code.
     */
    private int doCpy2Arq(String str, String path) {
        int copyResult = cpy2arq(str, path);
        int operationResult = getCodeFromJson(str);

        return copyResult == 0 ? operationResult : copyResult;
    }

    private int cpy2ref(String str, StringRef ref) {
        if (ref == null) {
            return -1224;
        }

        ref.setValor(str);

        return 0;
    }

    private int cpy2arq(String str, String path) {
        FileWriter fileWriter;

        try {
            // path is resolved against Environment.getExternalStorageDirectory(), and FileWriter
            // replaces any existing content. Failure to open gives -1222 and failure to write
            // gives -1223.
            fileWriter = new FileWriter(new File(Environment.getExternalStorageDirectory(), path));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.getMessage());

            return -1222;
        }

        try {
            fileWriter.write(str);
            fileWriter.flush();
            fileWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.getMessage());
            // The writer is closed again on the failure path so it is released; an error from this
            // close is ignored.
            try {
                fileWriter.close();
            } catch (Exception e1) {
                // já fechado ou sem como fechar
            }

            return -1223;
        }

        return 0;
    }

    private boolean isNumeric(final String str) {
        return Utils.isNumeric(str);
    }

    private boolean isAlphaNumeric(final String str) {
        return Utils.isAlphaNumeric(str);
    }

    private boolean isHex(final String str) {
        return Utils.isHex(str);
    }

    /**
     * Success is logged at info level and any other code at error level.
     */
    void logarRetorno(int retorno) {
        if (retorno == 0)
            Log.i(TAG, String.format("Resultado: %d", retorno));
        else
            Log.e(TAG, String.format("Resultado: %d", retorno));
    }

    /**
     * Logs the code taken from an envelope, or -9999 when none can be read.
     */
    void logarRetorno(String str) {
        logarRetorno(getCodeFromJson(str));
    }

    /**
     * Logs the copied value from ref, or the text null, before the code.
     */
    void logarRetorno(int retorno, StringRef ref) {
        Log.i(TAG, String.format("Processamento: %s", ref == null ? "null" : ref.getValor()));
        logarRetorno(retorno);
    }

    void logarRetorno(int retorno, String path) {
        Log.i(TAG, String.format("Path: %s", path == null ? "null" : path));
        logarRetorno(retorno);
    }

    /**
     * Entry point for the special operations that carry one parameter, such as display and
     * customization. The current password settings go in as novaSenha, but parseRequest sends
     * novaSenha only for 104. The value "1" passes checkValorTotal, and specialOperation=true
     * keeps the sale fields out of params. Unlike doSpecialOperation it does not call checkSocket
     * first, but comm2terminal still refuses a busy or locked terminal.
     */
    String abstractParseRequestSpecial(int operacao, String parametro) {
        RetornoPOS retornoPOS = new RetornoPOS(-1, true);
        String requisicao = parseRequest(operacao, -1, 0, "x", "</>", "........................................................................................................................................................................................................................................................................................................................................................", 0, ".", this.senha, this.senhaHabilitada, "1", 0, 0, 0, "", "", true, parametro, retornoPOS);
        // A validation failure returns that check's code with a generic message and sends nothing.
        if (retornoPOS.getValor() != 0)
            return getJsonString(retornoPOS.getValor(), "Parâmetro inválido", null);

        return comm2terminal(requisicao);
    }
}
