/*
 * Stand-in (stubs/) for the payment app's integration library, which no registry serves: only the
 * members this project calls. Transacoes holds a plain stand-in of the payment app behind it.
 */
package br.com.setis.interfaceautomacao;

public enum Operacoes {
    VENDA, ADMINISTRATIVA, CANCELAMENTO, INSTALACAO, REIMPRESSAO, RELATORIO_SINTETICO, RELATORIO_DETALHADO,
    TESTE_COMUNICACAO, RELATORIO_RESUMIDO, EXIBE_PDC, VERSAO, CONFIGURACAO, MANUTENCAO;

    public static Operacoes obtemOperacao(int posicao) {
        return values()[posicao];
    }
}
