// Stand-in for Flywheel: the visual of a block entity (plain: nothing), written from this project's calls; not the real API.
package dev.engine_room.flywheel.lib.visual;

public abstract class AbstractBlockEntityVisual<T extends net.minecraft.world.level.block.entity.BlockEntity>
        implements dev.engine_room.flywheel.api.visual.BlockEntityVisual<T> {
    protected T blockEntity;
    protected dev.engine_room.flywheel.api.visualization.VisualizationContext visualizationContext;
    private boolean deleted;

    protected AbstractBlockEntityVisual() {
    }

    public AbstractBlockEntityVisual(dev.engine_room.flywheel.api.visualization.VisualizationContext ctx, T blockEntity, float partialTick) {
        this.visualizationContext = ctx;
        this.blockEntity = blockEntity;
    }

    protected dev.engine_room.flywheel.api.instance.InstancerProvider instancerProvider() {
        return visualizationContext.instancerProvider();
    }

    /** The packed light at the block entity (full bright in the stand-in, which keeps no light). */
    protected int computePackedLight() {
        return 0xF000F0;
    }

    /** Sets the block's light on the instances. */
    protected void relight(dev.engine_room.flywheel.lib.instance.FlatLit... instances) {
        int light = computePackedLight();
        for (dev.engine_room.flywheel.lib.instance.FlatLit instance : instances) {
            if (instance != null) {
                instance.light(light);
                instance.setChanged();
            }
        }
    }

    /** Called when the light around the block changed. */
    public void updateLight(float partialTick) {
    }

    @Override
    public void update(float partialTick) {
    }

    /** Frees the instances (once). */
    protected void _delete() {
    }

    @Override
    public final void delete() {
        if (!deleted) {
            deleted = true;
            _delete();
        }
    }

    public boolean isDeleted() {
        return deleted;
    }
}
