// Stand-in for Sable: a body the physics pipeline simulates, written from this project's calls; not the real API.
package dev.ryanhcode.sable.api.physics;

public interface PhysicsPipelineBody {
    boolean isRemoved();
}
