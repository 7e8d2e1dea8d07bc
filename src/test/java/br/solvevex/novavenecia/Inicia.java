/*
 * The start: does the host's part under Robolectric. It creates Principal as Android starts it and
 * prints what the screen shows. Given -Dservidor=NAME, it types NAME into the form, taps Conectar,
 * waits for the check's answer and prints the screen again.
 */
package br.solvevex.novavenecia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Inicia {
    @Test
    public void inicia() throws InterruptedException {
        Principal p = Robolectric.buildActivity(Principal.class).setup().get();
        mostra(p);
        String nome = System.getProperty("servidor");
        if (nome == null) return;
        conecta(p, nome);
        mostra(p);
    }

    /** The form's views, in order: title, subtitle, field, button, aviso. */
    static ViewGroup formulario(Principal p) {
        ViewGroup raiz = p.findViewById(android.R.id.content);
        return (ViewGroup) ((ViewGroup) raiz.getChildAt(0)).getChildAt(0);
    }

    /** Types the name, taps Conectar and idles the main looper until the check has answered. */
    static void conecta(Principal p, String nome) throws InterruptedException {
        ViewGroup f = formulario(p);
        ((TextView) f.getChildAt(2)).setText(nome);
        f.getChildAt(3).performClick();
        TextView aviso = (TextView) f.getChildAt(4);
        long fim = System.currentTimeMillis() + 20000;
        while (p.tela == null && "Conectando…".contentEquals(aviso.getText())
                && System.currentTimeMillis() < fim) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void mostra(Principal p) {
        if (p.tela != null) {
            System.out.println("WebView: " + shadowOf(p.tela).getLastLoadedUrl());
            return;
        }
        ViewGroup f = formulario(p);
        for (int i = 0; i < f.getChildCount(); i++) {
            TextView t = (TextView) f.getChildAt(i);
            System.out.println(t.getHint() == null ? t.getText() : t.getText() + " [" + t.getHint() + "]");
        }
    }
}
