package com.tallelia.vendeur.impression;

/**
 * Échelle commune des états matériels, vers laquelle chaque backend convertit
 * les codes de son service :
 *   -1 aucun service / aucune imprimante, 0 prête (seul état imprimable),
 *   1 plus de papier, 2 surchauffe, 3 capot ouvert, 4 défaut de communication,
 *   5 toute autre panne.
 */
public final class Statuts {

    private static final String[] CODES = {
            "PRINTER_ABSENT", "PRINTER_READY", "PAPER_OUT", "PRINTER_OVERHEATED",
            "COVER_OPEN", "COMMUNICATION_ERROR", "PRINTER_ERROR"};
    private static final String[] LIBELLES = {
            "imprimante absente", "prête", "plus de papier", "surchauffe",
            "capot ouvert", "défaut de communication", "panne imprimante"};

    private Statuts() {}

    /** Indice dans les tables : -1..5, tout autre code compte comme panne (5). */
    private static int indice(int statut) {
        return (statut < -1 || statut > 5 ? 5 : statut) + 1;
    }

    /** Jeton stable en majuscules (motif d'échec d'une impression). */
    public static String code(int statut) { return CODES[indice(statut)]; }

    /** Libellé court en français. */
    public static String libelle(int statut) { return LIBELLES[indice(statut)]; }

    /** Seul l'état 0 (prête) autorise l'impression. */
    public static boolean imprimable(int statut) { return statut == 0; }
}
