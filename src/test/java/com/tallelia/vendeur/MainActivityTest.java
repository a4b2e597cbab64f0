/*
 * Starts MainActivity under Robolectric and checks what the seller screen does: the WebView it
 * opens with its settings and link handling, the progress bar following page loads, the back
 * button walking the history before asking to close, and the history surviving a recreation. Each
 * test first calls Terminal.preparer because the activity looks for a printer service as it
 * starts, and the first test checks the log line that this detection writes.
 */
package com.tallelia.vendeur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tallelia.vendeur.impression.Journal;
import com.tallelia.vendeur.terminal.Terminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Jobs de l'écran : ouverture, barre de chargement, retour, recréation. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Page the activity loads at start; the history tests also push it as the oldest entry.
     */
    private static final String CONNEXION = "https://boutique.example/connexion-vendeur";

    /**
     * Looked up again after each step rather than kept, so the recreation test reads the view of
     * the new activity.
     */
    private static WebView vue(MainActivity activite) {
        return activite.findViewById(R.id.korex_webview);
    }

    @Test
    public void ouvreLaPageDeConnexionEtDetecteLImprimante() throws Exception {
        Terminal.preparer("sunmi");
        // The journal is static and outlives tests, so it is cleared here for the SERVICE line
        // checked at the end to come from this launch.
        Journal.vider();
        MainActivity activite = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView vue = vue(activite);
        assertEquals(CONNEXION, shadowOf(vue).getLastLoadedUrl());
        WebSettings reglages = vue.getSettings();
        assertTrue(reglages.getJavaScriptEnabled());
        assertTrue(reglages.getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        // Only the suffix is checked, so the default user agent in front of it may vary.
        assertTrue(reglages.getUserAgentString().endsWith(" KOREX-Vendeur/1.6"));
        WebViewClient client = shadowOf(vue).getWebViewClient();
        // false keeps a link on the shop's own host inside the WebView; true for another host
        // means the activity sent it out, which the next started intent shows as ACTION_VIEW on
        // that address.
        assertFalse(client.shouldOverrideUrlLoading(vue, "https://boutique.example/ventes"));
        assertTrue(client.shouldOverrideUrlLoading(vue, "https://ailleurs.example/"));
        Intent navigateur = shadowOf(activite).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigateur.getAction());
        assertEquals("https://ailleurs.example/", navigateur.getDataString());
        assertTrue(Journal.contenu().contains("SERVICE = backend=sunmi component=woyou.aidlservice.jiuiv5/"));
    }

    @Test
    public void laBarreDeChargementSuitLaPage() throws Exception {
        // A generic tablet with no printer service keeps printer detection out of this test.
        Terminal.preparer("aucun");
        MainActivity activite = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView vue = vue(activite);
        View barre = activite.findViewById(R.id.korex_progress);
        WebViewClient client = shadowOf(vue).getWebViewClient();
        // The client callbacks are called directly; no page is really loaded.
        client.onPageStarted(vue, CONNEXION, null);
        assertEquals(View.VISIBLE, barre.getVisibility());
        client.onPageFinished(vue, CONNEXION);
        assertEquals(View.GONE, barre.getVisibility());
    }

    @Test
    public void leRetourRemonteLesPagesPuisProposeDeFermer() throws Exception {
        Terminal.preparer("aucun");
        MainActivity activite = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView historique = shadowOf(vue(activite));
        historique.pushEntryToHistory(CONNEXION);
        historique.pushEntryToHistory("https://boutique.example/ventes");
        historique.pushEntryToHistory("https://boutique.example/ventes/42");

        // With three entries, the first back goes one page back, to the sales list, and shows no
        // dialog.
        activite.onBackPressed();
        assertEquals("https://boutique.example/ventes", vue(activite).getUrl());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // The connection page is still behind the sales list, yet this back shows the close
        // question instead of going to it.
        activite.onBackPressed();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Fermer KOREX Vendeur ?", shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the dismissal before the dialog and the activity are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(question.isShowing());
        assertFalse(activite.isFinishing());
        // Declining neither finishes the activity nor moves the page.
        assertEquals("https://boutique.example/ventes", vue(activite).getUrl());

        activite.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activite.isFinishing());
    }

    @Test
    public void laRecreationRestaureLHistorique() throws Exception {
        Terminal.preparer("aucun");
        ActivityController<MainActivity> controleur = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(vue(controleur.get())).pushEntryToHistory(CONNEXION);
        shadowOf(vue(controleur.get())).pushEntryToHistory("https://boutique.example/ventes");
        Bundle etat = new Bundle();
        // The first activity's state goes into the bundle, which the second activity receives
        // through setup(etat).
        controleur.saveInstanceState(etat);
        MainActivity recree = Robolectric.buildActivity(MainActivity.class).setup(etat).get();
        // Both pushed entries come back, with the later one current.
        assertEquals(2, vue(recree).copyBackForwardList().getSize());
        assertEquals("https://boutique.example/ventes", vue(recree).getUrl());
    }
}
