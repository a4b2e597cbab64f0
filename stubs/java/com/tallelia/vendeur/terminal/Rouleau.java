package com.tallelia.vendeur.terminal;

/**
 * Stand-in (stubs/, the host's part, not the app's): the paper roll of a stand-in printer
 * service. It keeps what was printed, in order: text lines aligned on 32 columns, each QR code as
 * a marked line with its data, and the line feeds. Alignment and font size stay as set until
 * printerInit resets them.
 */
public final class Rouleau {
    private static final int COLONNES = 32;
    private static final float TAILLE_NORMALE = 24f;

    private final StringBuilder papier = new StringBuilder();
    private int alignement;
    private float taille = TAILLE_NORMALE;

    synchronized void initialiser() {
        alignement = 0;
        taille = TAILLE_NORMALE;
    }

    synchronized void aligner(int alignement) { this.alignement = alignement; }

    synchronized void police(float taille) { this.taille = taille; }

    /** Imprime le texte ; chaque ligne prend l'alignement courant (0 gauche, 1 centre, 2 droite). */
    synchronized void imprimer(String texte) {
        String[] lignes = texte.split("\n", -1);
        for (int i = 0; i < lignes.length; i++) {
            if (i > 0) papier.append('\n');
            int marge = COLONNES - lignes[i].length();
            if (lignes[i].isEmpty() || marge <= 0 || alignement == 0) papier.append(lignes[i]);
            else papier.append(" ".repeat(alignement == 1 ? marge / 2 : marge)).append(lignes[i]);
        }
    }

    synchronized void qr(String donnees) { imprimer("[QR " + donnees + "]\n"); }

    synchronized void avancer(int lignes) { papier.append("\n".repeat(Math.max(0, lignes))); }

    /** Avance d'une hauteur en points : une ligne par hauteur de police entamée. */
    synchronized void avancerPoints(int points) { avancer((int) Math.ceil(points / taille)); }

    public synchronized String contenu() { return papier.toString(); }
}
