/*
 * Reports whether a thrust source controls others, how many members it controls, and their
 * position.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import net.minecraft.world.phys.Vec3;

/** Thrust source that may control a group of thrust members. */
public interface GroupedThrustSource {
    boolean isThrustController();
    int controlledThrustMembers();
    Vec3 controlledThrustPosition();
}
