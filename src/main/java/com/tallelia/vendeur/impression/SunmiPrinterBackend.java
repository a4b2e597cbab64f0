/*
 * Drives a SUNMI printer over AIDL. connecter asks Liaison to bind the IWoyouService action, and
 * the ServiceConnection callback later fills service and cible; lie() stays false until then, and
 * PrinterManager polls it. imprimer checks the status, sends the text with a callback, waits up to
 * 8 s for the first reply, and only then adds the QR code and the paper feed. statut() translates
 * the service's state codes into the shared values read by Statuts.
 */
package com.tallelia.vendeur.impression;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Pilote SUNMI : liaison AIDL au service IWoyouService.
 *
 * La liaison essaie successivement les paquets :
 *   1. woyou.aidlservice.jiuiv5
 *   2. com.sunmi.extprinterservice
 *   3. com.sunmi.printerservice
 *   4. tout paquet exposant l'action IWoyouService.
 */
public final class SunmiPrinterBackend implements PrinterBackend {
    private static final String ACTION = "woyou.aidlservice.jiuiv5.IWoyouService";
    private static final String[][] CANDIDATS = {
            {"woyou.aidlservice.jiuiv5", ACTION},
            {"com.sunmi.extprinterservice", ACTION},
            {"com.sunmi.printerservice", ACTION},
            {null, ACTION}
    };

    private final Context contexte;
    /**
     * Filled by onServiceConnected and cleared by deconnecter; read for logs and paquet().
     */
    private final Liaison.Cible cible = new Liaison.Cible();
    /**
     * Non-null only between onServiceConnected and a disconnect; methods copy it into a local so
     * that a disconnect in the middle of a call cannot null it.
     */
    private IWoyouService service;
    /**
     * Ensures the bind is requested only once and tells deconnecter whether there is anything to
     * unbind.
     */
    private boolean liaisonDemandee;

