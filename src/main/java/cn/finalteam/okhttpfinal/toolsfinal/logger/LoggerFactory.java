/*
 * Builds a LoggerPrinter tagged with TAG whose log level is FULL when debugable is true and NONE
 * otherwise, with methodCount fixed at 3.
 */
package cn.finalteam.okhttpfinal.toolsfinal.logger;

/**
 * Log 工具类
 */
public class LoggerFactory {

    public static LoggerPrinter getFactory(String TAG, boolean debugable) {
        LoggerPrinter factory = new LoggerPrinter();
        factory.init(TAG);
        LogLevel logLevel = LogLevel.NONE;
        if (debugable) {
            logLevel = LogLevel.FULL;
        }
        factory.getSettings().methodCount(3).logLevel(logLevel);
        return factory;
    }
}
