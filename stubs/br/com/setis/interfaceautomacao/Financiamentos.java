/*
 * Stand-in (stubs/) for the payment app's integration library, which no registry serves: only the
 * members this project calls. Transacoes holds a plain stand-in of the payment app behind it.
 */
package br.com.setis.interfaceautomacao;

public enum Financiamentos {
    A_VISTA, PARCELADO_EMISSOR, PARCELADO_ESTABELECIMENTO
}
