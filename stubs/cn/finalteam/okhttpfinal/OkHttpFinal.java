// Stand-in for the okhttpfinal library (not served by any registry): only what this app calls.
package cn.finalteam.okhttpfinal;

/**
 * Holds the configuration the app starts with.
 */
public class OkHttpFinal {
    private static final OkHttpFinal instance = new OkHttpFinal();
    private OkHttpFinalConfiguration configuration;

    public static OkHttpFinal getInstance() {
        return instance;
    }

    public synchronized void init(OkHttpFinalConfiguration configuration) {
        this.configuration = configuration;
    }
}
