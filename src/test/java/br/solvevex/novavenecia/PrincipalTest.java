/*
 * Drives Principal under Robolectric through each path a user or page can take: the first-start
 * form, a saved server opening the site, the bundled copy when offline, links, location and photo
 * requests, the page bridge, back navigation and WebView loss. Helpers build the state first:
 * salvo saves the server before the activity is built, and online fakes a validated network. The
 * tests then call the WebView's clients directly with hand-built requests and callbacks. Answers
 * meant for the page collect in respostas, which the tests read in the order they arrived.
 */
package br.solvevex.novavenecia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {
    /**
     * The https URL that the saved bare name solvevex.test must turn into; loaded URLs are
     * compared to it exactly, trailing slash included.
     */
    static final String SITE = "https://solvevex.test/";

    /**
     * Same application the activity runs in, so preferences written and permissions granted
     * through it are what Principal sees.
     */
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Every value handed to a page-side callback, in arrival order; a null entry means a chooser
     * answered with no file.
     */
    List<Object> respostas = new ArrayList<>();

    /** Starts Principal with solvevex.test saved, as on a later start. */
    ActivityController<Principal> salvo() {
        // commit writes synchronously, so the name is stored before the activity is built; it is
        // stored without scheme or slash.
        app.getSharedPreferences("eco", 0).edit().putString("servidor", "solvevex.test").commit();
        // setup runs create, start, postCreate and resume, so the WebView already exists and has
        // started loading when this returns.
        return Robolectric.buildActivity(Principal.class).setup();
    }

    /** Gives the device a validated internet network, so abre does not start offline. */
    void online() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Attaches both capabilities to the current active network; without VALIDATED the tests
        // expect Principal to start in local mode and serve bundled files.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    WebViewClient cliente(Principal p) {
        // The shadow hands back the client Principal installed on tela, so its hooks can be called
        // without a browser engine.
        return shadowOf(p.tela).getWebViewClient();
    }

    WebChromeClient chrome(Principal p) {
        return shadowOf(p.tela).getWebChromeClient();
    }

    /**
     * A request with no headers, no redirect and no gesture; principal marks a main-frame load,
     * which the intercept and error hooks treat apart from subresources.
     */
    static WebResourceRequest pedido(String metodo, String url, boolean principal) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return principal; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return metodo; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Opens a gallery chooser (no capture attribute) whose answer lands in respostas. */
    boolean escolhe(Principal p) {
        // Keeps only the first Uri of the answer, or null when the chooser returned nothing.
        ValueCallback<Uri[]> cb = v -> respostas.add(v == null ? null : v[0]);
        return chrome(p).onShowFileChooser(p.tela, cb, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
    }

    void gpsPedido(Principal p, String origem) {
        // Records origin and the allow flag; the retain flag is ignored.
        chrome(p).onGeolocationPermissionsShowPrompt(origem, (o, ok, guarda) -> respostas.add(o + " " + ok));
    }

    @Test
    public void primeiroInicioMostraFormularioERecusaEnderecoInvalido() {
        // No server saved, so setup stops at the form and tela stays null.
        Principal p = Robolectric.buildActivity(Principal.class).setup().get();
        ViewGroup f = Inicia.formulario(p);
        TextView campo = (TextView) f.getChildAt(2), botao = (TextView) f.getChildAt(3);
        assertEquals("SolveVex Nova Venécia", ((TextView) f.getChildAt(0)).getText().toString());
        assertEquals("exemplo.duckdns.org", campo.getHint().toString());
        assertEquals("Conectar", botao.getText().toString());
        // A name without a dot makes limpa return empty, so the message appears at once with no
        // network check and the button stays enabled.
        campo.setText("solvevex");
        botao.performClick();
        assertEquals("Endereço inválido. Use só o nome, sem barras.",
                ((TextView) f.getChildAt(4)).getText().toString());
        assertTrue(botao.isEnabled());
        assertNull(p.tela);
    }

    @Test
    public void servidorSalvoAbreOSite() {
        Principal p = salvo().get();
        // A loaded SITE proves the bare name became https with a trailing slash; the user agent
        // also gets the app suffix and location is asked for at start with request code GPS.
        assertEquals(SITE, shadowOf(p.tela).getLastLoadedUrl());
        assertTrue(p.tela.getSettings().getUserAgentString().endsWith(" SolveVexApp/1.0"));
        assertEquals(Principal.GPS, shadowOf(p).getLastRequestedPermission().requestCode);
    }

    @Test
    public void foraDeRedeServeACascaGuardada() throws Exception {
        // A null active network makes abre start with local set.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Principal p = salvo().get();
        assertTrue(p.local);
        // In local mode a main-frame GET for the root is answered from assets/site/index.html,
        // byte for byte.
        WebResourceResponse r = cliente(p).shouldInterceptRequest(p.tela, pedido("GET", SITE, true));
        assertEquals("text/html", r.getMimeType());
        assertEquals("utf-8", r.getEncoding());
        try (InputStream esperado = p.getAssets().open("site/index.html")) {
            assertArrayEquals(esperado.readAllBytes(), r.getData().readAllBytes());
        }
    }

    @Test
    public void guardadoRecusaOQueNaoServe() {
        online();
        Principal p = salvo().get();
        WebViewClient c = cliente(p);
        // Online, local stays false and even the root is left to the network.
        assertNull(c.shouldInterceptRequest(p.tela, pedido("GET", SITE, true)));
        // Even with local forced on, each of these URLs and the POST below must fall through to
        // the network (null): another host, a path with .., a path under rest/, and two files the
        // bundle is not expected to answer.
        p.local = true;
        for (String url : new String[] {"https://outro.test/", SITE + "a/../index.html",
                SITE + "rest/x.js", SITE + "foto.jpg", SITE + "nada.html"}) {
            assertNull(url, c.shouldInterceptRequest(p.tela, pedido("GET", url, false)));
        }
        assertNull(c.shouldInterceptRequest(p.tela, pedido("POST", SITE, true)));
    }

    @Test
    public void linksDeForaVaoParaOutroApp() {
        Principal p = salvo().get();
        // false lets the WebView load a link on the site itself; true means Principal took it and
        // sent it to another app.
        assertFalse(cliente(p).shouldOverrideUrlLoading(p.tela, SITE + "mapa"));
        assertTrue(cliente(p).shouldOverrideUrlLoading(p.tela, "https://outro.test/x"));
        Intent i = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://outro.test/x", i.getDataString());
    }

    @Test
    public void linksSemAppOuDeOutroEsquema() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Principal p = salvo().get();
        // A mailto link is consumed without starting any activity.
        assertTrue(cliente(p).shouldOverrideUrlLoading(p.tela, "mailto:a@b.c"));
        assertNull(shadowOf(p).getNextStartedActivity());
        // checkActivities(true) makes starting an activity throw when nothing resolves it, which
        // reaches the no-app toast.
        shadowOf(app).checkActivities(true);
        assertTrue(cliente(p).shouldOverrideUrlLoading(p.tela, "http://outro.test/"));
        assertEquals("Nenhum aplicativo abre esse endereço.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void localizacaoSoParaOProprioServidor() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Principal p = salvo().get();
        // Only the saved server's own origin gets true; any other origin is refused even with the
        // permission granted.
        gpsPedido(p, "https://solvevex.test");
        gpsPedido(p, "https://outro.test");
        assertEquals(List.of("https://solvevex.test true", "https://outro.test false"), respostas);
    }

    /**
     * Answers the pending permission dialog for fine location as Android's permission controller
     * does; a null result cancels it.
     */
    void respondePermissao(Principal p, Integer resultado) {
        // The permission controller returns names and grant results as extras; a cancelled result
        // with no data models a dismissed dialog.
        Intent dados = resultado == null ? null : new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        new String[] {Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {resultado});
        // Takes the permission intent abre started and delivers the answer back as that intent's
        // activity result.
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent,
                dados == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, dados);
    }

    @Test
    public void localizacaoRespondidaDepoisDoPedido() {
        Principal p = salvo().get();
        // A cancelled dialog with no pending page request shows nothing.
        respondePermissao(p, null);
        assertNull(ShadowToast.getTextOfLatestToast());
        gpsPedido(p, "https://solvevex.test");
        // Without the permission, the page's request is held rather than answered.
        assertEquals(List.of(), respostas);
        respondePermissao(p, PackageManager.PERMISSION_DENIED);
        // The denial answers the held request with false and explains it in a toast.
        assertEquals(List.of("https://solvevex.test false"), respostas);
        assertEquals("O registro exige a localização precisa. Libere nas permissões do aplicativo.",
                ShadowToast.getTextOfLatestToast());

        // The page asks while the dialog from abre is still open, and the user then allows it.
        respostas.clear();
        p = salvo().get();
        gpsPedido(p, "https://solvevex.test");
        assertEquals(List.of(), respostas);
        // The grant is applied to the application as well as reported in the result, as the system
        // would do.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        respondePermissao(p, PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("https://solvevex.test true"), respostas);
    }

    @Test
    public void fotoDaGaleriaOuDaCamera() throws Exception {
        Principal p = salvo().get();
        // true tells the WebView the chooser is open and its callback will be answered later.
        assertTrue(escolhe(p));
        Intent quer = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, quer.getAction());
        assertEquals("Foto do ponto", quer.getStringExtra(Intent.EXTRA_TITLE));
        // The camera capture is offered as an initial intent inside the chooser, beside the
        // gallery pick.
        Intent cam = (Intent) quer.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        Uri galeria = Uri.parse("content://galeria/1");
        // A result carrying data is a gallery pick, and its Uri is passed on unchanged.
        shadowOf(p).receiveResult(quer, Activity.RESULT_OK, new Intent().setData(galeria));
        escolhe(p);
        // With the camera file holding a byte, a result with no data is answered with Foto.uri()
        // instead of null.
        try (OutputStream o = new java.io.FileOutputStream(Foto.arquivo(p))) {
            o.write(1);
        }
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(List.of(galeria, Foto.uri()), respostas);
    }

    @Test
    public void escolhaSemFoto() {
        Principal p = salvo().get();
        escolhe(p);
        escolhe(p);
        Intent quer = shadowOf(p).getNextStartedActivityForResult().intent;
        // RESULT_OK with no data and nothing written to the camera file counts as no file.
        shadowOf(p).receiveResult(quer, Activity.RESULT_OK, null);
        escolhe(p);
        shadowOf(p).receiveResult(quer, Activity.RESULT_CANCELED, null);
        shadowOf(app).checkActivities(true);
        // With no camera app resolvable, no chooser opens, escolhe returns false and arqResp stays
        // null.
        assertFalse(escolhe(p));
        assertNull(p.arqResp);
        assertEquals("Nenhum aplicativo de câmera encontrado.", ShadowToast.getTextOfLatestToast());
        // Four choosers are opened but exactly three answers arrive, all null, since none carried
        // a file.
        assertEquals(3, respostas.size());
        assertTrue(respostas.stream().allMatch(r -> r == null));
    }

    @Test
    public void provedorDeFoto() throws Exception {
        Principal p = Robolectric.buildActivity(Principal.class).setup().get();
        // Foto.uri() maps to one file: bytes written through the resolver read back, and the query
        // reports the name foto.jpg and the current size, here 3.
        try (OutputStream o = p.getContentResolver().openOutputStream(Foto.uri(), "w")) {
            o.write(new byte[] {1, 2, 3});
        }
        try (InputStream i = p.getContentResolver().openInputStream(Foto.uri())) {
            assertArrayEquals(new byte[] {1, 2, 3}, i.readAllBytes());
        }
        try (Cursor c = p.getContentResolver().query(Foto.uri(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("foto.jpg", c.getString(c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals(3, c.getLong(c.getColumnIndex(MediaStore.MediaColumns.SIZE)));
        }
        assertEquals("image/jpeg", p.getContentResolver().getType(Foto.uri()));
    }

    @Test
    public void ponteTrocaServidorEVoltarReabre() {
        Principal p = salvo().get();
        WebView velha = p.tela;
        ((Principal.Ponte) shadowOf(velha).getJavascriptInterface("EcoApp")).trocarServidor();
        // The bridge call only takes effect once the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(p.tela);
        assertTrue(shadowOf(velha).wasDestroyCalled());
        // The form returns prefilled with the saved name.
        assertEquals("solvevex.test", ((TextView) Inicia.formulario(p).getChildAt(2)).getText().toString());
        // Back from the form reopens the saved site instead of leaving.
        p.onBackPressed();
        assertEquals(SITE, shadowOf(p.tela).getLastLoadedUrl());
    }

    @Test
    public void voltarNoHistoricoOuSair() {
        Principal p = salvo().get();
        // Back walks the WebView history while there is any, and finishes the activity only when
        // it is empty.
        shadowOf(p.tela).setCanGoBack(true);
        p.onBackPressed();
        assertEquals(1, shadowOf(p.tela).getGoBackInvocations());
        assertFalse(p.isFinishing());
        shadowOf(p.tela).setCanGoBack(false);
        p.onBackPressed();
        assertTrue(p.isFinishing());
    }

    @Test
    public void renderizadorCaidoEFim() {
        ActivityController<Principal> c = salvo();
        Principal p = c.get();
        WebView velha = p.tela;
        // Returning true marks the loss as handled: the dead view is destroyed and a new one
        // replaces it.
        assertTrue(cliente(p).onRenderProcessGone(velha, null));
        assertNotSame(velha, p.tela);
        assertTrue(shadowOf(velha).wasDestroyCalled());
        WebView nova = p.tela;
        // Destroying the activity destroys the current WebView and clears tela.
        c.pause().stop().destroy();
        assertNull(p.tela);
        assertTrue(shadowOf(nova).wasDestroyCalled());
    }

    @Test
    public void carregaLocalSoParaErroDaPaginaEUmaVez() {
        online();
        Principal p = salvo().get();
        WebViewClient c = cliente(p);
        // Sets the main-frame URL that the error hooks compare failures against.
        p.tela.loadUrl(SITE + "outra");
        // An error on a subresource does not switch to the bundled copy.
        c.onReceivedError(p.tela, pedido("GET", SITE + "a.js", false), null);
        assertFalse(p.local);
        c.onReceivedHttpError(p.tela, pedido("GET", SITE + "outra", true),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertTrue(p.local);
        // An HTTP error on the main frame sets local and reloads SITE, which the bundled copy then
        // answers.
        assertEquals(SITE, shadowOf(p.tela).getLastLoadedUrl());
        p.tela.loadUrl(SITE + "outra");
        // SslErrorHandler has no public constructor, so reflection builds one whose cancel the
        // shadow records.
        SslErrorHandler h = ReflectionHelpers.callConstructor(SslErrorHandler.class);
        c.onReceivedSslError(p.tela, h,
                new SslError(SslError.SSL_IDMISMATCH, (android.net.http.SslCertificate) null, SITE));
        assertTrue(shadowOf(h).wasCancelCalled());
        assertEquals("O certificado de segurança do servidor não está válido.", ShadowToast.getTextOfLatestToast());
        // A certificate error cancels the load and shows a toast but does not reload the page.
        assertEquals(SITE + "outra", shadowOf(p.tela).getLastLoadedUrl());
    }

    @Test
    public void limpaDeixaSoONome() {
        // limpa trims, lowercases and drops an https scheme, path and query; an ftp scheme, a name
        // with no dot or an underscore gives an empty string.
        assertEquals("solvevex.test", Principal.limpa("  HTTPS://SolveVex.Test/mapa?x=1 "));
        assertEquals("", Principal.limpa("ftp://solvevex.test"));
        assertEquals("", Principal.limpa("solvevex"));
        assertEquals("", Principal.limpa("solve_vex.test"));
    }
}
