/*
 * Checks the printing rules behind the KorexAndroid bridge: which backend is chosen from maker,
 * model, installed services and a stored choice, how a service's codes map onto the common Statuts
 * scale, which failure reason each case gives, and rebinding after a lost service. Tests set the
 * hardware with Terminal.materiel and install services directly, sometimes as anonymous subclasses
 * that refuse, stay silent or fail once. Detection runs when the activity starts, and
 * printerReconnect runs it again with the hardware and services present at that moment.
 */
package com.tallelia.vendeur.impression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.DeadObjectException;
import android.os.RemoteException;

import com.iposprinter.iposprinterservice.IPosPrinterCallback;
import com.tallelia.vendeur.terminal.ImprimanteIpos;
import com.tallelia.vendeur.terminal.ImprimanteSunmi;
import com.tallelia.vendeur.terminal.Terminal;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import woyou.aidlservice.jiuiv5.ICallback;

/** Règles d'impression : choix du backend, états, erreurs, reliaison ; par le pont KorexAndroid. */
@RunWith(RobolectricTestRunner.class)
public class PrinterManagerTest {
    private Object pont;

    @Before
    public void viderLeJournal() { Journal.vider(); }

    private JSONObject json(String methode, String... arguments) throws Exception {
        return new JSONObject(Terminal.appeler(pont, methode, arguments));
    }

    private static ImprimanteSunmi sunmi() throws Exception {
        return Terminal.installer(Terminal.PAQUET_SUNMI, new ImprimanteSunmi("T2-80", "1.0", "1.0"),
                Terminal.ACTIONS_SUNMI);
    }

    /**
     * Generic so an anonymous subclass comes back with its own type and the test can still set its
     * state or read its roll.
     */
    private static <T extends ImprimanteIpos> T ipos(T service) throws Exception {
        return Terminal.installer(Terminal.PAQUET_IPOS, service, Terminal.ACTIONS_IPOS);
    }

    /**
     * A null backend is read as null rather than as text, and the reason is compared word for
     * word.
     */
    private void verifierChoix(String backend, String raison) throws Exception {
        JSONObject infos = json("printerReconnect");
        assertEquals(backend, infos.isNull("backend") ? null : infos.getString("backend"));
        assertEquals(raison, infos.getString("raison"));
    }

    @Test
    public void leBackendSuitLeMaterielEtLesServices() throws Exception {
        Terminal.materiel("Generic", "Tab 8");
        sunmi();
        pont = Terminal.demarrer();
        verifierChoix("sunmi", "seul le service SUNMI est installé sur ce terminal");
        // Services stay installed from here on and only maker and model change; with both services
        // and an unknown model, no backend is chosen.
        ipos(new ImprimanteIpos());
        verifierChoix(null, "deux services présents mais modèle inconnu : PRINTER_UNSUPPORTED");
        // A known maker then settles the choice between the two services.
        Terminal.materiel("SUNMI", "V2 PRO");
        verifierChoix("sunmi", "terminal SUNMI + service SUNMI installé");
        Terminal.materiel("iPOS", "Q2");
        verifierChoix("ipos", "terminal iPOS/Q1-Q2 + service iPosPrinter installé");
    }

