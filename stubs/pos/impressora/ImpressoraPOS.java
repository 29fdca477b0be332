/*
 * Stand-in (stubs/) for the POS's built-in printer: it records what it is given to print, in order,
 * so that a run can read it. It drives no printer.
 */
package pos.impressora;

import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImpressoraPOS {

    public static final List<String> impressos = new CopyOnWriteArrayList<String>();

    public static void imprimeTexto(String texto) {
        impressos.add(texto);
    }

    public static void imprimeImagem(Bitmap imagem) {
        impressos.add("[imagem " + imagem.getWidth() + "x" + imagem.getHeight() + "]");
    }
}
