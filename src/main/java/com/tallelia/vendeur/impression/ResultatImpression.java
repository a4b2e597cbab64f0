/*
 * Immutable result of a backend print call: an etat, an optional motif and a hardware status. The
 * private constructor means only the three factories build it, and each one fixes etat to
 * COMPLETED, FAILED or STARTED.
 */
package com.tallelia.vendeur.impression;

/**
 * Résultat uniforme renvoyé par les différents backends d'impression.
 */
public final class ResultatImpression {
    public final String etat;     // COMPLETED, FAILED, STARTED
    public final String motif;
    public final int statut;

    private ResultatImpression(String etat, String motif, int statut) {
        this.etat = etat;
        this.motif = motif;
        this.statut = statut;
    }

    public static ResultatImpression reussi(int statut) {
        return new ResultatImpression("COMPLETED", null, statut);
    }
    public static ResultatImpression echec(String motif, int statut) {
        return new ResultatImpression("FAILED", motif, statut);
    }
    /**
     * Always carries motif "sans_reponse_service".
     */
    public static ResultatImpression sansReponse(int statut) {
        return new ResultatImpression("STARTED", "sans_reponse_service", statut);
    }
}
