/*
 * Maps an environment number to a manager host: 0 gives the alfa host, 1 the beta host, and 2 or
 * any other value the production host. getUrl wraps the host as an https base URL ending in a
 * slash, as Retrofit requires. A manager address set in the system property cyvazo.sdk.manager
 * (such as http://127.0.0.1:8321) replaces both the environment's host and the scheme; the writer
 * hosts follow that scheme too.
 */
package com.cyvazo.sdk.smartlook.network;

import java.net.URI;

public final class ManagerUrlProvider {

    private int environment;

    public ManagerUrlProvider(int environment) {
        this.environment = environment;
    }

    public final String getUrl() {
        return String.format("%s://%s/", this.getScheme(), this.getHost());
    }

    public final String getScheme() {
        String manager = System.getProperty("cyvazo.sdk.manager");
        return manager == null ? "https" : URI.create(manager).getScheme();
    }

    public final String getHost() {
        String manager = System.getProperty("cyvazo.sdk.manager");
        if (manager != null) {
            return URI.create(manager).getRawAuthority();
        }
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