    @Test
    public void leBackendMemoriseGagneJusquALaReconnexion() throws Exception {
        Terminal.materiel("iPOS", "Q2");
        sunmi();
        ipos(new ImprimanteIpos());
        // A backend stored earlier for this iPOS Q2 terminal; commit writes it before the activity
        // starts and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("korex.imprimante.ipos-q2",
                Context.MODE_PRIVATE).edit().putString("backend", "sunmi").commit();
        pont = Terminal.demarrer();
        JSONObject infos = json("printerInfo");
        // At startup the stored sunmi choice wins over the iPOS hardware rule, and the reason says
        // so.
        assertEquals("sunmi", infos.getString("backend"));
        assertEquals("pilote sunmi déjà validé sur ce terminal", infos.getString("raison"));
        // A reconnect ignores the stored choice and applies the hardware rule again.
        verifierChoix("ipos", "terminal iPOS/Q1-Q2 + service iPosPrinter installé");
    }

    @Test
    public void sansServiceRienNImprime() throws Exception {
        Terminal.preparer("aucun");
        pont = Terminal.demarrer();
        // Without a service the bridge reports no inner printer, a print fails as service_absent
        // and a reset answers ok false with a null backend.
        assertEquals("false", Terminal.appeler(pont, "hasInnerPrinter"));
        JSONObject resultat = json("printDocument", "Ticket #1", null);
        assertEquals("FAILED", resultat.getString("etat"));
        assertEquals("service_absent", resultat.getString("motif"));
        assertEquals("aucun", resultat.getString("service"));
        assertEquals("aucun service d'impression intégré détecté : SERVICE_ABSENT",
                json("printerInfo").getString("raison"));
        assertEquals("{\"ok\":false,\"backend\":null}", Terminal.appeler(pont, "printerReset"));
    }

    @Test
    public void unDocumentVideNePartPasEtLeTestBrutADuTexte() throws Exception {
        ImprimanteSunmi service = (ImprimanteSunmi) Terminal.preparer("sunmi");
        pont = Terminal.demarrer();
        // Text of spaces and line ends counts as empty: the job fails before anything reaches the
        // roll, QR included.
        JSONObject vide = json("printDocument", " \n ", "QR");
        assertEquals("FAILED", vide.getString("etat"));
        assertEquals("document_vide", vide.getString("motif"));
        assertEquals("", service.rouleau.contenu());
        // A blank raw test is not refused but replaced by a default text.
        assertEquals("COMPLETED", json("printerRawTest", " ").getString("etat"));
        assertTrue(service.rouleau.contenu().startsWith("KOREX TEST 123456\n"));
    }

    @Test
    public void seulLEtatPretImprimeEtLesCodesSunmiSontConvertis() throws Exception {
        ImprimanteSunmi service = (ImprimanteSunmi) Terminal.preparer("sunmi");
        pont = Terminal.demarrer();
        // Pairs of SUNMI code and common status; for example 4, no paper, becomes 1, PAPER_OUT,
        // and 505, no printer, becomes -1, PRINTER_ABSENT. Both 1 and 2 count as ready.
        int[][] conversions = {{1, 0}, {2, 0}, {3, 4}, {4, 1}, {5, 2}, {6, 3}, {505, -1}};
        String[] codes = {"PRINTER_READY", "PRINTER_READY", "COMMUNICATION_ERROR", "PAPER_OUT",
                "PRINTER_OVERHEATED", "COVER_OPEN", "PRINTER_ABSENT"};
        for (int i = 0; i < conversions.length; i++) {
            service.etat = conversions[i][0];
            JSONObject statut = json("printerStatus");
            assertEquals(conversions[i][1], statut.getInt("statut"));
            assertEquals(codes[i], statut.getString("statut_code"));
            // papier is false only for status 1, and prete true only for 0, the one status
            // Statuts.imprimable accepts.
            assertEquals(conversions[i][1] != 1, statut.getBoolean("papier"));
            assertEquals(conversions[i][1] == 0, statut.getBoolean("prete"));
        }
        assertEquals("PRINTER_ERROR", Statuts.code(5));
        // Out-of-range codes fall to 5 in Statuts.indice, so 42 reads as PRINTER_ERROR.
        assertEquals("PRINTER_ERROR", Statuts.code(42));
        assertEquals("plus de papier", Statuts.libelle(1));

        service.etat = ImprimanteSunmi.SANS_PAPIER;
        // With no paper the job fails with the status code as reason and its number as
        // statut_materiel, and nothing is printed.
        JSONObject resultat = json("printDocument", "Ticket #3", null);
        assertEquals("FAILED", resultat.getString("etat"));
        assertEquals("PAPER_OUT", resultat.getString("motif"));
        assertEquals(1, resultat.getInt("statut_materiel"));
        assertEquals("", service.rouleau.contenu());
    }

    @Test
    public void unRefusDuServiceOuUnePanneFontEchouer() throws Exception {
        Terminal.materiel("iPOS", "Q2");
        ImprimanteIpos service = ipos(new ImprimanteIpos() {
            // Every text command is refused through its callback while the state stays normal.
            @Override public void printText(String texte, IPosPrinterCallback callback) throws RemoteException {
                callback.onRunResult(false);
            }
        });
        pont = Terminal.demarrer();
        JSONObject refus = json("printDocument", "Ticket #4", null);
        assertEquals("FAILED", refus.getString("etat"));
        assertEquals("commande_texte_refusee", refus.getString("motif"));
        // 9 is outside the iPOS codes 0 to 5 and converts to 5, so the reason becomes
        // PRINTER_ERROR rather than the refused command.
        service.etat = 9;
        JSONObject panne = json("printDocument", "Ticket #4", null);
        assertEquals("PRINTER_ERROR", panne.getString("motif"));
        assertEquals(5, panne.getInt("statut_materiel"));
        assertEquals("", service.rouleau.contenu());
    }

    @Test
    public void unServiceMuetLaisseLeTravailCommence() throws Exception {
        Terminal.materiel("SUNMI", "V2s");
        Terminal.installer(Terminal.PAQUET_SUNMI, new ImprimanteSunmi("V2s-58", "1.0", "1.0") {
            // A text command that never answers its callback.
            @Override public void printText(String texte, ICallback callback) {}
        }, Terminal.ACTIONS_SUNMI);
        pont = Terminal.demarrer();
        JSONObject resultat = json("printDocument", "Ticket #5", "QR5");
        // With no answer the job stays STARTED, not FAILED, with a reason saying the service did
        // not reply.
        assertEquals("STARTED", resultat.getString("etat"));
        assertEquals("sans_reponse_service", resultat.getString("motif"));
    }

    @Test
    public void unServicePerduEstReliePuisLeTravailRepris() throws Exception {
        Terminal.materiel("iPOS", "Q2");
        ImprimanteIpos service = ipos(new ImprimanteIpos() {
            private boolean perdu;
            @Override public int getPrinterStatus() throws RemoteException {
                if (!perdu) {
                    perdu = true;
                    // Only the first status query throws DeadObjectException, as a service that
                    // has died would.
                    throw new DeadObjectException();
                }
                return super.getPrinterStatus();
            }
        });
        pont = Terminal.demarrer();
        JSONObject resultat = json("printDocument", "Ticket #6", null);
        // The bridge logs RELIAISON, retries and completes; the roll holds the ticket once.
        assertEquals("COMPLETED", resultat.getString("etat"));
        assertEquals("ipos", resultat.getString("backend"));
        assertTrue(Journal.contenu().contains("RELIAISON = service perdu, nouvelle tentative"));
        assertEquals("Ticket #6\n\n\n\n\n", service.rouleau.contenu());
    }
}
