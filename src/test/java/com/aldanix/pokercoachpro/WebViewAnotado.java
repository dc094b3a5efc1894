/*
 * Robolectric shadow for WebView that records every script passed to evaluateJavascript, in call
 * order, while still running the standard shadow behaviour.
 */
package com.aldanix.pokercoachpro;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** ShadowWebView que anota cada JavaScript enviado a la página (el de Robolectric guarda solo el último). */
@Implements(WebView.class)
public class WebViewAnotado extends ShadowWebView {
    /**
     * A synchronizedList makes concurrent adds safe, but iterating it still needs a lock on the
     * list.
     */
    final List<String> js = Collections.synchronizedList(new ArrayList<String>());

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        js.add(script);
        // Delegating keeps the base shadow's own last-script record working.
        super.evaluateJavascript(script, callback);
    }
}
