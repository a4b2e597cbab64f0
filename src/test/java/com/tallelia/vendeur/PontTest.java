/*
 * Exercises each KorexAndroid bridge method the way the seller page calls it, on a SUNMI or an
 * iPOS terminal. A helper prepares the terminal's hardware and printer service, then starts
 * MainActivity and keeps the bridge object it registered; calls go by method name with string
 * arguments through Terminal.appeler. Results are read as JSON or plain text, and printing is
 * checked on the service's paper roll, which records text, QR lines and feeds in order.
 */
package com.tallelia.vendeur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.tallelia.vendeur.impression.Journal;
import com.tallelia.vendeur.terminal.ImprimanteIpos;
import com.tallelia.vendeur.terminal.ImprimanteSunmi;
import com.tallelia.vendeur.terminal.Terminal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** Jobs du pont KorexAndroid, appelés comme la page vendeur, sur un terminal SUNMI ou iPOS. */
@RunWith(RobolectricTestRunner.class)
public class PontTest {
    /**
     * Bridge of the activity started by sunmi() or ipos(); each test calls one of them before any
     * bridge call.
     */
    private Object pont;

    /**
     * The journal is static, so clearing it before each test keeps entries of earlier tests out of
     * the log checks.
     */
    @Before
    public void viderLeJournal() { Journal.vider(); }

    private ImprimanteSunmi sunmi() throws Exception {
        // The service is installed before the activity starts, because printer detection runs
        // during startup.
        ImprimanteSunmi service = (ImprimanteSunmi) Terminal.preparer("sunmi");
        pont = Terminal.demarrer();
        return service;
    }

    private ImprimanteIpos ipos() throws Exception {
        ImprimanteIpos service = (ImprimanteIpos) Terminal.preparer("ipos");
        pont = Terminal.demarrer();
        return service;
    }

    /**
     * Terminal.appeler picks the bridge method by name and argument count and runs it on its own
     * thread while the main looper idles; the result comes back through String.valueOf, so a
     * boolean reads as "true" or "false".
     */
    private String appeler(String methode, String... arguments) throws Exception {
        return Terminal.appeler(pont, methode, arguments);
    }

    private JSONObject json(String methode, String... arguments) throws Exception {
        return new JSONObject(appeler(methode, arguments));
    }

