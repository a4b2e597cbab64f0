/*
 * Hosts the vendor web space in one WebView and exposes the terminal's built-in printer to its
 * pages through a JavaScript object named KorexAndroid. onCreate configures the WebView, keeps
 * navigation to the vendor host inside it and hands other links to other apps. It then creates the
 * PrinterManager and starts printer detection before the first page load. Bridge methods forward
 * to that manager, decoding base64 where needed, and answer with JSON or plain text, or with fixed
 * fallback strings when the manager field is null. The back key walks the WebView history until
 * the previous entry contains "connexion".
 */
package com.tallelia.vendeur;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.tallelia.vendeur.impression.Journal;
import com.tallelia.vendeur.impression.PrinterBackend;
import com.tallelia.vendeur.impression.PrinterManager;

/**
 * KOREX Vendeur — WebView de l'espace vendeur, reliée à l'imprimante
 * intégrée du terminal par le pont JavaScript {@code KorexAndroid}.
 */
public class MainActivity extends Activity {

  /**
   * Start page on a fresh launch and the reference host for navigation: any URL whose host equals
   * this one's stays inside the WebView.
   */
  private static final String VENDEUR_URL = "https://boutique.example/connexion-vendeur";

  private WebView webView;
  private ProgressBar progress;
  /**
   * Created in onCreate before the bridge is registered and shared by every bridge method; their
   * null checks return fallback text instead of calling it when it is absent.
   */
  private PrinterManager imprimantes;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    webView = findViewById(R.id.korex_webview);
    progress = findViewById(R.id.korex_progress);

    WebSettings s = webView.getSettings();
    // JavaScript must be on for the KorexAndroid object registered below to be reachable from the
    // page; DOM storage and database support let the vendor pages keep data on the client.
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setCacheMode(WebSettings.LOAD_DEFAULT);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // Marqueur vendeur ajouté à l'agent utilisateur.
    s.setUserAgentString(s.getUserAgentString() + " KOREX-Vendeur/1.6");

    CookieManager cm = CookieManager.getInstance();
    // Cookies are accepted so the vendor session survives across page loads, but third-party
    // cookies are rejected for this WebView.
    cm.setAcceptCookie(true);
    cm.setAcceptThirdPartyCookies(webView, false);

