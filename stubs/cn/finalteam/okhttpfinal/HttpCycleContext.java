// Stand-in for the okhttpfinal library (not served by any registry): only what this app calls.
package cn.finalteam.okhttpfinal;

/**
 * The owner of requests, named by a key.
 */
public interface HttpCycleContext {
    String getHttpTaskKey();
}
