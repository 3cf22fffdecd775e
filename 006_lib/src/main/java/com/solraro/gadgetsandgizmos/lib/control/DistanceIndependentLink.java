package com.solraro.gadgetsandgizmos.lib.control;

import com.simibubi.create.content.redstone.link.IRedstoneLinkable;

/** Marks a Create redstone linkable that ignores link distance. */
public interface DistanceIndependentLink extends IRedstoneLinkable {
}
