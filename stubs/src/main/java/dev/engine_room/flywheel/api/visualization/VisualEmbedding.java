// Stand-in for Flywheel: a transformed embedding of visuals (plain: nothing), written from this project's calls; not the real API.
package dev.engine_room.flywheel.api.visualization;

public interface VisualEmbedding extends VisualizationContext {
    /** Frees the embedding and what was made in it. */
    void delete();


    /** Sets the pose and normal matrices the embedded visuals are drawn with (plain: nothing drawn). */
    default void transforms(org.joml.Matrix4fc pose, org.joml.Matrix3fc normal) {
    }
}
