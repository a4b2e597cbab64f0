package com.tallelia.vendeur.terminal;

import android.os.Binder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The start (stubs/, the host's part): Robolectric plays Android and this class the terminal and
 * the seller page. It sets up the terminal named by -Dterminal (sunmi, ipos, aucun), starts
 * MainActivity as Android does, plays the bridge calls of the file -Dappels (one call a line: the
 * method, then its arguments separated by tabs, "\n" standing for a new line), prints each call
 * with what it returned, then the stand-in's paper roll.
 *
 *   mvn -q test -Dtest=Demarrage -Dterminal=sunmi -Dappels=appels.txt
 *
 * Its name matches none of surefire's test patterns: a plain "mvn test" skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class Demarrage {

    @Test
    public void demarrer() throws Exception {
        Binder service = Terminal.preparer(System.getProperty("terminal", "sunmi"));
        Object pont = Terminal.demarrer();
        String appels = System.getProperty("appels");
        if (appels != null) {
            for (String ligne : Files.readAllLines(Paths.get(appels), StandardCharsets.UTF_8)) {
                if (ligne.trim().isEmpty()) continue;
                String[] mots = ligne.split("\t", -1);
                String[] arguments = Arrays.copyOfRange(mots, 1, mots.length);
                for (int i = 0; i < arguments.length; i++) arguments[i] = arguments[i].replace("\\n", "\n");
                System.out.println(mots[0] + " -> " + Terminal.appeler(pont, mots[0], arguments));
            }
        }
        Rouleau rouleau = service instanceof ImprimanteSunmi ? ((ImprimanteSunmi) service).rouleau
                : service instanceof ImprimanteIpos ? ((ImprimanteIpos) service).rouleau : null;
        System.out.println("[PAPIER]\n" + (rouleau == null ? "(aucune imprimante)" : rouleau.contenu()));
    }
}
