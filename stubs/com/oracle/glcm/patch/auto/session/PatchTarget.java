// Stand-in for the host framework's patch target: a home of a given product type on one host.
package com.oracle.glcm.patch.auto.session;

public class PatchTarget {
    private final TargetHost host;
    private final Home home;
    private final Home sourceHome;
    private final ProductType productType;
    private final boolean remote;

    public PatchTarget(String host, String home, String sourceHome, String productType, boolean shared,
            boolean remote) {
        this.host = new TargetHost(host);
        this.home = new Home(home, shared);
        this.sourceHome = new Home(sourceHome, shared);
        this.productType = new ProductType(productType);
        this.remote = remote;
    }

    public TargetHost getHost() {
        return host;
    }

    // The home patched.
    public Home getHome() {
        return home;
    }

    // true: the home the session started from.
    public Home getHome(boolean source) {
        return source ? sourceHome : home;
    }

    public ProductType getProductType() {
        return productType;
    }

    public boolean isRemote() {
        return remote;
    }

    public String toReportingString() {
        return host.getHost() + ":" + home.getLocation();
    }

    public static class TargetHost {
        private final String host;

        TargetHost(String host) {
            this.host = host;
        }

        public String getHost() {
            return host;
        }
    }

    public static class Home {
        private final String location;
        private final boolean shared;

        Home(String location, boolean shared) {
            this.location = location;
            this.shared = shared;
        }

        public String getLocation() {
            return location;
        }

        public boolean isSharedHome() {
            return shared;
        }
    }

    public static class ProductType {
        private final String type;

        ProductType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
