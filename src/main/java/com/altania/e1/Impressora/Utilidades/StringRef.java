package com.altania.e1.Impressora.Utilidades;

/**
 * Recebe o texto de retorno das funções ...Ref.
 */
public class StringRef {

    /**
     * Stays null until a ...Ref call sets it.
     */
    private String valor;

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }
}
