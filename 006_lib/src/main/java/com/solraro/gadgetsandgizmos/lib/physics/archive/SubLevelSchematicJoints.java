package com.solraro.gadgetsandgizmos.lib.physics.archive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;

/**
 * The joints a schematic keeps between sub-levels. Whoever joins two bodies with a joint a
 * schematic should carry retains it here (anchors in each body's local frame); a capture then
 * reads the joints retained on each captured body. Forgetting a body drops its joints.
 */
public final class SubLevelSchematicJoints {
    private static final Map<UUID, List<Retained>> BY_BODY = new LinkedHashMap<>();

    /** A joint between two live bodies, with anchors and axes in each body's local frame. */
    public record Retained(UUID first, UUID second, String type, Vec3 firstAnchor, Vec3 secondAnchor, Quaterniondc orientation,
                           Vec3 firstAxis, Vec3 secondAxis) {
        public Retained {
            orientation = new Quaterniond(orientation);
        }
    }

    private SubLevelSchematicJoints() {
    }

    /** Retains the joint on its first body, where a capture of that body finds it. */
    public static synchronized void retain(Retained joint) {
        BY_BODY.computeIfAbsent(joint.first(), id -> new ArrayList<>()).add(joint);
    }

    public static synchronized void forget(UUID body) {
        BY_BODY.remove(body);
        BY_BODY.values().forEach(joints -> joints.removeIf(joint -> joint.second().equals(body)));
    }

    /** The joints retained on this body, in the order they were retained. */
    public static synchronized List<Retained> retained(ServerSubLevel body) {
        return List.copyOf(BY_BODY.getOrDefault(body.getUniqueId(), List.of()));
    }
}
