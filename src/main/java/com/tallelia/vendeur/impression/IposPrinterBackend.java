/*
 * Drives the terminal's built-in printer through the IPosPrinterService AIDL interface, binding to
 * it by trying a fixed list of package and action pairs via Liaison. connecter only requests the
 * binding; the service field is filled asynchronously in onServiceConnected, and the other methods
 * treat a null service as not connected. imprimer sends one job as a sequence of remote calls:
 * alignment and font, the text with a wait for its callback, an optional centred QR code, then a
 * paper feed whose callback gives the final result. Each step is recorded in Journal under one job
 * id, and the binding names in cible feed those log lines until deconnecter clears them.
 */
package com.tallelia.vendeur.impression;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.iposprinter.iposprinterservice.IPosPrinterCallback;
import com.iposprinter.iposprinterservice.IPosPrinterService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Backend pour l'imprimante intégrée exposée par le service AIDL
 * {@code IPosPrinterService}, lié dynamiquement via {@link Liaison}.
 */
public final class IposPrinterBackend implements PrinterBackend {

    /**
     * ACTION_PRINT is tried with six candidates and ACTION_PRINTER with two; connecter checks both
     * to see whether any matching service is installed.
     */
    private static final String ACTION_PRINT = "com.iposprinter.iposprinterservice.IPosPrintService";
    private static final String ACTION_PRINTER = "com.iposprinter.iposprinterservice.IPosPrinterService";

    /** Couples {paquet, action} essayés dans l'ordre. */
    private static final String[][] CANDIDATS = {
            {"com.iposprinter.iposprinterservice", ACTION_PRINT},
            {"com.iposprinter.iposprinterservice", ACTION_PRINTER},
            {"net.ipos.printerservice", ACTION_PRINT},
            {"com.printer.service", ACTION_PRINT},
            {"com.iprintprinter.printerservice", ACTION_PRINT},
            {"com.iprint.printerservice", ACTION_PRINT},
            {null, ACTION_PRINT},   // aucun package connu → résolution libre
            {null, ACTION_PRINTER}};

    /**
     * Application context, so the binding is not tied to the lifetime of the activity passed in.
     */
    private final Context contexte;
    /**
     * Filled first by Liaison.lier with the chosen package and component, then overwritten in
     * onServiceConnected with the names the system actually connected, plus the binder descriptor.
     */
    private final Liaison.Cible cible = new Liaison.Cible();
    /**
     * Null until onServiceConnected runs; set back to null on disconnect, on a failing status call
     * and by deconnecter.
     */
    private IPosPrinterService service;
    /**
     * True once bindService was accepted; stops connecter from binding again while the connection
     * is pending and tells deconnecter whether unbindService is needed.
     */
    private boolean liaisonDemandee;

