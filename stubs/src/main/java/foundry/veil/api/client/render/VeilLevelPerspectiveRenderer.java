// Stand-in for Veil client: renders the level from other perspectives, written from this project's calls; not the real API.
package foundry.veil.api.client.render;

public final class VeilLevelPerspectiveRenderer {
    private static boolean renderingPerspective;

    private VeilLevelPerspectiveRenderer() {
    }

    /** Whether a perspective render is running now (plain: never). */
    public static boolean isRenderingPerspective() {
        return renderingPerspective;
    }
}
