package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;

/**
 * Stand-in for the app engine's module base class (the engine is not rebuilt here). The host
 * creates a module with its web view and calls its jsmethod_* methods.
 */
public class UZModule {

    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    /** The app's feature setting of that module, or null where none is set. */
    public String getFeatureValue(String module, String name) {
        return webView.getFeatureValue(module, name);
    }

    /** Called by the host when it recycles the module. */
    protected void onClean() {
    }
}
