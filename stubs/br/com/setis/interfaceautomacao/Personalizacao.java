/*
 * Stand-in (stubs/) for the payment app's integration library, which no registry serves: only the
 * members this project calls. Transacoes holds a plain stand-in of the payment app behind it.
 */
package br.com.setis.interfaceautomacao;

import java.util.HashMap;
import java.util.Map;

public class Personalizacao {

    private final Map<String, String> cores;

    private Personalizacao(Map<String, String> cores) {
        this.cores = cores;
    }

    // as cores informadas, pelo nome do elemento da tela do aplicativo de pagamento
    public Map<String, String> obtemCores() {
        return cores;
    }

    public static class Builder {

        private final Map<String, String> cores = new HashMap<String, String>();

        public Builder informaCorFonte(String cor) {
            cores.put("corFonte", cor);
            return this;
        }

        public Builder informaCorFonteTeclado(String cor) {
            cores.put("corFonteTeclado", cor);
            return this;
        }

        public Builder informaCorFundoToolbar(String cor) {
            cores.put("corFundoToolbar", cor);
            return this;
        }

        public Builder informaCorFundoTela(String cor) {
            cores.put("corFundoTela", cor);
            return this;
        }

        public Builder informaCorTeclaLiberadaTeclado(String cor) {
            cores.put("corTeclaLiberadaTeclado", cor);
            return this;
        }

        public Builder informaCorFundoTeclado(String cor) {
            cores.put("corFundoTeclado", cor);
            return this;
        }

        public Builder informaCorTextoCaixaEdicao(String cor) {
            cores.put("corTextoCaixaEdicao", cor);
            return this;
        }

        public Builder informaCorSeparadorMenu(String cor) {
            cores.put("corSeparadorMenu", cor);
            return this;
        }

        public Personalizacao build() {
            return new Personalizacao(new HashMap<String, String>(cores));
        }
    }
}
