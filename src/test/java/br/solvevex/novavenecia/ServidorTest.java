/*
 * Runs Principal's connection check and first-start flow against a local HTTPS server started as a
 * child process from stubs/Servidor.java, so the tests must run from the project root with port
 * 443 free to bind. sobe blocks until the server prints its start line before any request is made,
 * and para ends the process after each test so the next can bind the port again. The tests expect
 * solvevex.test to reach that server with a certificate the JVM accepts, outro.test to fail the
 * certificate check and nada.invalido not to connect.
 */
package br.solvevex.novavenecia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs that need the server, against the stand-in in stubs/ started as its README says. */
@RunWith(RobolectricTestRunner.class)
public class ServidorTest {
    /**
     * Site folder for cadaRespostaDoTeste; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder pasta = new TemporaryFolder();
    Process servidor;

    void sobe(String... pastaDoSite) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/Servidor.java");
        pb.command().addAll(java.util.List.of(pastaDoSite));
        servidor = pb.redirectErrorStream(true).start();
        // readLine blocks until the first line, or returns null if the process exits; stderr is
        // merged, so a failed start shows its error in the assertion.
        String linha = new BufferedReader(new InputStreamReader(servidor.getInputStream())).readLine();
        assertTrue("stub: " + linha, linha != null && linha.startsWith("Servidor em"));
    }

    @After
    public void para() throws InterruptedException {
        if (servidor != null) {
            // waitFor after destroy keeps the port busy no longer than this test.
            servidor.destroy();
            servidor.waitFor();
        }
    }

    @Test
    public void conectarSalvaEAbreOSite() throws Exception {
        sobe();
        Principal p = Robolectric.buildActivity(Principal.class).setup().get();
        // conecta polls up to 20 seconds until tela exists or the status text stops showing the
        // connecting message.
        Inicia.conecta(p, "solvevex.test");
        assertEquals("solvevex.test", RuntimeEnvironment.getApplication()
                .getSharedPreferences("eco", 0).getString("servidor", null));
        assertEquals("https://solvevex.test/", shadowOf(p.tela).getLastLoadedUrl());
    }

    @Test
    public void cadaRespostaDoTeste() throws Exception {
        // testa is expected to read /saude: unexpected content gives the not-SolveVex message, and
        // once the file is deleted the 404 gives the not-running message.
        Path saude = pasta.getRoot().toPath().resolve("saude");
        Files.writeString(saude, "outra coisa\n");
        sobe(pasta.getRoot().toString());
        assertEquals("Não consegui conectar. Confira o endereço e a internet.",
                Principal.testa("nada.invalido"));
        assertEquals("O certificado de segurança do servidor não está válido.",
                Principal.testa("outro.test"));
        assertEquals("Esse endereço não é de um servidor SolveVex.", Principal.testa("solvevex.test"));
        Files.delete(saude);
        assertEquals("O servidor respondeu, mas o SolveVex não está no ar.",
                Principal.testa("solvevex.test"));
    }
}
