/*
 * Hosts a WebView that shows the site of a server whose host name the user types once and which is
 * kept in shared preferences under "eco". onCreate either shows a small form to ask for that name
 * or opens the WebView directly. The form checks the name with testa on a background thread before
 * saving it. When the device is offline, or the main page fails, the local flag makes guardado
 * answer GET requests for that server with files bundled under assets/site. The chrome client
 * gives location only to that server and sends file picks to the camera or gallery, whose answers
 * return through onActivityResult and the Foto provider.
 */
package br.solvevex.novavenecia;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * Shell mínimo: o WebView carrega o site do servidor (em rede)
 * ou os arquivos guardados do app (fora dela).
 */
public class Principal extends Activity {
    /**
     * Request codes: GPS for location permission requests, ARQ for the file chooser activity.
     */
    static final int GPS = 1, ARQ = 2;
    /**
     * Extensions served offline; any other extension makes guardado decline, so for example a .jpg
     * or .svg asset is never served from the APK.
     */
    static final Map<String, String> TIPO = new HashMap<>();
    static {
        TIPO.put("html", "text/html");
        TIPO.put("js", "text/javascript");
        TIPO.put("css", "text/css");
        TIPO.put("png", "image/png");
        TIPO.put("webmanifest", "application/manifest+json");
    }

