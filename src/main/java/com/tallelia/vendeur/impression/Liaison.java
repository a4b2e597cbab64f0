/*
 * Finds and binds printer services by intent action for the backends. lier walks the candidate
 * pairs in order and stops at the first bindService call that is accepted, recording package and
 * component in a Cible. presente only asks whether any service answers an action, and descripteur
 * reads a binder's interface name for logging.
 */
package com.tallelia.vendeur.impression;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import java.util.List;

/**
 * Outil commun de liaison dynamique aux services imprimante, par intents.
 */
public final class Liaison {

    private Liaison() {}

    /** Informations de liaison remplies par un backend. */
    public static final class Cible {
        /**
         * Written by lier and then by the backend's own connection callback; descripteur is only
         * known once the service is connected.
         */
        public String paquet;
        public String composant;
        public String descripteur;
    }

    /**
     * Tente une liaison avec chaque couple {paquet,action} candidat. Remplit
     * {@code cible} avec le paquet et le composant liés. Retourne true dès
     * qu'un binding est accepté.
     */
    public static boolean lier(Context contexte, String[][] candidats,
                               ServiceConnection connexion, Cible cible) {
        // Earlier pairs win, so explicit packages are tried before the open lookups at the end of
        // a list.
        for (String[] couple : candidats) {
            // Any exception for one pair, such as a SecurityException from a protected service, is
            // swallowed and the next pair is tried.
            try {
                Intent intent = new Intent(couple[1]);
                // With a package, the intent is resolved first, so an absent package is skipped
                // without a bind attempt and the component name comes from the resolution.
                if (couple[0] != null) {
                    intent.setPackage(couple[0]);
                    ResolveInfo resolution = contexte.getPackageManager().resolveService(intent, 0);
                    if (resolution != null && contexte.bindService(intent, connexion, Context.BIND_AUTO_CREATE)) {
                        cible.paquet = couple[0];
                        cible.composant = resolution.serviceInfo.name;
                        return true;
                    }
                } else {
                    // Without a package, each service answering the action is bound through an
                    // explicit component, since implicit service intents cannot be bound; with two
                    // matches where the first refuses, the second is bound.
                    List<ResolveInfo> services = contexte.getPackageManager()
                            .queryIntentServices(intent, 0);
                    for (ResolveInfo resolution : services) {
                        Intent specifique = new Intent(couple[1]);
                        specifique.setComponent(new ComponentName(
                                resolution.serviceInfo.packageName, resolution.serviceInfo.name));
                        if (contexte.bindService(specifique, connexion, Context.BIND_AUTO_CREATE)) {
                            cible.paquet = resolution.serviceInfo.packageName;
                            cible.composant = resolution.serviceInfo.name;
                            return true;
                        }
                    }
                }
            } catch (Exception ignore) {
            }
        }
        // Reached only after every pair was refused, did not resolve or threw.
        return false;
    }

    /** Descripteur d'interface IBinder (null si illisible). */
    public static String descripteur(IBinder binder) {
        try {
            // A dead or failing binder gives null rather than an exception.
            return binder == null ? null : binder.getInterfaceDescriptor();
        } catch (Exception e) {
            return null;
        }
    }

    /** Un service répond-il à cette action ? */
    public static boolean presente(Context contexte, String action) {
        try {
            List<ResolveInfo> services = contexte.getPackageManager()
                    .queryIntentServices(new Intent(action), 0);
            // Any installed service for the action counts, whatever its package; a lookup error
            // reads as absent.
            return !services.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }
}
