/*
 * Declares the storage contract for tablet app purchases: checking, granting and revoking
 * ownership of one app, keyed by purchase scope, player, device and app id.
 */
package com.solraro.gadgetsandgizmos.lib.tablet;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** Persistence boundary for purchased tablet applications. */
public interface TabletAppEntitlementStore {
    boolean owns(TabletAppPurchaseScope scope, UUID playerId, UUID deviceId, ResourceLocation appId);

    boolean grant(TabletAppPurchaseScope scope, UUID playerId, UUID deviceId, ResourceLocation appId);

    boolean revoke(TabletAppPurchaseScope scope, UUID playerId, UUID deviceId, ResourceLocation appId);
}
