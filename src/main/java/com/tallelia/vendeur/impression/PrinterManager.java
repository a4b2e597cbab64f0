/*
 * Picks a built-in receipt printer service, binds it, and exposes printing, diagnostics and status
 * reports as hand-built JSON strings. backendAttendu combines hardware detection from Build fields
 * with PackageManager queries for the service actions to choose "sunmi", "ipos" or nothing, and
 * records a reason string. connecter binds that choice through essayer, but first tries a backend
 * already saved for this terminal in SharedPreferences. Most public methods are synchronized and
 * call connecter first, so they reuse the active backend while it stays bound. imprimer rebinds
 * once and retries when a print fails after the binding was lost.
 */
package com.tallelia.vendeur.impression;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Gestionnaire unique d'impression de l'application.
 *
 * Contrat appliqué :
 *   1. détecter le fabricant/modèle Android du terminal ;
 *   2. sélectionner le backend d'impression compatible ;
 *   3. interroger l'état matériel du service ;
 *   4. continuer uniquement si le papier est prêt ;
 *   5. envoyer le document reçu du POS.
 */
public final class PrinterManager {
    /**
     * Base name of the preferences file; prefs() appends cleTerminal(), so the saved backend is
     * kept per manufacturer and model.
     */
    private static final String PREFS = "korex.imprimante";
    private static final String CLE_BACKEND = "backend";
    /**
     * servicePresent counts the action starting with "woyou" as SUNMI and the other two as iPOS;
     * servicesDetectes lists services for all three.
     */
    private static final String[] ACTIONS = {
            "com.iposprinter.iposprinterservice.IPosPrintService",
            "com.iposprinter.iposprinterservice.IPosPrinterService",
            "woyou.aidlservice.jiuiv5.IWoyouService"
    };
    private final Context contexte;
    /**
     * SUNMI is registered before iPOS; pilote() returns the first backend whose nom() matches.
     */
    private final List<PrinterBackend> pilotes = new ArrayList<>();
    /**
     * Backend last validated by essayer; reconnecter, reconnecterSilencieux and a null detection
     * result set it back to null.
     */
    private PrinterBackend actif;
    /**
     * Overwritten by backendAttendu and connecter on each detection; infos, journalDetection and
     * imprimer report it.
     */
    private String raison = "détection non encore effectuée";

    public PrinterManager(Context contexte) {
        // The application context is kept, and both backends are given the same one.
        this.contexte = contexte.getApplicationContext();
        pilotes.add(new SunmiPrinterBackend(this.contexte));
        pilotes.add(new IposPrinterBackend(this.contexte));
    }

    private String cleTerminal() {
        // For example, manufacturer "SUNMI" and model "V2 Pro" give "sunmi-v2_pro".
        return (Build.MANUFACTURER + "-" + Build.MODEL).replace(' ', '_').toLowerCase();
    }

    private SharedPreferences prefs() {
        return contexte.getSharedPreferences(PREFS + "." + cleTerminal(),
                Context.MODE_PRIVATE);
    }

    /**
     * Null-safe lowercasing, so the matching below works when a Build field is null.
     */
    private static String bas(String v) { return v == null ? "" : v.toLowerCase(); }

    /**
     * Détecte la présence matérielle attendue. L'épreuve de liaison ensuite dans
     * connecter() garantit qu'un package ne suffit pas si aucun service ne répond.
     */
    private boolean materielSunmi() {
        // The word boundaries let "v2 pro" match but not "v20", because there is no boundary
        // between 2 and 0.
        return bas(Build.MANUFACTURER).contains("sunmi")
                || bas(Build.BRAND).contains("sunmi")
                || bas(Build.MODEL).matches(".*\\b(v1|v2|v2s|v2 pro|t2|p2|d2)\\b.*");
    }

    private boolean materielIpos() {
        // Manufacturer and brand are joined, so a match in either one counts.
        String maker = bas(Build.MANUFACTURER) + " " + bas(Build.BRAND);
        String model = bas(Build.MODEL);
        return maker.contains("ipos") || maker.contains("wizarpos") || maker.contains("pax")
                || model.startsWith("q1") || model.startsWith("q2") || model.contains("ipos");
    }

