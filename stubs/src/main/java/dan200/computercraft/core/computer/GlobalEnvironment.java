// Stand-in for CC: Tweaked: what every computer of a context shares (host strings, resource mounts), written from this project's calls; not the real API.
package dan200.computercraft.core.computer;

public interface GlobalEnvironment {
    String getHostString();

    String getUserAgent();

    default dan200.computercraft.api.filesystem.Mount createResourceMount(String domain, String subPath) {
        return null;
    }

    default java.io.InputStream createResourceFile(String domain, String subPath) {
        return null;
    }
}
