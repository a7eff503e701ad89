/*
 * Process-wide singleton that owns the shared RestClient2 and the session data returned by its
 * initialize call. loadAdData must run before the session id, placements and ads flag have values;
 * until then they are null, null and false. The preference store is created from the application
 * context on first use.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import java.util.List;

import ly.persona.sdk.util.PrefStore;

/**
 * Entry point for App and Ad session management.
 */
final class PersonaManager {

    private static volatile PersonaManager instance;

    final RestClient2 client;

    private PrefStore store;

    private Initialization adData;

    private String sessionId;

    private boolean adsEnabled;

    private PersonaManager() {
        client = new RestClient2();
    }

    /**
     * Double-checked locking: the volatile field lets threads that skip the lock see the fully
     * built instance.
     */
    public static PersonaManager getInstance() {
        PersonaManager inst = instance;
        if (inst == null) {
            synchronized (PersonaManager.class) {
                inst = instance;
                if (inst == null) {
                    inst = new PersonaManager();
                    instance = inst;
                }
            }
        }
        return inst;
    }

    /**
     * A null result from initialize leaves the earlier session id and flag untouched.
     */
    void loadAdData() {
        adData = client.initialize();
        if (adData != null) {
            sessionId = adData.token;
            adsEnabled = adData.testMode;
        }
    }

    public List<Initialization.Placement> getAdUnits() {
        return adData != null ? adData.placements : null;
    }

    final boolean hasSession() {
        return !TextUtils.isEmpty(sessionId);
    }

    PrefStore getStore() {
        if (store == null) store = new PrefStore(
                Personaly.getContext(), "personaly_store");
        return store;
    }

    boolean isAdsEnabled() {
        return adsEnabled;
    }
}
