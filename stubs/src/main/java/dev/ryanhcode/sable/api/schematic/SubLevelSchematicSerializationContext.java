// Stand-in for Sable: the context a sub-level schematic is saved or placed in (body id mappings, position transforms), written from this project's calls; not the real API.
package dev.ryanhcode.sable.api.schematic;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public class SubLevelSchematicSerializationContext {
    private static SubLevelSchematicSerializationContext current;

    public enum Type { SAVE, PLACE }

    /** Where a body of the schematic goes: its offset, orientation, its new id and how its block positions map. */
    public record SchematicMapping(Vector3dc offset, Quaterniondc orientation, UUID newUUID, Function<BlockPos, BlockPos> transform) {
    }

    private final Type type;
    private final BoundingBox3i bounds;
    private final Map<UUID, SchematicMapping> mappings = new LinkedHashMap<>();

    public SubLevelSchematicSerializationContext(Type type, BoundingBox3i bounds) {
        this.type = type;
        this.bounds = bounds;
    }

    public static SubLevelSchematicSerializationContext getCurrentContext() {
        return current;
    }

    public static void setCurrentContext(SubLevelSchematicSerializationContext context) {
        current = context;
    }

    public Type getType() {
        return type;
    }

    public Map<UUID, SchematicMapping> getMappings() {
        return mappings;
    }

    public SchematicMapping getMapping(UUID original) {
        return mappings.get(original);
    }

    public void setPlaceTransform(Function<BlockPos, BlockPos> transform) {
    }

    public void setSetupTransform(Function<BlockPos, BlockPos> transform) {
    }
}
