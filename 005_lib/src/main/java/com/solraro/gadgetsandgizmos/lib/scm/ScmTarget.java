package com.solraro.gadgetsandgizmos.lib.scm;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * The block a ship controller drives through: a stable id of that block (its position and body,
 * kept across reloads) and the sub-level it stands on, or null in the world.
 */
public record ScmTarget(String blockStableId, @Nullable UUID subLevelId) {
}