    private final ServiceConnection connexion = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName nom, IBinder binder) {
            cible.paquet = nom.getPackageName();
            cible.composant = nom.getClassName();
            cible.descripteur = Liaison.descripteur(binder);
            // Wraps the binder in the AIDL proxy; from here lie() is true and print calls reach
            // the remote service.
            service = IPosPrinterService.Stub.asInterface(binder);
            Journal.ecrire("SERVICE", "backend=ipos component=" + nom.flattenToShortString()
                    + " descriptor=" + cible.descripteur);
        }

        @Override public void onServiceDisconnected(ComponentName nom) {
            service = null;   // la liaison reste active : le système la rétablit
        }
    };

    public IposPrinterBackend(Context contexte) {
        this.contexte = contexte.getApplicationContext();
    }

    @Override public String nom() { return "ipos"; }

    /**
     * True when already bound, when a binding was already requested, or when a new request is
     * accepted now; false when no service answers either action or every candidate refuses.
     */
    @Override
    public boolean connecter() {
        if (service != null) return true;
        // Package manager check before any bind; on a terminal with none of these services this
        // returns false without calling bindService.
        if (!Liaison.presente(contexte, ACTION_PRINT) && !Liaison.presente(contexte, ACTION_PRINTER)) {
            return false;
        }
        if (liaisonDemandee) {
            // bindService est asynchrone : `service` reste null tant que la
            // connexion n'est pas établie ; on ne relance pas de liaison.
            return true;
        }
        // Stored so a refused attempt lets the next connecter call retry every candidate from the
        // first.
        liaisonDemandee = Liaison.lier(contexte, CANDIDATS, connexion, cible);
        return liaisonDemandee;
    }

    @Override
    public void deconnecter() {
        // Unbinds only if a binding was requested, since unbinding an unknown connection throws;
        // the catch covers that case too.
        if (liaisonDemandee) {
            try { contexte.unbindService(connexion); } catch (Exception ignore) {}
        }
        // Resets all state so the next connecter starts a fresh binding.
        service = null;
        liaisonDemandee = false;
        cible.paquet = null;
        cible.composant = null;
        cible.descripteur = null;
    }

    /**
     * True only once the proxy exists; connecter may already return true while this is still
     * false.
     */
    @Override public boolean lie() { return service != null; }
    @Override public String paquet() { return cible.paquet; }

    @Override
    public int statut() {
        // Reads the field once into a local so a concurrent reset to null cannot change it
        // mid-call; reinitialiser and imprimer do the same.
        IPosPrinterService s = service;
        if (s == null) return -1;
        try {
            int code = s.getPrinterStatus();
            // Folds out-of-range codes into 5, so callers see -1 for no service or a failed call
            // and 0 to 5 otherwise; a returned 9 or -3 becomes 5.
            return (code < 0 || code > 5) ? 5 : code;
        } catch (Exception e) {
            // A failing remote call counts as a lost binding; liaisonDemandee stays true, so
            // connecter does not rebind and waits for the system to reconnect.
            service = null;    // liaison perdue
            return -1;
        }
    }

    @Override
    public String modele() {
        // Étiquette générique, seulement si la liaison au service est établie.
        return service == null ? null : "Imprimante intégrée 58 mm (iPos)";
    }

    /**
     * Fixed list; any other name, including null, gives false.
     */
    @Override
    public boolean capacite(String fonction) {
        return "texte".equals(fonction) || "qr".equals(fonction)
                || "barcode".equals(fonction) || "bitmap".equals(fonction);
    }

    @Override
    public boolean reinitialiser() {
        IPosPrinterService s = service;
        if (s == null) return false;
        // The silent callback discards the outcome, so true only means printerInit was sent
        // without an exception.
        try { s.printerInit(muet()); return true; } catch (Exception e) { return false; }
    }

    /** Callback sans effet. */
    private static IPosPrinterCallback muet() {
        // A new stub per call, used wherever a command's result is not needed.
        return new IPosPrinterCallback.Stub() {
            @Override public void onReturnString(String resultat) {}
            @Override public void onRunResult(boolean isSuccess) {}
        };
    }

    @Override
    public ResultatImpression imprimer(String document, String qrOriginal) {
        IPosPrinterService s = service;
        // Checked before the status so a missing service gives -1 without any remote call.
        if (s == null) return ResultatImpression.echec("service_absent", -1);
        // An empty document still queries the status so the failure carries the current hardware
        // code.
        if (document == null || document.length() == 0) {
            return ResultatImpression.echec("document_vide", statut());
        }
        int code = statut();
        // Statuts decides whether the code allows printing; if not, the failure reason is the text
        // from Statuts.code and nothing is sent.
        if (!Statuts.imprimable(code)) {
            return ResultatImpression.echec(Statuts.code(code), code);
        }
        // Opens a journal entry whose job id ties together the command, callback and end lines
        // below.
        final String job = Journal.commencer(extraireTicketId(document), document);
        try {
            Journal.ecrire("BACKEND", "ipos · service " + cible.paquet + "/" + cible.composant
                    + " descriptor=" + cible.descripteur);
            // A failing alignment call aborts the job through the outer catch, while a failing
            // font size call is ignored.
            s.setPrinterPrintAlignment(0 /* gauche */, muet());
            try { s.setPrinterPrintFontSize(24, muet()); } catch (Exception ignore) {}
            // Example: "Total 12,00" becomes "Total 12,00\n"; text already ending in a line break
            // is sent unchanged.
            if (!document.endsWith("\n")) document = document + "\n";

            // The latch lets this thread wait for the asynchronous callback; the one-element array
            // lets the anonymous callback hand its result back to this method.
            final CountDownLatch attenteTexte = new CountDownLatch(1);
            final boolean[] texteAccepte = {false};
            Journal.commande(job, "ipos", cible.paquet + "/" + cible.composant,
                    "IPosPrinterService.printText transaction=9", document);
            s.printText(document, new IPosPrinterCallback.Stub() {
                @Override public void onRunResult(boolean isSuccess) {
                    texteAccepte[0] = isSuccess;
                    Journal.callback(job, "printText.onRunResult=" + isSuccess);
                    attenteTexte.countDown();
                }

                @Override public void onReturnString(String resultat) {
                    // A string reply counts as success unless it is null or contains "false" in
                    // any case, so "FALSE" or "isSuccess=false" are refusals; whichever callback
                    // arrives first releases the latch.
                    texteAccepte[0] = resultat != null && !resultat.toLowerCase().contains("false");
                    Journal.callback(job, "printText.onReturnString=" + resultat);
                    attenteTexte.countDown();
                }
            });
            // Fails when no callback arrives within 4 seconds or the text was refused; the QR and
            // feed steps are then skipped.
            if (!attenteTexte.await(4, TimeUnit.SECONDS) || !texteAccepte[0]) {
                Journal.terminer(job, "FAILED", "commande texte non acceptée");
                return ResultatImpression.echec("commande_texte_refusee", statut());
            }

            // The QR code is optional and printed centred, with alignment set back to left
            // afterwards; any error here is ignored and the job goes on to the feed.
            if (qrOriginal != null && qrOriginal.length() > 0) {
                try {
                    s.setPrinterPrintAlignment(1 /* centre */, muet());
                    s.printQRCode(qrOriginal, 6, 3, muet());
                    s.setPrinterPrintAlignment(0, muet());
                } catch (Exception ignore) { /* QR best-effort */ }
            }

            final CountDownLatch attente = new CountDownLatch(1);
            final boolean[] succes = {false};
            Journal.commande(job, "ipos", cible.paquet + "/" + cible.composant,
                    "IPosPrinterService.printerPerformPrint transaction=17", "feedlines=80");
            // This call with 80 feed lines finishes the output; its callback, not the printText
            // one, decides SUCCESS.
            s.printerPerformPrint(80, new IPosPrinterCallback.Stub() {
                @Override public void onRunResult(boolean isSuccess) {
                    succes[0] = isSuccess;
                    Journal.callback(job, "printerPerformPrint.onRunResult=" + isSuccess);
                    attente.countDown();
                }

                @Override public void onReturnString(String resultat) {
                    succes[0] = resultat != null && !resultat.toLowerCase().contains("false");
                    Journal.callback(job, "printerPerformPrint.onReturnString=" + resultat);
                    attente.countDown();
                }
            });
            // After 8 more seconds without an answer the job is logged as STARTED rather than
            // FAILED and reported via sansReponse, since no outcome is known; with the text wait,
            // a call can block for up to about 12 seconds.
            if (!attente.await(8, TimeUnit.SECONDS)) {
                Journal.terminer(job, "STARTED", "aucune réponse finale du service");
                return ResultatImpression.sansReponse(statut());
            }
            Journal.terminer(job, succes[0] ? "SUCCESS" : "FAILED",
                    succes[0] ? "printerPerformPrint confirmé" : "service_sans_confirmation");
            return succes[0]
                    ? ResultatImpression.reussi(statut())
                    : ResultatImpression.echec("service_sans_confirmation", statut());
        } catch (Exception e) {
            // Any exception during the sequence ends the job as FAILED, with the exception's
            // simple class name in the journal.
            Journal.terminer(job, "FAILED", "envoi_impossible:" + e.getClass().getSimpleName());
            return ResultatImpression.echec("envoi_impossible", statut());
        }
    }

    /**
     * Returns the rest of the first line starting with "Ticket", trimmed, or null; "Ticket N°
     * 0042" gives "N° 0042", and "Tickets 3" gives "s 3".
     */
    private static String extraireTicketId(String document) {
        if (document == null) return null;
        for (String ligne : document.split("\\n")) {
            if (ligne.startsWith("Ticket")) return ligne.substring(6).trim();
        }
        return null;
    }

    /**
     * No firmware version is read from this service, so callers always get null.
     */
    @Override
    public String version() {
        return null;
    }
}