    private boolean servicePresent(String cible) {
        for (String action : ACTIONS) {
            boolean sunmi = action.startsWith("woyou");
            // With cible "sunmi" only the woyou action is checked; with any other value, "ipos"
            // included, only the two iposprinter actions are checked.
            if (sunmi != "sunmi".equals(cible)) continue;
            try {
                List<ResolveInfo> services = contexte.getPackageManager()
                        .queryIntentServices(new Intent(action), 0);
                // Returns on the first action that resolves to at least one service; a failing
                // query is skipped and the next action is tried.
                if (!services.isEmpty()) return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * The rules run in priority order: hardware plus its own service, then a lone installed
     * service, then hardware as the tie-breaker when both services exist. A device matching both
     * hardware tests goes to SUNMI because that test runs first.
     */
    private String backendAttendu() {
        boolean serviceSunmi = servicePresent("sunmi");
        boolean serviceIpos = servicePresent("ipos");

        if (materielSunmi() && serviceSunmi) {
            raison = "terminal SUNMI + service SUNMI installé";
            return "sunmi";
        }
        if (materielIpos() && serviceIpos) {
            raison = "terminal iPOS/Q1-Q2 + service iPosPrinter installé";
            return "ipos";
        }
        if (serviceSunmi && !serviceIpos) {
            raison = "seul le service SUNMI est installé sur ce terminal";
            return "sunmi";
        }
        if (serviceIpos && !serviceSunmi) {
            raison = "seul le service iPosPrinter est installé sur ce terminal";
            return "ipos";
        }
        if (serviceSunmi && serviceIpos) {
            if (materielSunmi()) {
                raison = "deux services présents, matériel SUNMI reconnu";
                return "sunmi";
            }
            if (materielIpos()) {
                raison = "deux services présents, matériel iPOS reconnu";
                return "ipos";
            }
            // Returning null makes connecter clear actif and give up without binding.
            raison = "deux services présents mais modèle inconnu : PRINTER_UNSUPPORTED";
            return null;
        }
        raison = "aucun service d'impression intégré détecté : SERVICE_ABSENT";
        return null;
    }

    public synchronized PrinterBackend connecter() {
        // While the active backend is still bound, no detection or preferences access happens.
        if (actif != null && actif.lie()) return actif;
        String cible = backendAttendu();
        if (cible == null) { actif = null; return null; }

        String memorise = prefs().getString(CLE_BACKEND, null);
        // A saved backend that differs from the detected target is tried first if its service is
        // still installed. Example: saved "ipos", detected "sunmi", iPOS service present, so iPOS
        // is bound first. A saved value equal to the target falls through to the normal path.
        if (memorise != null && !memorise.equals(cible) && servicePresent(memorise)) {
            PrinterBackend ancien = pilote(memorise);
            if (ancien != null && essayer(ancien)) {
                raison = "pilote " + memorise + " déjà validé sur ce terminal";
                // essayer has already set actif and re-saved this name.
                return actif;
            }
        }

        PrinterBackend voulu = pilote(cible);
        if (voulu != null && essayer(voulu)) return actif;

        // Reached when no backend has that name or essayer could not bind it.
        raison = "service " + cible + " détecté mais liaison impossible";
        return null;
    }

    public synchronized String raisonSelection() { return raison; }

    public synchronized String journalDetection() {
        // connecter runs first so that raison describes this detection; the services are then
        // queried again for the log lines.
        PrinterBackend backend = connecter();
        return "[PRINTER DETECTION]\n"
                + "Manufacturer = " + Build.MANUFACTURER + "\n"
                + "Model = " + Build.MODEL + "\n"
                + "Android = " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "SUNMI service = " + (servicePresent("sunmi") ? "FOUND" : "NOT FOUND") + "\n"
                + "iPOS service = " + (servicePresent("ipos") ? "FOUND" : "NOT FOUND") + "\n"
                + "Selected backend = " + (backend == null ? "AUCUN" : backend.nom()) + "\n"
                + "Reason = " + raison;
    }

    /**
     * Binding completes asynchronously, so after the request lie() is polled up to 20 times every
     * 100 ms, about 2 s in all. An interrupt stops the wait early, and only a bound backend
     * becomes actif and is saved.
     */
    private boolean essayer(PrinterBackend backend) {
        if (!backend.connecter()) return false;
        for (int i = 0; i < 20 && !backend.lie(); i++) {
            try { Thread.sleep(100L); } catch (InterruptedException e) { break; }
        }
        if (!backend.lie()) return false;
        actif = backend;
        // apply() writes the preference asynchronously, after actif is already set.
        prefs().edit().putString(CLE_BACKEND, backend.nom()).apply();
        return true;
    }

    private PrinterBackend pilote(String nom) {
        for (PrinterBackend backend : pilotes) if (backend.nom().equals(nom)) return backend;
        return null;
    }

    /**
     * Drops every binding and the saved choice so that detection starts from nothing, then returns
     * the infos() JSON.
     */
    public synchronized String reconnecter() {
        for (PrinterBackend backend : pilotes) backend.deconnecter();
        actif = null;
        prefs().edit().remove(CLE_BACKEND).apply();
        connecter();
        return infos();
    }

    public synchronized String reinitialiser() {
        PrinterBackend backend = connecter();
        // ok is false when no backend could be bound.
        boolean ok = backend != null && backend.reinitialiser();
        return "{\"ok\":" + ok + ",\"backend\":"
                + txt(backend == null ? null : backend.nom()) + "}";
    }

    /**
     * Not synchronized. It returns a JSON array with one object per resolved service for each
     * action, or "[]" when nothing resolves; a failing query adds nothing.
     */
    public String servicesDetectes() {
        StringBuilder sb = new StringBuilder("[");
        boolean premier = true;
        for (String action : ACTIONS) {
            try {
                List<ResolveInfo> services = contexte.getPackageManager()
                        .queryIntentServices(new Intent(action), 0);
                for (ResolveInfo service : services) {
                    if (!premier) sb.append(',');
                    premier = false;
                    sb.append("{\"action\":").append(txt(action))
                            .append(",\"paquet\":").append(txt(service.serviceInfo.packageName))
                            .append(",\"service\":").append(txt(service.serviceInfo.name))
                            .append('}');
                }
            } catch (Exception ignored) {}
        }
        return sb.append(']').toString();
    }

    public synchronized String infos() {
        PrinterBackend backend = connecter();
        // -1 stands in the JSON when no backend is bound.
        int statut = backend == null ? -1 : backend.statut();
        StringBuilder sb = new StringBuilder("{");
        sb.append("\"fabricant\":").append(txt(Build.MANUFACTURER));
        sb.append(",\"modele_terminal\":").append(txt(Build.MODEL));
        sb.append(",\"android\":").append(txt(Build.VERSION.RELEASE));
        sb.append(",\"api\":").append(Build.VERSION.SDK_INT);
        sb.append(",\"backend\":").append(txt(backend == null ? null : backend.nom()));
        sb.append(",\"raison\":").append(txt(raison));
        sb.append(",\"service_sunmi\":").append(servicePresent("sunmi"));
        sb.append(",\"service_ipos\":").append(servicePresent("ipos"));
        sb.append(",\"service\":").append(txt(backend == null ? null : backend.paquet()));
        sb.append(",\"modele\":").append(txt(backend == null ? null : backend.modele()));
        sb.append(",\"version_service\":").append(txt(backend == null ? null : backend.version()));
        sb.append(",\"statut\":").append(statut);
        sb.append(",\"statut_code\":").append(txt(Statuts.code(statut)));
        sb.append(",\"statut_libelle\":").append(txt(Statuts.libelle(statut)));
        // papier is false only when statut is 1, so -1 (no backend) reports true.
        sb.append(",\"papier\":").append(statut != 1);
        sb.append(",\"prete\":").append(Statuts.imprimable(statut));
        // The width is a constant here, not read from the backend.
        sb.append(",\"largeur_mm\":58");
        sb.append(",\"capacites\":{\"texte\":").append(backend != null && backend.capacite("texte"))
                .append(",\"qr\":").append(backend != null && backend.capacite("qr"))
                .append(",\"barcode\":").append(backend != null && backend.capacite("barcode"))
                .append(",\"bitmap\":").append(backend != null && backend.capacite("bitmap"))
                .append('}');
        sb.append(",\"services\":").append(servicesDetectes());
        sb.append('}');
        return sb.toString();
    }

    /**
     * Logs a preview, rejects a blank ticket before any binding attempt, binds, prints, and wraps
     * the outcome with its elapsed time via travail.
     */
    public synchronized String imprimer(String ticket, String qr) {
        long debut = System.currentTimeMillis();
        Journal.ecrire("DOCUMENT", Journal.apercu(ticket));
        if (ticket == null || ticket.trim().isEmpty()) {
            Journal.ecrire("RESULTAT", "document_vide : rien n'est envoyé au service");
            return travail("FAILED", null, "document_vide", -1, debut);
        }
        PrinterBackend backend = connecter();
        if (backend == null) {
            Journal.ecrire("RESULTAT", "service_absent : " + raison);
            return travail("FAILED", null, "service_absent", -1, debut);
        }
        ResultatImpression resultat = backend.imprimer(ticket, qr);
        // Retries only when the result is not COMPLETED and the binding is gone, so STARTED
        // qualifies too; there is at most one retry.
        if (!"COMPLETED".equals(resultat.etat) && !backend.lie()) {
            Journal.ecrire("RELIAISON", "service perdu, nouvelle tentative");
            PrinterBackend relie = reconnecterSilencieux();
            if (relie != null) {
                resultat = relie.imprimer(ticket, qr);
                backend = relie;
            }
        }
        // The backend reported is the one that handled the last attempt.
        return travail(resultat.etat, backend, resultat.motif, resultat.statut, debut);
    }

    /** Diagnostic : imprime le texte fourni, ou un texte de test par défaut. */
    public synchronized String testTexteBrut(String texte) {
        if (texte == null || texte.trim().isEmpty()) {
            // Used when the caller supplies blank text.
            texte = "KOREX TEST 123456";
        }
        Journal.ecrire("TEST-DEV", texte);
        return imprimer(texte, null);
    }

    public String journalImpression() {
        return Journal.contenu();
    }

    /**
     * Like reconnecter, but keeps the saved preference and returns the backend instead of a JSON
     * report.
     */
    private PrinterBackend reconnecterSilencieux() {
        for (PrinterBackend backend : pilotes) backend.deconnecter();
        actif = null;
        return connecter();
    }

    private String travail(String etat, PrinterBackend backend, String motif,
                           int statut, long debut) {
        // "service" falls back to "aucun" while "backend" falls back to JSON null, for the same
        // missing backend.
        return "{\"etat\":" + txt(etat)
                + ",\"service\":" + txt(backend == null ? "aucun" : backend.nom())
                + ",\"backend\":" + txt(backend == null ? null : backend.nom())
                + ",\"modele\":" + txt(backend == null ? null : backend.modele())
                + ",\"statut_materiel\":" + statut
                + ",\"statut_code\":" + txt(Statuts.code(statut))
                + ",\"statut_libelle\":" + txt(Statuts.libelle(statut))
                + ",\"duree_ms\":" + Math.max(0L, System.currentTimeMillis() - debut)
                + ",\"motif\":" + txt(motif) + "}";
    }

    private String txt(String v) {
        if (v == null) return "null";
        // Backslashes are escaped before quotes so that the added escape characters are not
        // doubled; null becomes the bare literal null.
        return "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ") + "\"";
    }

}
