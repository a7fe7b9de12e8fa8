package cn.finalteam.okhttpfinal.toolsfinal.logger;

/**
 * Only two levels: FULL prints all output and NONE prints none.
 */
public enum LogLevel {
	/**
	 * Full logs
	 */
	FULL,
	/**
	 * 关闭日志
	 */
	NONE
}
