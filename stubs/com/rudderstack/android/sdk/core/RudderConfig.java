// Stand-in for RudderStack's RudderConfig (not served here): the data plane URL given at setup,
// kept (nothing is sent anywhere).
package com.rudderstack.android.sdk.core;

public class RudderConfig {

    private String dataPlaneUrl;

    public String getDataPlaneUrl() {
        return dataPlaneUrl;
    }

    public static class Builder {
        private final RudderConfig config = new RudderConfig();

        public Builder withDataPlaneUrl(String url) {
            config.dataPlaneUrl = url;
            return this;
        }

        public RudderConfig build() {
            return config;
        }
    }
}
