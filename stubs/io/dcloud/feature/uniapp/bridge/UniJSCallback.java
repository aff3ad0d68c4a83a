// Stand-in for the uni-app runtime (not rebuilt): hands an answer back to the page.
package io.dcloud.feature.uniapp.bridge;

/**
 * Lacks invokeAndKeepAlive, which the uni-app interface also declares.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
