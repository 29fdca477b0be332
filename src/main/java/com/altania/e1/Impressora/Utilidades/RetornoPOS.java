/*
 * Mutable holder that pairs an int result code with a flag for special operations, with setters so
 * a callee can fill it in.
 */
package com.altania.e1.Impressora.Utilidades;

/**
 * Código de retorno de uma operação com o POS e se ela foi uma operação especial.
 */
public class RetornoPOS {

    private int valor;
    private boolean specialOperation;

    /**
     * Chains through the one-argument constructor, giving valor 0 and specialOperation false.
     */
    public RetornoPOS() {
        this(0);
    }

    public RetornoPOS(int valor) {
        this(valor, false);
    }

    /**
     * The only constructor that sets both fields; the other two end here.
     */
    public RetornoPOS(int valor, boolean specialOperation) {
        this.valor = valor;
        this.specialOperation = specialOperation;
    }

    public int getValor() {
        return valor;
    }

    public void setValor(int valor) {
        this.valor = valor;
    }

    public boolean isSpecialOperation() {
        return specialOperation;
    }

    public void setSpecialOperation(boolean specialOperation) {
        this.specialOperation = specialOperation;
    }

    @Override
    public String toString() {
        return "RetornoPOS{valor=" + valor + ", specialOperation=" + specialOperation + "}";
    }
}
