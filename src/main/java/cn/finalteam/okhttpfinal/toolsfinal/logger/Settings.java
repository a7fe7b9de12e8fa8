package cn.finalteam.okhttpfinal.toolsfinal.logger;

/**
 * Options of a LoggerPrinter: how many stack methods to show and which logs to print.
 */
public final class Settings {
    private int methodCount = 2;
    private LogLevel logLevel = LogLevel.FULL;

    public Settings methodCount(int methodCount) {
        this.methodCount = methodCount;
        return this;
    }

    public Settings logLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }
}
