package com.uzmap.pkg.uzcore;

import java.util.Map;

/**
 * Stand-in for the app engine's web view (the engine is not rebuilt here): it only holds the
 * app's feature settings, module name to setting name to value, as the host gives them.
 */
public class UZWebView {

    private final Map<String, Map<String, String>> features;

    public UZWebView(Map<String, Map<String, String>> features) {
        this.features = features;
    }

    public String getFeatureValue(String module, String name) {
        Map<String, String> values = features.get(module);
        return values == null ? null : values.get(name);
    }
}
