package com.tallelia.vendeur.impression;

/**
 * Contrat d'un fournisseur d'impression matériel.
 */
public interface PrinterBackend {

    /** Nom stable du backend (diagnostic/JSON), ex. "ipos". */
    String nom();

    /** Tente la liaison. true si la liaison est établie ou demandée. */
    boolean connecter();

    /** Libère la liaison. */
    void deconnecter();

    /** Liaison actuellement établie ? */
    boolean lie();

    /** Package de service lié (null si hors liaison). */
    String paquet();

    /** Code d'état matériel normalisé (voir {@link Statuts}). */
    int statut();

    /** Modèle de l'imprimante, ou null. */
    String modele();

    /** Version firmware si exposée, sinon null. */
    String version();

    /** La fonction (« texte » | « qr » | « barcode » | « bitmap ») est-elle prise en charge ? */
    boolean capacite(String fonction);

    /** Réinitialise la session d'impression. */
    boolean reinitialiser();

    /**
     * Imprime le document (texte brut + QR optionnel).
     */
    ResultatImpression imprimer(String document, String qrOriginal);
}
