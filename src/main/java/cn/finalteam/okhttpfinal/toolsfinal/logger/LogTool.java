/*
 * Output target for log messages, with one method per severity level, each given a tag and a
 * message text.
 */
package cn.finalteam.okhttpfinal.toolsfinal.logger;

/**
 * 指定输出LOG工具
 */
public interface LogTool {

    void v(String TAG, String message);

    void d(String TAG, String message);

    void i(String TAG, String message);

    void w(String TAG, String message);

    void e(String TAG, String message);

    void wtf(String TAG, String message);
}
