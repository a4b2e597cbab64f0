package com.tallelia.vendeur.terminal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Looper;
import android.webkit.WebView;

import com.tallelia.vendeur.MainActivity;
import com.tallelia.vendeur.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;

/**
 * Stand-in (stubs/, the host's part, not the app's): sets up the terminal under Robolectric
 * (maker, model, installed printer service) and plays the seller page's calls on the
 * {@code KorexAndroid} bridge. Shared by the start ({@link Demarrage}) and the tests.
 */
public final class Terminal {
    public static final String PAQUET_SUNMI = "woyou.aidlservice.jiuiv5";
    public static final String PAQUET_IPOS = "com.iposprinter.iposprinterservice";
    public static final String[] ACTIONS_SUNMI = {"woyou.aidlservice.jiuiv5.IWoyouService"};
    public static final String[] ACTIONS_IPOS = {
            "com.iposprinter.iposprinterservice.IPosPrintService",
            "com.iposprinter.iposprinterservice.IPosPrinterService"};

    private Terminal() {}

    /** sunmi, ipos ou aucun : règle le matériel et installe le service ; rend celui-ci, ou null. */
    public static Binder preparer(String terminal) throws Exception {
        switch (terminal) {
            case "sunmi":
                materiel("SUNMI", "V2s");
                return installer(PAQUET_SUNMI, new ImprimanteSunmi("V2s-58", "4.3.1", "2.1.0"), ACTIONS_SUNMI);
            case "ipos":
                materiel("iPOS", "Q2");
                return installer(PAQUET_IPOS, new ImprimanteIpos(), ACTIONS_IPOS);
            case "aucun":
                materiel("Generic", "Tab 8");
                return null;
            default:
                throw new IllegalArgumentException("terminal inconnu : " + terminal);
        }
    }

    public static void materiel(String fabricant, String modele) {
        ShadowBuild.setManufacturer(fabricant);
        ShadowBuild.setModel(modele);
    }

    /** Installe le service : le gestionnaire de paquets le trouve et bindService rend son binder. */
    public static <T extends Binder> T installer(String paquet, T service, String... actions) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ShadowPackageManager paquets = shadowOf(application.getPackageManager());
        ComponentName composant = new ComponentName(paquet, service.getClass().getName());
        paquets.addServiceIfNotPresent(composant);
        for (String action : actions) {
            paquets.addIntentFilterForService(composant, new IntentFilter(action));
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action).setPackage(paquet), composant, service);
        }
        return service;
    }

    /** Démarre MainActivity comme Android ; rend l'objet qu'elle a enregistré sous le nom KorexAndroid. */
    public static Object demarrer() {
        WebView vue = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.korex_webview);
        return shadowOf(vue).getJavascriptInterface("KorexAndroid");
    }

    /**
     * Appelle une méthode du pont comme WebView : sur un fil à part, pendant que le fil principal
     * fait tourner sa boucle jusqu'au retour. Rend la valeur rendue, en texte.
     */
    public static String appeler(Object pont, String methode, String... arguments) throws Exception {
        for (Method m : pont.getClass().getMethods()) {
            if (!m.getName().equals(methode) || m.getParameterCount() != arguments.length) continue;
            m.setAccessible(true);
            FutureTask<Object> appel = new FutureTask<>(() -> m.invoke(pont, (Object[]) arguments));
            new Thread(appel, "JavaBridge").start();
            while (!appel.isDone()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            return String.valueOf(appel.get());
        }
        throw new IllegalArgumentException("méthode du pont inconnue : " + methode);
    }
}
