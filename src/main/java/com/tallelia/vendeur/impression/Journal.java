package com.tallelia.vendeur.impression;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Locale;
import java.util.UUID;

/**
 * Carnet diagnostique circulaire de la couche impression.
 * Conserve les 200 dernières lignes en mémoire et émet chaque ligne sur le
 * tag logcat {@code KOREX-PRINT}.
 */
public final class Journal {

    private static final String TAG = "KOREX-PRINT";
    private static final int MAX = 200;
    private static final Deque<String> LIGNES = new ArrayDeque<>();
    private static final SimpleDateFormat HORODATAGE =
            new SimpleDateFormat("HH:mm:ss.SSS", Locale.FRANCE);

    private Journal() {}

    /** Consigne un événement « clé = valeur ». */
    public static synchronized void ecrire(String etiquette, String message) {
        String ligne = HORODATAGE.format(new Date()) + " " + etiquette
                + (message == null ? "" : " = " + message);
        if (LIGNES.size() >= MAX) LIGNES.removeFirst();
        LIGNES.addLast(ligne);
        Log.i(TAG, ligne);
    }

    /** Aperçu borné d'un document imprimé. */
    public static String apercu(String texte) {
        if (texte == null) return "null";
        String s = texte.replace("\n", "\\n");
        if (s.length() <= 180) return s;
        return s.substring(0, 180) + "…(" + texte.length() + " car.)";
    }

    /** Copie complète du carnet. */
    public static synchronized String contenu() {
        StringBuilder sb = new StringBuilder("[KOREX PRINT LOG]\n");
        for (String l : LIGNES) {
            sb.append(l).append('\n');
        }
        return sb.toString();
    }

    /** Efface le carnet. */
    public static synchronized void vider() {
        LIGNES.clear();
    }

    // ─── Traçage d'une tentative d'impression (job id commun) ───

    /** Crée un job id court et consigne le début de la tentative. */
    public static String commencer(String ticketId, String document) {
        String job = UUID.randomUUID().toString().substring(0, 8);
        ecrire("[PRINT START]", "job=" + job
                + " ticketId=" + propre(ticketId)
                + " documentLength=" + (document == null ? 0 : document.length()));
        return job;
    }

    /** Consigne un texte/commande envoyé au backend (aperçu borné). */
    public static void commande(String job, String backend, String service, String methode, String texte) {
        ecrire("[PRINT COMMAND]", "job=" + job
                + " backend=" + propre(backend)
                + " service=" + propre(service)
                + " method=" + propre(methode)
                + " text=" + apercu(texte));
    }

    /** Consigne un callback du backend. */
    public static void callback(String job, String statut) {
        ecrire("[PRINT CALLBACK]", "job=" + job + " status=" + propre(statut));
    }

    /** Consigne la clôture de la tentative. */
    public static void terminer(String job, String resultat, String raison) {
        ecrire("[PRINT END]", "job=" + job
                + " result=" + propre(resultat)
                + " reason=" + propre(raison));
    }

    private static String propre(String valeur) {
        return valeur == null || valeur.length() == 0 ? "—" : valeur.replace('\n', ' ').replace('\r', ' ');
    }
}
