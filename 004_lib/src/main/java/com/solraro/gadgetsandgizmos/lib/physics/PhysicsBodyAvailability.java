/*
 * Lets callers ask whether a given physics pipeline body is loaded.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;

public interface PhysicsBodyAvailability {
    boolean isBodyLoaded(PhysicsPipelineBody body);
}
