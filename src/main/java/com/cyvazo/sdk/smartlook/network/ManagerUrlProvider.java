/*
 * Maps an environment number to a manager host: 0 gives the alfa host, 1 the beta host, and 2 or
 * any other value the production host. getUrl wraps the host as an https base URL ending in a
 * slash, as Retrofit requires.
 */
package com.cyvazo.sdk.smartlook.network;

public final class ManagerUrlProvider {

    private int environment;

    public ManagerUrlProvider(int environment) {
        this.environment = environment;
    }

    public final String getUrl() {
        return String.format("https://%s/", this.getHost());
    }

    public final String getHost() {
        switch (this.environment) {
            case 0:
                return "manager.alfa.cyvazo.com";
            case 1:
                return "manager.beta.cyvazo.com";
            case 2:
                return "manager.cyvazo.com";
            default:
                return "manager.cyvazo.com";
        }
    }
}
