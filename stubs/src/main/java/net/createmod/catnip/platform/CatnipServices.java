// Stand-in for Catnip: platform services, written from this project's calls; not the real API.
package net.createmod.catnip.platform;

public final class CatnipServices {
    public static final NetworkHelper NETWORK = new NetworkHelper();

    private CatnipServices() {
    }

    /** Plain: there is no connection, so nothing is sent. */
    public static final class NetworkHelper {
        public void sendToServer(Object packet) {
        }
    }
}