    webView.setWebChromeClient(new WebChromeClient());
    // Shows the progress bar from page start to page finish and decides which navigations stay in
    // the WebView.
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        progress.setVisibility(View.VISIBLE);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        progress.setVisibility(View.GONE);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        // Newer API entry point; delegates to the String overload so both paths apply the same
        // host rule.
        return shouldOverrideUrlLoading(view, req.getUrl().toString());
      }

      @Override
      @SuppressWarnings("deprecation")
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Seul l'espace vendeur reste dans la WebView KOREX (et son pont) ; le reste va au navigateur.
        if (Uri.parse(VENDEUR_URL).getHost().equals(Uri.parse(url).getHost())) return false;
        // Other hosts are handed to another app via ACTION_VIEW, and navigation is cancelled by
        // returning true even when no app handles the URL and the exception is swallowed. A URL
        // with no host, such as mailto:, compares unequal and is also sent out.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (ActivityNotFoundException e) { }
        return true;
      }
    });

    // Détecte l'imprimante du terminal dès le démarrage.
    imprimantes = new PrinterManager(this);
    // Started here so the backend binding is already requested before the first page load below.
    imprimantes.connecter();

    /**
     * Pont côté JavaScript :
     * - printDocument(document, qr) : impression d'un document brut.
     * - printTicket / printJob / printerTest : document en base64.
     * - printerRawTest / printerLog / printerReconnect / printerReset /
     *   printerServices / printerDetectionLog / hasInnerPrinter : actions
     *   et diagnostics matériels.
     */
    webView.addJavascriptInterface(new Object() {

      /** Une imprimante intégrée est-elle détectée ? */
      @JavascriptInterface
      public boolean hasInnerPrinter() {
        // Goes through connecter on every call instead of caching a flag; a null backend from it
        // means no printer.
        return imprimantes != null && imprimantes.connecter() != null;
      }

      /** Diagnostic en JSON (infos service + fournisseur actif). */
      @JavascriptInterface
      public String printerInfo() {
        return imprimantes == null ? "{}" : imprimantes.infos();
      }

      // Returns the same infos JSON as printerInfo, so both names work for the page.
      @JavascriptInterface
      public String printerStatus() {
        return imprimantes == null ? "{}" : imprimantes.infos();
      }

      /** Modèle fourni par le fournisseur actif, ou null. */
      @JavascriptInterface
      public String printerModel() {
        // Null when there is no manager or no backend; otherwise the backend's own label, which
        // for the iPos backend stays null until its service is bound.
        if (imprimantes == null) return null;
        PrinterBackend b = imprimantes.connecter();
        return b == null ? null : b.modele();
      }

      /** Document brut + QR optionnel. */
      @JavascriptInterface
      public String printDocument(String document, String qrOriginal) {
        // Without a manager the page gets a FAILED JSON object with motif pont_absent rather than
        // null.
        if (imprimantes == null) {
          return "{\"etat\":\"FAILED\",\"service\":\"aucun\",\"motif\":\"pont_absent\"}";
        }
        Journal.ecrire("PONT", "printDocument");
        return imprimantes.imprimer(document, qrOriginal);
      }

      /** Document encodé en base64 + QR optionnel. */
      @JavascriptInterface
      public String printTicket(String texteBase64, String qrOriginal) {
        if (imprimantes == null) {
          return "{\"etat\":\"FAILED\",\"service\":\"aucun\",\"motif\":\"pont_absent\"}";
        }
        try {
          // Base64.DEFAULT tolerates line breaks in the input; invalid base64 or a null argument
          // throws, and the catch below turns that into document_illisible.
          byte[] octets = Base64.decode(texteBase64, Base64.DEFAULT);
          // Malformed UTF-8 sequences become replacement characters rather than errors, so only
          // decoding failures reach the catch.
          String texte = new String(octets, "UTF-8");
          Journal.ecrire("PONT", "printTicket reçu " + texte.length() + " caractères");
          return imprimantes.imprimer(texte, qrOriginal);
        } catch (Exception e) {
          // Also catches any exception thrown by imprimer itself, which is then reported with the
          // same motif.
          return "{\"etat\":\"FAILED\",\"service\":\"aucun\",\"motif\":\"document_illisible\"}";
        }
      }

      @JavascriptInterface
      public String printJob(String texteBase64) {
        // Same path as printTicket, with no QR code.
        return printTicket(texteBase64, null);
      }

      /** Test d'impression : document fourni + trace pont. */
      @JavascriptInterface
      public String printerTest(String documentBase64) {
        Journal.ecrire("PONT", "printerTest (bouton Paramètres)");
        // Goes through printTicket, so the argument must be base64; the extra journal line only
        // marks this call in the print log.
        return printTicket(documentBase64, null);
      }

      /** Test texte brut : texte transmis tel quel. */
      @JavascriptInterface
      public String printerRawTest(String texte) {
        if (imprimantes == null) {
          return "{\"etat\":\"FAILED\",\"service\":\"aucun\",\"motif\":\"pont_absent\"}";
        }
        // Unlike printTicket, the text is passed on as-is with no base64 decoding.
        return imprimantes.testTexteBrut(texte);
      }

      /** Carnet diagnostique d'impression. */
      @JavascriptInterface
      public String printerLog() {
        // Plain text rather than JSON, starting with the same header line as Journal's own dump.
        return imprimantes == null
            ? "[KOREX PRINT LOG]\npont absent"
            : imprimantes.journalImpression();
      }

      /** Reconnexion de l'imprimante. */
      @JavascriptInterface
      public String printerReconnect() {
        return imprimantes == null ? "{}" : imprimantes.reconnecter();
      }

      /** Réinitialise la session d'impression. */
      @JavascriptInterface
      public String printerReset() {
        return imprimantes == null ? "{\"ok\":false}" : imprimantes.reinitialiser();
      }

      /** Liste des services détectés (JSON). */
      @JavascriptInterface
      public String printerServices() {
        return imprimantes == null ? "[]" : imprimantes.servicesDetectes();
      }

      /** Journal complet de détection (également émis sur logcat). */
      @JavascriptInterface
      public String printerDetectionLog() {
        // Also writes the detection log to logcat under the KOREX tag, so it can be read without
        // the page.
        if (imprimantes == null) return "[PRINTER DETECTION]\nReason = pont absent";
        String j = imprimantes.journalDetection();
        Log.i("KOREX", j);
        return j;
      }
    }, "KorexAndroid");

    // A fresh launch opens the vendor URL; after recreation, such as a rotation, the history saved
    // in onSaveInstanceState is restored instead of reloading the start page.
    if (savedInstanceState == null) {
      webView.loadUrl(VENDEUR_URL);
    } else {
      webView.restoreState(savedInstanceState);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Stores the WebView back/forward list in the bundle that onCreate reads on recreation.
    webView.saveState(outState);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onBackPressed() {
    // Revient en arrière si la page précédente n'est pas une page de connexion, sinon propose de fermer.
    final WebBackForwardList history = webView.copyBackForwardList();
    String previous = null;
    // At index 0 there is no earlier entry, so previous stays null and the close dialog is shown.
    if (history.getCurrentIndex() > 0) {
      previous = history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl();
    }
    // Example: with history [start page, dashboard, orders] at orders, back goes to dashboard; at
    // dashboard the previous entry is the start URL, which contains "connexion", so the user is
    // asked to close instead.
    if (webView.canGoBack() && previous != null && !previous.contains("connexion")) {
      webView.goBack();
    } else {
      new AlertDialog.Builder(this)
          .setMessage("Fermer KOREX Vendeur ?")
          .setNegativeButton("Non", null)
          .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int w) {
              // Calls Activity's default back handling, skipping this override, which finishes the
              // activity.
              MainActivity.super.onBackPressed();
            }
          })
          .show();
    }
  }
}
