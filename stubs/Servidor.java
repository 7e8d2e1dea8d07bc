/*
 * Stand-in for the SolveVex server, for tests and tries on this machine: an HTTPS file server on
 * port 443 with the certificate for solvevex.test in stubs/servidor.p12. A GET answers the file
 * under the folder ("/" is index.html), or 404 when there is none.
 * Run from the project root: java stubs/Servidor.java [folder], stubs/site by default.
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Servidor {
    public static void main(String[] args) throws Exception {
        Path pasta = Path.of(args.length > 0 ? args[0] : "stubs/site").toAbsolutePath().normalize();
        char[] senha = "solvevex".toCharArray();
        KeyStore chaves = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/servidor.p12")) {
            chaves.load(in, senha);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(chaves, senha);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer s = HttpsServer.create(new InetSocketAddress(443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", t -> {
            String p = t.getRequestURI().getPath();
            Path f = pasta.resolve(p.equals("/") ? "index.html" : p.substring(1)).normalize();
            boolean ha = "GET".equals(t.getRequestMethod()) && f.startsWith(pasta)
                    && Files.isRegularFile(f);
            byte[] corpo = ha ? Files.readAllBytes(f) : "404".getBytes();
            if (ha && (p.equals("/") || p.endsWith(".html")))
                t.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            t.sendResponseHeaders(ha ? 200 : 404, corpo.length);
            try (OutputStream o = t.getResponseBody()) {
                o.write(corpo);
            }
        });
        s.start();
        System.out.println("Servidor em https://solvevex.test/ servindo " + pasta);
    }
}