    private final ServiceConnection connexion = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName nom, IBinder binder) {
            cible.paquet = nom.getPackageName();
            cible.composant = nom.getClassName();
            cible.descripteur = Liaison.descripteur(binder);
            service = IWoyouService.Stub.asInterface(binder);
            Journal.ecrire("SERVICE", "backend=sunmi component="
                    + nom.flattenToShortString() + " descriptor="
                    + cible.descripteur);
        }
        @Override public void onServiceDisconnected(ComponentName nom) {
            // La liaison reste active : le système la rétablit au redémarrage du service.
            service = null;
        }
    };

    public SunmiPrinterBackend(Context contexte) {
        this.contexte = contexte.getApplicationContext();
    }

    @Override public String nom() { return "sunmi"; }

    @Override
    public boolean connecter() {
        if (service != null) return true;
        // No bind is attempted when Liaison.presente reports the action absent.
        if (!Liaison.presente(contexte, ACTION)) return false;
        // A failed request leaves the flag false, so the next call asks again.
        if (!liaisonDemandee) liaisonDemandee = Liaison.lier(contexte, CANDIDATS, connexion, cible);
        return liaisonDemandee;
    }

    @Override
    public void deconnecter() {
        if (liaisonDemandee) {
            // Exceptions from unbinding are ignored; the state below is reset either way.
            try { contexte.unbindService(connexion); } catch (Exception ignored) {}
        }
        service = null;
        liaisonDemandee = false;
        cible.paquet = null;
        cible.composant = null;
        cible.descripteur = null;
    }

    @Override public boolean lie() { return service != null; }
    @Override public String paquet() { return cible.paquet; }

    /**
     * Service codes 3, 4, 5 and 6 become 4, 1, 2 and 3; 505 becomes -1; any other code, or a
     * thrown exception, becomes 0.
     */
    @Override public int statut() {
        IWoyouService s = service;
        if (s == null) return -1;
        try {
            // Conversion du code d'état SUNMI vers les statuts communs.
            switch (s.updatePrinterState()) {
                case 3:  return 4;
                case 4:  return 1;
                case 5:  return 2;
                case 6:  return 3;
                case 505:return -1;
                default: return 0;
            }
        } catch (Exception e) { return 0; }
    }

    @Override public String modele() {
        IWoyouService s = service;
        if (s == null) return null;
        try {
            String m = s.getPrinterModal();
            // An empty model name is turned into null, like a missing one.
            return m == null || m.isEmpty() ? null : m;
        } catch (Exception e) { return null; }
    }

    @Override public String version() {
        if (service == null) return null;
        try {
            // versions distinctes : service logiciel et firmware
            return service.getServiceVersion() + " / firmware " + service.getPrinterVersion();
        } catch (Exception e) { return null; }
    }

    @Override
    public boolean capacite(String cle) {
        // Fixed list: these four keys are reported whatever the service or printer state.
        return "texte".equals(cle) || "qr".equals(cle) || "barcode".equals(cle) || "bitmap".equals(cle);
    }

    /** Réinitialise l'imprimante via printerInit. */
    @Override
    public boolean reinitialiser() {
        IWoyouService s = service;
        if (s == null) return false;
        // True only means the call was accepted; the result goes to the ignoring callback.
        try { s.printerInit(muet()); return true; }
        catch (Exception e) { return false; }
    }

    /** ICallback sans effet : utilisé pour les commandes dont on n'attend pas le retour. */
    private static ICallback muet() {
        // A new stub is made on every call.
        return new ICallback.Stub() {
            @Override public void onRunResult(boolean s) {}
            @Override public void onReturnString(String s) {}
            @Override public void onRaiseException(int code, String msg) {}
            @Override public void onPrintResult(int code, String msg) {}
        };
    }

    /**
     * Imprime le texte et attend le premier retour du service ; le QR et
     * l'avance papier ne sont envoyés qu'après confirmation.
     */
    @Override
    public ResultatImpression imprimer(String texte, String qr) {
        IWoyouService s = service;
        if (s == null) return ResultatImpression.echec("service_absent", -1);
        if (texte == null || texte.length() == 0) {
            return ResultatImpression.echec("document_vide", statut());
        }
        // The status is checked before any command, so a printer that is not ready is refused with
        // its status code as the motif.
        int statutInitial = statut();
        if (!Statuts.imprimable(statutInitial)) {
            return ResultatImpression.echec(Statuts.code(statutInitial), statutInitial);
        }

        // The operation is labelled with the ticket id found by extraireTicketId.
        final String operation = Journal.commencer(extraireTicketId(texte), texte);
        // L'attente est levée par le premier retour du callback de printText.
        final CountDownLatch attente = new CountDownLatch(1);
        // One-element arrays let the anonymous callback store results, since captured locals must
        // be effectively final; they are read only after await.
        final boolean[] succes = {false};
        final String[] motif = {null};
        try {
            Journal.ecrire("BACKEND", "sunmi · service "
                    + cible.paquet + "/" + cible.composant
                    + " descriptor=" + cible.descripteur);

            // alignement gauche et police standard avant d'envoyer le texte.
            s.setAlignment(0, muet());
            // A font size failure is ignored, while an exception from setAlignment above aborts
            // with envoi_impossible.
            try { s.setFontSize(24.0f, muet()); } catch (Exception ignored) {}

            // A trailing newline is added so that the last line is emitted.
            if (!texte.endsWith("\n")) texte = texte + "\n";
            Journal.commande(operation, "sunmi", cible.paquet + "/" + cible.composant,
                    "IWoyouService.printText transaction=15", texte);
            // Each of the four callbacks counts the latch down; the first one releases await, and
            // later calls leave the count at zero.
            s.printText(texte, new ICallback.Stub() {
                @Override public void onRunResult(boolean resultat) {
                    succes[0] = resultat;
                    Journal.callback(operation, "onRunResult=" + resultat + " (commande exécutée)");
                    attente.countDown();
                }
                @Override public void onReturnString(String resultat) {
                    succes[0] = true;
                    Journal.callback(operation, "onReturnString=" + resultat);
                    attente.countDown();
                }
                @Override public void onRaiseException(int code, String msg) {
                    // For example, code 2 with msg "x" gives "exception_2:x"; success stays false
                    // unless another callback set it.
                    motif[0] = "exception_" + code + (msg == null ? "" : ":" + msg);
                    Journal.callback(operation, "onRaiseException=" + motif[0]);
                    attente.countDown();
                }
                @Override public void onPrintResult(int code, String msg) {
                    // Only code 0 counts as success; code 3, for example, sets the motif to
                    // "code_3".
                    succes[0] = code == 0;
                    if (code != 0) motif[0] = "code_" + code;
                    Journal.callback(operation, "onPrintResult=" + code + " msg=" + msg);
                    attente.countDown();
                }
            });
        } catch (Exception e) {
            Journal.terminer(operation, "FAILED", "envoi_impossible:"
                    + e.getClass().getSimpleName());
            return ResultatImpression.echec("envoi_impossible", statutInitial);
        }
        boolean recu = false;
        // An interrupt leaves recu false and is treated like a timeout.
        try { recu = attente.await(8, TimeUnit.SECONDS); }
        catch (InterruptedException ignored) {}
        if (!recu) {
            Journal.terminer(operation, "STARTED", "aucune réponse du service");
            // STARTED is returned because the text was sent but never confirmed; the QR code and
            // the feed are not sent.
            return ResultatImpression.sansReponse(statut());
        }
        if (!succes[0]) {
            Journal.terminer(operation, "FAILED", motif[0] == null ? "refus_service" : motif[0]);
            // "refus_service" is used when no callback supplied a motif.
            return ResultatImpression.echec(motif[0] != null ? motif[0] : "refus_service",
                    statut());
        }

        // QR et avance papier : seulement après la confirmation du texte.
        if (qr != null && qr.length() > 0) {
            try {
                s.setAlignment(1, muet());
                s.printQRCode(qr, 4, 3, muet());
                s.setAlignment(0, muet());
            } catch (Exception ignored) {}
        }
        // Feeds 3 lines after the ticket; a failure here is ignored.
        try { s.lineWrap(3, muet()); } catch (Exception ignored) {}
        Journal.terminer(operation, "SUCCESS", "callback impression confirmé");
        return ResultatImpression.reussi(statut());
    }

    /**
     * Returns the trimmed text after the first 6 characters of the first line starting with
     * "Ticket": "Ticket 00042" gives "00042" and "Ticket: 12" gives ": 12". Returns null when no
     * line matches.
     */
    private static String extraireTicketId(String texte) {
        if (texte == null) return null;
        for (String ligne : texte.split("\\n")) {
            if (ligne.startsWith("Ticket")) return ligne.substring(6).trim();
        }
        return null;
    }
}
