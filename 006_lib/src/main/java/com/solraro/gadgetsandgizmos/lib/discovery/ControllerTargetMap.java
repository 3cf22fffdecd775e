package com.solraro.gadgetsandgizmos.lib.discovery;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Stable structure for storing several target roots inside one compound tag. */
public final class ControllerTargetMap {
    private ControllerTargetMap() {
    }

    /** Encodes targets under zero-padded index keys so that sorted keys keep insertion order. */
    public static CompoundTag encode(Collection<ControllerDiscoveryNode> targets) {
        CompoundTag encoded = new CompoundTag();
        int index = 0;
        for (ControllerDiscoveryNode target : targets == null ? List.<ControllerDiscoveryNode>of() : targets) {
            if (target == null || target.blockPos() == null) {
                continue;
            }

            CompoundTag entry = new CompoundTag();
            entry.putString("Type", "target");
            entry.put("Payload", target.toTag());
            // The index is padded to 8 digits so sorted keys follow insertion order.
            // target_00000002 sorts before target_00000010, whereas unpadded "target_10" would
            // sort before "target_2". The index advances only for written entries, so skipped
            // nulls leave no gaps.
            encoded.put(String.format(Locale.ROOT, "target_%08d", index++), entry);
        }

        return encoded;
    }

    /** Reads either the typed entry format or a direct target payload. */
    public static List<ControllerDiscoveryNode> read(CompoundTag payload) {
        // A null or empty payload gives an empty list.
        if (payload == null || payload.isEmpty()) {
            return List.of();
        }

        // A payload that parses directly as a positioned node is returned alone, and its keys are
        // not scanned.
        ControllerDiscoveryNode direct = ControllerDiscoveryNode.fromTag(payload);
        if (direct != null && direct.blockPos() != null) {
            return List.of(direct);
        }

        LinkedHashMap<String, ControllerDiscoveryNode> targets = new LinkedHashMap<>();
        // Keys are sorted so entries come back in the order encode wrote them.
        for (String key : payload.getAllKeys().stream().sorted().toList()) {
            if (!payload.contains(key, Tag.TAG_COMPOUND)) {
                continue;
            }

            CompoundTag entry = payload.getCompound(key);
            if (!"target".equals(entry.getString("Type"))) {
                continue;
            }

            ControllerDiscoveryNode target = ControllerDiscoveryNode.fromTag(entry.getCompound("Payload"));
            if (target != null && target.blockPos() != null) {
                // When several entries share a node id, the first one in key order wins.
                targets.putIfAbsent(target.nodeId(), target);
            }
        }

        return List.copyOf(targets.values());
    }

    /** Returns the first target in stable key order, or an empty compound. */
    public static CompoundTag first(CompoundTag payload) {
        List<ControllerDiscoveryNode> targets = read(payload);
        // The result is the node re-encoded through toTag, not the stored entry wrapper.
        return targets.isEmpty() ? new CompoundTag() : targets.getFirst().toTag();
    }
}
