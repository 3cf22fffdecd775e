/*
 * Lets the section buffer pool be shut down without leaving packs open. acquire, release and
 * closeViewPool all lock the pool object, so a release cannot slip a pack into the queue while it
 * is being drained. Once the pool is closed, released packs are closed instead of being returned.
 * The drain closes every pack still queued.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.solraro.gadgetsandgizmos.lib.client.view.ViewSceneBufferPoolAccess;

import java.util.Queue;

import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.SectionBufferBuilderPool;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(SectionBufferBuilderPool.class)
public abstract class ViewSceneBufferPoolMixin implements ViewSceneBufferPoolAccess {
    @Shadow @Final private Queue<SectionBufferBuilderPack> freeBuffers;
    @Shadow private volatile int freeBufferCount;
    /**
     * Set only by closeViewPool and never cleared.
     */
    @Unique private boolean gadgetsngizmos$closed;

    @WrapMethod(method = "acquire")
    private SectionBufferBuilderPack acquireViewPack(Operation<SectionBufferBuilderPack> original) {
        synchronized (this) {
            return original.call();
        }
    }

    @WrapMethod(method = "release")
    private void releaseViewPack(SectionBufferBuilderPack pack, Operation<Void> original) {
        synchronized (this) {
            if (this.gadgetsngizmos$closed) pack.close();
            else original.call(pack);
        }
    }

    @Override
    public synchronized void gadgetsngizmos$closeViewPool() {
        this.gadgetsngizmos$closed = true;
        SectionBufferBuilderPack pack;
        while ((pack = this.freeBuffers.poll()) != null) pack.close();
        // Keeps the count in step with the now empty queue.
        this.freeBufferCount = 0;
    }
}
