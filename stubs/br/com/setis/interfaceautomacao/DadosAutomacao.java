/*
 * Stand-in (stubs/) for the payment app's integration library, which no registry serves: only the
 * members this project calls. Transacoes holds a plain stand-in of the payment app behind it.
 */
package br.com.setis.interfaceautomacao;

public class DadosAutomacao {

    private final Personalizacao personalizacao;

    public DadosAutomacao(String nomeAutomacao, String versaoAutomacao, Personalizacao personalizacao) {
        this.personalizacao = personalizacao;
    }

    public Personalizacao obtemPersonalizacao() {
        return personalizacao;
    }
}
