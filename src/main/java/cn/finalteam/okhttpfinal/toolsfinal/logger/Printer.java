package cn.finalteam.okhttpfinal.toolsfinal.logger;

/**
 * This class provides an easy interface to print logs.<br/><br/>
 */
public interface Printer {

    /**
     * It is used for json pretty print
     *
     * @param json json file.
     */
    void json(String json);

    /**
     * The XML counterpart of json, for printing an XML string.
     */
    void xml(String xml);

    /**
     * Use this to put divider between each log printed to the console or file.
     */
    void clear();

    /**
     * Customizable settings.
     */
    Settings getSettings();

    void v(String message, Object... args);

    void d(String message, Object... args);

    void i(String message, Object... args);

    void w(String message, Object... args);

    void e(String message, Object... args);

    /**
     * Error-level entry for a throwable that has no accompanying message.
     */
    void e(Throwable throwable);

    /**
     * Error-level entry that carries both a throwable and a message built from args.
     */
    void e(Throwable throwable, String message, Object... args);

    void wtf(String message, Object... args);

    /**
     * It is used to provide a different log options to a single TAG
     */
    Printer t(String tag, int methodCount);
}
