package com.tallelia.vendeur.terminal;

import android.os.RemoteException;

import com.iposprinter.iposprinterservice.IPosPrinterCallback;
import com.iposprinter.iposprinterservice.IPosPrinterService;

/**
 * Stand-in (stubs/, not the maker's code): the iPOS printer service of a terminal, in process.
 * It prints on its {@link Rouleau}, reports its hardware state through getPrinterStatus
 * (0 normal, 1 no paper, 2 overheated, 3 cover open, 4 communication fault, 5 other fault),
 * which a caller may change, and answers each callback: a command is accepted with
 * onRunResult(true) when the state is normal, refused with onRunResult(false) otherwise.
 * printerPerformPrint feeds the paper by a height in dots.
 */
public class ImprimanteIpos extends IPosPrinterService.Stub {
    public static final int NORMAL = 0;
    public static final int SANS_PAPIER = 1;

    public final Rouleau rouleau = new Rouleau();
    public volatile int etat = NORMAL;

    @Override public int getPrinterStatus() throws RemoteException { return etat; }

    @Override public void printerInit(IPosPrinterCallback callback) throws RemoteException {
        rouleau.initialiser();
        callback.onRunResult(true);
    }

    @Override public void setPrinterPrintAlignment(int alignement, IPosPrinterCallback callback)
            throws RemoteException {
        rouleau.aligner(alignement);
        callback.onRunResult(true);
    }

    @Override public void setPrinterPrintFontSize(int taille, IPosPrinterCallback callback)
            throws RemoteException {
        rouleau.police(taille);
        callback.onRunResult(true);
    }

    @Override public void printText(String texte, IPosPrinterCallback callback) throws RemoteException {
        if (pret(callback)) rouleau.imprimer(texte);
    }

    @Override public void printQRCode(String donnees, int module, int correction, IPosPrinterCallback callback)
            throws RemoteException {
        if (pret(callback)) rouleau.qr(donnees);
    }

    @Override public void printerPerformPrint(int points, IPosPrinterCallback callback)
            throws RemoteException {
        if (pret(callback)) rouleau.avancerPoints(points);
    }

    /** Répond au callback : accepté si l'état est normal, refusé sinon. */
    private boolean pret(IPosPrinterCallback callback) throws RemoteException {
        boolean pret = etat == NORMAL;
        callback.onRunResult(pret);
        return pret;
    }
}