    /**
     * NO_WRAP keeps the encoded text on one line, as a single bridge argument.
     */
    private static String base64(String texte) {
        return Base64.encodeToString(texte.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void hasInnerPrinterVoitLeServiceLie() throws Exception {
        ipos();
        assertEquals("true", appeler("hasInnerPrinter"));
    }

    @Test
    public void printerInfoEtPrinterStatusDonnentLeDiagnostic() throws Exception {
        // iPOS code 1, no paper, is also 1 on the common scale, hence PAPER_OUT with papier and
        // prete false.
        ipos().etat = ImprimanteIpos.SANS_PAPIER;
        JSONObject infos = json("printerInfo");
        assertEquals("iPOS", infos.getString("fabricant"));
        assertEquals("ipos", infos.getString("backend"));
        assertEquals("terminal iPOS/Q1-Q2 + service iPosPrinter installé", infos.getString("raison"));
        assertTrue(infos.getBoolean("service_ipos"));
        assertFalse(infos.getBoolean("service_sunmi"));
        assertEquals(1, infos.getInt("statut"));
        assertEquals("PAPER_OUT", infos.getString("statut_code"));
        assertFalse(infos.getBoolean("papier"));
        assertFalse(infos.getBoolean("prete"));
        assertTrue(infos.getJSONObject("capacites").getBoolean("qr"));
        // Two entries, as many as the actions the iPOS service is installed under.
        assertEquals(2, infos.getJSONArray("services").length());
        // printerStatus returns the same object as printerInfo.
        assertEquals(infos.toString(), json("printerStatus").toString());
    }

    @Test
    public void printerModelDonneLeModeleDeLImprimante() throws Exception {
        sunmi();
        assertEquals("V2s-58", appeler("printerModel"));
    }

    @Test
    public void printDocumentImprimeLeTextepuisLeQr() throws Exception {
        ImprimanteSunmi service = sunmi();
        JSONObject resultat = json("printDocument", "Ticket #0042\nCafé  2,50", "https://boutique.example/t/42");
        assertEquals("COMPLETED", resultat.getString("etat"));
        assertEquals("sunmi", resultat.getString("backend"));
        assertEquals("V2s-58", resultat.getString("modele"));
        assertTrue(resultat.isNull("motif"));
        // The QR line is 34 characters, wider than the roll's 32 columns, so it gets no padding;
        // the first of the four line ends after it comes from the QR line itself.
        assertEquals("Ticket #0042\nCafé  2,50\n[QR https://boutique.example/t/42]\n\n\n\n",
                service.rouleau.contenu());
    }

    @Test
    public void printTicketEtPrintJobDecodentLeBase64() throws Exception {
        ImprimanteIpos service = ipos();
        assertEquals("COMPLETED", json("printTicket", base64("Ticket #7\nThé  2,00"), "Q7").getString("etat"));
        assertEquals("COMPLETED", json("printJob", base64("Ticket #8")).getString("etat"));
        // "A" is not valid Base64, so the job fails as unreadable and nothing of it reaches the
        // roll.
        JSONObject illisible = json("printTicket", "A", null);
        assertEquals("FAILED", illisible.getString("etat"));
        assertEquals("document_illisible", illisible.getString("motif"));
        // "[QR Q7]" is 7 characters and centred: (32 - 7) / 2 = 12 spaces in front.
        assertEquals("Ticket #7\nThé  2,00\n            [QR Q7]\n\n\n\n\nTicket #8\n\n\n\n\n",
                service.rouleau.contenu());
    }

    @Test
    public void printerTestImprimeLeDocumentDeTest() throws Exception {
        ImprimanteSunmi service = sunmi();
        assertEquals("COMPLETED", json("printerTest", base64("TEST IMPRESSION")).getString("etat"));
        assertTrue(service.rouleau.contenu().startsWith("TEST IMPRESSION\n"));
        // The journal records which bridge method asked for the test print.
        assertTrue(Journal.contenu().contains("PONT = printerTest (bouton Paramètres)"));
    }

    @Test
    public void printerRawTestImprimeLeTexteTelQuel() throws Exception {
        ImprimanteIpos service = ipos();
        // The two spaces must come out unchanged; the text is not Base64 here.
        assertEquals("COMPLETED", json("printerRawTest", "ABC  123").getString("etat"));
        assertTrue(service.rouleau.contenu().startsWith("ABC  123\n"));
    }

    @Test
    public void printerLogTraceChaqueTravail() throws Exception {
        sunmi();
        // A null QR argument prints the ticket alone; the log entry keeps the ticket number taken
        // from the text, the SUNMI call used and the callback outcome.
        appeler("printDocument", "Ticket #0099\nEau  1,00", null);
        String journal = appeler("printerLog");
        assertTrue(journal.startsWith("[KOREX PRINT LOG]\n"));
        assertTrue(journal.contains("[PRINT START] = job="));
        assertTrue(journal.contains("ticketId=#0099"));
        assertTrue(journal.contains("method=IWoyouService.printText"));
        assertTrue(journal.contains("status=onRunResult=true"));
        assertTrue(journal.contains("result=SUCCESS"));
    }

    @Test
    public void printerReconnectLieDeNouveau() throws Exception {
        sunmi();
        // A print first, so the service is already bound when printerReconnect binds it again.
        assertEquals("sunmi", json("printDocument", "Ticket #1", null).getString("backend"));
        JSONObject infos = json("printerReconnect");
        assertEquals("sunmi", infos.getString("backend"));
        assertEquals("woyou.aidlservice.jiuiv5", infos.getString("service"));
        assertTrue(infos.getBoolean("prete"));
    }

    @Test
    public void printerResetReinitialiseLImprimante() throws Exception {
        ipos();
        // The answer is compared as exact text, field order included.
        assertEquals("{\"ok\":true,\"backend\":\"ipos\"}", appeler("printerReset"));
    }

    @Test
    public void printerServicesListeLesServicesTrouves() throws Exception {
        sunmi();
        JSONArray services = new JSONArray(appeler("printerServices"));
        // One entry per action found; the SUNMI service is installed under a single action.
        assertEquals(1, services.length());
        assertEquals("woyou.aidlservice.jiuiv5.IWoyouService", services.getJSONObject(0).getString("action"));
        assertEquals("woyou.aidlservice.jiuiv5", services.getJSONObject(0).getString("paquet"));
    }

    @Test
    public void printerDetectionLogRaconteLaDetection() throws Exception {
        ipos();
        String rapport = appeler("printerDetectionLog");
        // The report starts with maker and model, lists each service as found or not, then the
        // chosen backend and, last, the reason.
        assertTrue(rapport.startsWith("[PRINTER DETECTION]\nManufacturer = iPOS\nModel = Q2\n"));
        assertTrue(rapport.contains("SUNMI service = NOT FOUND\niPOS service = FOUND\nSelected backend = ipos\n"));
        assertTrue(rapport.endsWith("Reason = terminal iPOS/Q1-Q2 + service iPosPrinter installé"));
    }
}
