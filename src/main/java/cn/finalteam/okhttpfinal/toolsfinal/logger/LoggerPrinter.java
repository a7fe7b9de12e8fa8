package cn.finalteam.okhttpfinal.toolsfinal.logger;

/**
 * A logger under one tag, set up by LoggerFactory.
 */
public final class LoggerPrinter {
    private String tag;
    private final Settings settings = new Settings();

    public void init(String tag) {
        this.tag = tag;
    }

    public Settings getSettings() {
        return settings;
    }
}