    /**
     * Null while the server form is shown and after fecha.
     */
    WebView tela;
    /**
     * Host name only, without scheme or path, as produced by limpa.
     */
    String servidor;
    /**
     * Volatile because shouldInterceptRequest reads it off the UI thread while the UI thread
     * writes it.
     */
    volatile boolean local;
    /**
     * Pending file chooser callback, held until onActivityResult or until a new chooser replaces
     * it.
     */
    ValueCallback<Uri[]> arqResp;
    /**
     * Kept together with gpsOrigem while the permission dialog is open, then answered in
     * onRequestPermissionsResult.
     */
    GeolocationPermissions.Callback gpsResp;
    String gpsOrigem;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // A tela não pode apagar durante o registro.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences p = getSharedPreferences("eco", MODE_PRIVATE);
        servidor = p.getString("servidor", "");
        // The empty default means no server has been saved yet.
        if (servidor.isEmpty()) {
            pedeServidor("");
        } else {
            abre();
        }
    }

    int dp(int v) {
        // For example, a density of 2.0 turns 24 into 48 pixels.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    void pedeServidor(String atual) {
        // Destroys any open WebView before the form replaces the content view.
        fecha();
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setPadding(dp(24), dp(48), dp(24), dp(24));
        v.setBackgroundColor(Color.WHITE);

        TextView titulo = new TextView(this);
        titulo.setText("SolveVex Nova Venécia");
        titulo.setTextSize(26);
        titulo.setTextColor(0xFF1B1712);
        titulo.setTypeface(null, Typeface.BOLD);
        v.addView(titulo);

        TextView sub = new TextView(this);
        sub.setText("Informe o endereço do servidor. O gestor fornece.");
        sub.setTextSize(16);
        sub.setTextColor(0xFF625A50);
        sub.setPadding(0, dp(8), 0, dp(20));
        v.addView(sub);

        EditText campo = new EditText(this);
        campo.setHint("exemplo.duckdns.org");
        campo.setText(atual);
        campo.setTextColor(0xFF1B1712);
        campo.setHintTextColor(0xFF958B7E);
        campo.setSingleLine(true);
        campo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        campo.setTextSize(18);
        v.addView(campo);

        Button botao = new Button(this);
        botao.setText("Conectar");
        botao.setMinHeight(dp(52));
        v.addView(botao);

        TextView aviso = new TextView(this);
        aviso.setTextSize(16);
        aviso.setTextColor(0xFFB3261E);
        aviso.setPadding(0, dp(12), 0, 0);
        v.addView(aviso);

        ScrollView rolagem = new ScrollView(this);
        rolagem.setFillViewport(true);
        rolagem.addView(v);
        setContentView(rolagem);

        botao.setOnClickListener(x -> {
            String host = limpa(campo.getText().toString());
            if (host.isEmpty()) {
                aviso.setText("Endereço inválido. Use só o nome, sem barras.");
                return;
            }
            // Disabled while the test runs, so a second tap cannot start a parallel test.
            botao.setEnabled(false);
            aviso.setText("Conectando…");
            // Android does not allow network calls on the main thread, so testa runs here and its
            // result returns through runOnUiThread.
            new Thread(() -> {
                String erro = testa(host);
                runOnUiThread(() -> {
                    botao.setEnabled(true);
                    if (erro != null) {
                        aviso.setText(erro);
                    } else {
                        // The host is saved only when testa returned null.
                        getSharedPreferences("eco", MODE_PRIVATE).edit()
                                .putString("servidor", host).apply();
                        servidor = host;
                        // Left with back meanwhile: no WebView for a destroyed activity.
                        if (!isDestroyed()) abre();
                    }
                });
            }).start();
        });
    }

    static String limpa(String s) {
        s = s.trim().toLowerCase(Locale.ROOT)
                .replaceFirst("^https?://", "").replaceFirst("/.*$", "");
        return s.matches("([a-z0-9-]+\\.)+[a-z]{2,}") ? s : "";
    }

    /** Conecta, exige o /saude do SolveVex e o certificado válido. */
    static String testa(String host) {
        // Returns null when the server passes, or otherwise a message for the user.
        HttpURLConnection c = null;
        try {
            // Sem seguir redirect: a resposta de outro domínio não pode
            // virar endereço salvo.
            c = (HttpURLConnection) new URL("https://" + host + "/saude")
                    .openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setInstanceFollowRedirects(false);
            // A redirect also ends here, because redirects are not followed.
            if (c.getResponseCode() != 200)
                return "O servidor respondeu, mas o SolveVex não está no ar.";
            // Only the first line of the body is read and checked.
            String r = new BufferedReader(new InputStreamReader(
                    c.getInputStream(), "UTF-8")).readLine();
            return r != null && r.startsWith("solvevex") ? null
                    : "Esse endereço não é de um servidor SolveVex.";
        } catch (SSLException e) {
            return "O certificado de segurança do servidor não está válido.";
        } catch (IOException e) {
            return "Não consegui conectar. Confira o endereço e a internet.";
        } finally {
            if (c != null) c.disconnect();
        }
    }

    boolean online() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        Network rede = cm.getActiveNetwork();
        NetworkCapabilities nc = rede == null ? null : cm.getNetworkCapabilities(rede);
        // Needs the VALIDATED capability as well, so a network that has not reached the internet,
        // such as one behind a login page, counts as offline.
        return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    boolean nosso(String url) {
        Uri u = Uri.parse(url);
        return "https".equals(u.getScheme())
                && servidor.equalsIgnoreCase(u.getHost()) && u.getPort() == -1;
    }

    void fecha() {
        // Can be called repeatedly; it does nothing once tela is null.
        if (tela != null) {
            tela.stopLoading();
            tela.destroy();
            tela = null;
        }
    }

    /** Volta à casca guardada dentro do app, tanto fora de rede quanto
     *  quando o servidor fica indisponível já conectado. */
    void carregaLocal() {
        // The local check stops a loop: once offline mode is on, later main-frame errors do not
        // reload again.
        if (local || tela == null) return;
        local = true;
        // Loads the same address as before; only the flag changes, so interception now serves the
        // bundled files.
        tela.loadUrl("https://" + servidor + "/");
    }

    /** Serve a casca publicada dentro do APK (assets/site), sem rede.
     *  As rotas de dados da API não vêm da casca. */
    WebResourceResponse guardado(WebResourceRequest req) {
        // Casca fora de rede só nasce do próprio servidor: nunca a partir
        // de um link externo.
        if (!local || !"GET".equals(req.getMethod())
                || !nosso(req.getUrl().toString())) return null;
        // An empty path or "/" maps to index.html.
        String p = req.getUrl().getPath();
        if (p == null || p.equals("/") || p.isEmpty()) p = "/index.html";
        // Paths with ".." and the API prefixes are left to the network, so offline they fail like
        // any other request.
        if (p.contains("..") || p.matches("/(auth|rest|storage|eco)/.*")) return null;
        int i = p.lastIndexOf('.');
        // For example, "/js/app.js" gives "js" and "text/javascript", while "/sobre" has no dot,
        // looks up "" and is not served.
        String tipo = TIPO.get(i < 0 ? "" : p.substring(i + 1));
        if (tipo == null) return null;
        try {
            InputStream s = getAssets().open("site" + p);
            // Images are sent with no text encoding; every other type is sent as UTF-8.
            return new WebResourceResponse(tipo,
                    tipo.startsWith("image") ? null : "utf-8", s);
        } catch (IOException e) {
            // A missing asset returns null, and the WebView then tries the network.
            return null;
        }
    }

    @SuppressWarnings("SetJavaScriptEnabled")
    void abre() {
        fecha();
        // Decided once per opening; afterwards only carregaLocal changes it, and only to true.
        local = !online();
        tela = new WebView(this);
        tela.setBackgroundColor(Color.WHITE);
        setContentView(tela);

        WebSettings w = tela.getSettings();
        w.setJavaScriptEnabled(true);
        w.setDomStorageEnabled(true);
        w.setDatabaseEnabled(true);
        w.setGeolocationEnabled(true);
        w.setAllowFileAccess(false);
        w.setAllowContentAccess(true);
        w.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        w.setSupportMultipleWindows(false);
        // Marca do app no fim do UA de fábrica.
        w.setUserAgentString(w.getUserAgentString() + " SolveVexApp/1.0");
        // Pages reach the bridge as window.EcoApp.
        tela.addJavascriptInterface(new Ponte(), "EcoApp");

        tela.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView v, WebResourceRequest req) {
                // Runs on a WebView background thread; null lets the request go to the network.
                return guardado(req);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // Pages of the saved server stay in the WebView; other http or https links go to
                // an outside app; any other scheme is dropped, since true is returned without
                // loading.
                if (nosso(url)) return false;
                String scheme = Uri.parse(url).getScheme();
                if ("https".equals(scheme) || "http".equals(scheme)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        avisa("Nenhum aplicativo abre esse endereço.");
                    }
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest req,
                                        WebResourceError e) {
                // Errors of images or scripts are ignored; only a failed main page switches to
                // offline mode.
                if (req.isForMainFrame()) carregaLocal();
            }

            @Override
            public void onReceivedHttpError(WebView v, WebResourceRequest req,
                                            WebResourceResponse r) {
                if (req.isForMainFrame() && r.getStatusCode() >= 400) carregaLocal();
            }

            @Override
            public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
                // Cancelling refuses the page; offline mode then takes over.
                h.cancel();
                avisa("O certificado de segurança do servidor não está válido.");
                carregaLocal();
            }

            @Override
            public boolean onRenderProcessGone(WebView v,
                                               RenderProcessGoneDetail d) {
                // Only the current WebView is rebuilt, and abre checks the network again.
                // Returning true tells the system the crash was handled, so the app process is not
                // ended.
                if (v == tela) {
                    ((ViewGroup) v.getParent()).removeView(v);
                    v.destroy();
                    tela = null;
                    abre();
                }
                return true;
            }
        });

        tela.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                    GeolocationPermissions.Callback cb) {
                // Localização vai só para o próprio servidor do app.
                if (!nosso(origin.endsWith("/") ? origin : origin + "/")) {
                    // The last argument false means the answer is not remembered by the WebView.
                    cb.invoke(origin, false, false);
                } else if (temGPS()) {
                    cb.invoke(origin, true, false);
                } else {
                    gpsOrigem = origin;
                    gpsResp = cb;
                    requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, GPS);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                             FileChooserParams params) {
                // An earlier unanswered chooser is closed with no file before the new one is kept.
                if (arqResp != null) arqResp.onReceiveValue(null);
                arqResp = cb;
                // Arquivo velho não pode virar resposta se nada for feito agora.
                Foto.arquivo(Principal.this).delete();
                // O arquivo da câmera mora no cache do app e sai por content://.
                Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes into Foto's file; the ClipData together with the grant flags
                // pass read and write rights on that URI to the camera app.
                cam.putExtra(MediaStore.EXTRA_OUTPUT, Foto.uri());
                cam.setClipData(ClipData.newRawUri("", Foto.uri()));
                cam.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Intent galeria = new Intent(Intent.ACTION_GET_CONTENT);
                galeria.addCategory(Intent.CATEGORY_OPENABLE);
                galeria.setType("image/*");

                Intent quer;
                // An input with the capture attribute opens the camera directly; otherwise a
                // gallery chooser offers the camera as an extra choice.
                if (params.isCaptureEnabled()) {
                    quer = cam;
                } else {
                    quer = Intent.createChooser(galeria, "Foto do ponto");
                    quer.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                            new Intent[] {cam});
                }
                try {
                    startActivityForResult(quer, ARQ);
                } catch (ActivityNotFoundException e) {
                    try {
                        // If the chooser cannot start, the plain gallery is tried next.
                        startActivityForResult(galeria, ARQ);
                    } catch (ActivityNotFoundException e2) {
                        arqResp = null;
                        avisa("Nenhum aplicativo de câmera encontrado.");
                        // False reports that no chooser was shown, after the pending callback has
                        // been dropped.
                        return false;
                    }
                }
                return true;
            }
        });

        tela.loadUrl("https://" + servidor + "/");
        // Location permission is asked up front each time the site opens, not only when a page
        // asks for it.
        if (!temGPS()) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, GPS);
        }
    }

    boolean temGPS() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    void avisa(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        // An empty results array answers a request made while another dialog was still open, or an
        // interrupted one: no warning, and the page's callback waits for the dialog's own answer.
        if (req == GPS && res.length > 0) {
            // Uses the real fine-location state rather than the results array, so coarse location
            // alone counts as refused.
            boolean ok = temGPS();
            if (gpsResp != null) {
                gpsResp.invoke(gpsOrigem, ok, false);
                gpsResp = null;
            }
            if (!ok) {
                avisa("O registro exige a localização precisa. Libere nas permissões do aplicativo.");
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int req, int res, Intent dados) {
        if (req != ARQ || arqResp == null) return;
        Uri[] esc = null;
        if (res == RESULT_OK) {
            // A gallery answer carries its URI. A camera writing to EXTRA_OUTPUT usually returns
            // no data, so the photo file is used when it is not empty. A file of length 0 leaves
            // null, which the page sees as a cancelled pick.
            if (dados != null && dados.getData() != null) {
                esc = new Uri[] {dados.getData()};
            } else if (Foto.arquivo(this).length() > 0) {
                esc = new Uri[] {Foto.uri()};
            }
        }
        // The callback is answered once and then cleared.
        arqResp.onReceiveValue(esc);
        arqResp = null;
    }

    @Override
    public void onBackPressed() {
        if (tela != null && tela.canGoBack()) {
            tela.goBack();
        } else if (tela == null && !servidor.isEmpty()) {
            abre();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (tela != null) tela.onResume();
    }

    @Override
    protected void onPause() {
        if (tela != null) tela.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        fecha();
        super.onDestroy();
    }

    /**
     * Bridge methods run on a WebView background thread, hence runOnUiThread; the form opens with
     * the current server already filled in.
     */
    class Ponte {
        @JavascriptInterface
        public void trocarServidor() {
            runOnUiThread(() -> pedeServidor(servidor));
        }
    }
}
