package com.tallelia.vendeur.terminal;

import android.os.RemoteException;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Stand-in (stubs/, not the maker's code): the SUNMI printer service of a terminal, in process.
 * It prints on its {@link Rouleau}, reports its hardware state in SUNMI's codes through
 * updatePrinterState (1 normal, 3 communication fault, 4 no paper, 5 overheated, 6 cover open,
 * 505 no printer), which a caller may change, and answers each callback: a command is accepted
 * with onRunResult(true) when the state is normal, refused with onRunResult(false) otherwise.
 */
public class ImprimanteSunmi extends IWoyouService.Stub {
    public static final int NORMAL = 1;
    public static final int SANS_PAPIER = 4;

    public final Rouleau rouleau = new Rouleau();
    public volatile int etat = NORMAL;
    private final String modele;
    private final String versionService;
    private final String versionImprimante;

    public ImprimanteSunmi(String modele, String versionService, String versionImprimante) {
        this.modele = modele;
        this.versionService = versionService;
        this.versionImprimante = versionImprimante;
    }

    @Override public int updatePrinterState() { return etat; }
    @Override public String getPrinterModal() { return modele; }
    @Override public String getServiceVersion() { return versionService; }
    @Override public String getPrinterVersion() { return versionImprimante; }

    @Override public void printerInit(ICallback callback) throws RemoteException {
        rouleau.initialiser();
        callback.onRunResult(true);
    }

    @Override public void setAlignment(int alignement, ICallback callback) throws RemoteException {
        rouleau.aligner(alignement);
        callback.onRunResult(true);
    }

    @Override public void setFontSize(float taille, ICallback callback) throws RemoteException {
        rouleau.police(taille);
        callback.onRunResult(true);
    }

    @Override public void printText(String texte, ICallback callback) throws RemoteException {
        if (pret(callback)) rouleau.imprimer(texte);
    }

    @Override public void printQRCode(String donnees, int module, int correction, ICallback callback)
            throws RemoteException {
        if (pret(callback)) rouleau.qr(donnees);
    }

    @Override public void lineWrap(int lignes, ICallback callback) throws RemoteException {
        if (pret(callback)) rouleau.avancer(lignes);
    }

    /** Répond au callback : accepté si l'état est normal, refusé sinon. */
    private boolean pret(ICallback callback) throws RemoteException {
        boolean pret = etat == NORMAL;
        callback.onRunResult(pret);
        return pret;
    }
}
