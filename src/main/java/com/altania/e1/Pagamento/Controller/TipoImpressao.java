package com.altania.e1.Pagamento.Controller;

/**
 * Vias impressas ao fim de uma transação.
 */
public enum TipoImpressao {
    IMPRESSAO_PADRAO,       // via do cliente e via do estabelecimento
    IMPRESSAO_VIA_CLIENTE,  // somente a via do cliente
    SEM_IMPRESSAO;          // nada é impresso

    /**
     * posicao is the ordinal: 0, 1 or 2. Any other value makes values() throw
     * ArrayIndexOutOfBoundsException.
     */
    public static TipoImpressao obtemTipoImpressao(int posicao) {
        return values()[posicao];
    }
}
