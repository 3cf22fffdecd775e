package calvobex;

import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;

import calvobex.mixin.ContraptionSuperglueAccessor;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Lets honey glue ({@code simulated:honey_glue}, from Create: Aeronautics) hold a Create contraption
 * together as super glue does. The entity type is looked up by id, so the mod need not be installed.
 */
public final class HoneyGlue {

    /** Operator override: ignore honey glue entirely. */
    private static final boolean OFF = Boolean.getBoolean("ctf.noHoneyGlue");

    /** Operator override: do not write honey glue into assembled contraptions. */
    private static final boolean NO_KEEP = Boolean.getBoolean("ctf.noHoneyGlueKeep");

    /** The honey glue entity type's id. */
    private static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("simulated", "honey_glue");

    private static EntityType<?> type;
    /**
     * Stays true after a failed lookup, so a missing type is not searched again until
     * forgetLookup.
     */
    private static boolean looked;
    private static boolean told;

    private HoneyGlue() {}

    /** Reset between worlds; keeps the lookup. */
    public static void clear() {
        // Only stuck is reset. kept, told and the looked-up type carry over.
        stuck = 0;
    }

    /**
     * Whether a honey glue entity near the two blocks covers both of them.
     */
    public static boolean sticksTogether(final LevelAccessor level, final BlockPos one, final BlockPos other) {
        if (OFF || level == null || one == null || other == null) {
            return false;
        }
        final EntityType<?> glue = glueType();
        if (glue == null) {
            return false; // Create: Aeronautics is absent, so only super glue can hold a contraption
        }

        // A glue entity only counts when it covers BOTH blocks.
        boolean any = false;
        // AABB orders its corners itself. For blocks (0,0,0) and (1,0,0) the search box runs from
        // (-16,-16,-16) to (17,16,16).
        final AABB whole = new AABB(Vec3.atLowerCornerOf(one), Vec3.atLowerCornerOf(other)).inflate(16.0);
        for (Entity e : level.getEntitiesOfClass(Entity.class, whole, e -> e.getType() == glue)) {
            if (covers(e, one) && covers(e, other)) {
                any = true;
                break;
            }
        }

        if (any) {
            // Counts every yes, so asking about the same pair twice counts twice.
            stuck++;
            if (!told) {
                told = true;
                TrainFunctionality.LOG.info("[CTF] honey glue holds a contraption together as super glue does "
                        + "(said once); {} and {} are attached", one.toShortString(), other.toShortString());
            }
        }
        return any;
    }

    /**
     * Whether the glue entity covers this block: by its {@code blockMin}/{@code blockMax} fields, read
     * reflectively, or else by its bounding box.
     */
    private static boolean covers(final Entity e, final BlockPos pos) {
        try {
            final var min = (BlockPos) e.getClass().getField("blockMin").get(e);
            final var max = (BlockPos) e.getClass().getField("blockMax").get(e);
            if (min != null && max != null) {
                // Min and max are taken per axis, so the fields may come in either order. Both
                // ends are inclusive.
                return pos.getX() >= Math.min(min.getX(), max.getX()) && pos.getX() <= Math.max(min.getX(), max.getX())
                        && pos.getY() >= Math.min(min.getY(), max.getY()) && pos.getY() <= Math.max(min.getY(), max.getY())
                        && pos.getZ() >= Math.min(min.getZ(), max.getZ()) && pos.getZ() <= Math.max(min.getZ(), max.getZ());
            }
        } catch (final ReflectiveOperationException | RuntimeException ignored) {
            // fall through to the bounding box
        }
        // Also used when the fields hold null. Block (3,5,7) is tested at its centre
        // (3.5,5.5,7.5), against the box grown by 0.01.
        return e.getBoundingBox().inflate(0.01).contains(Vec3.atCenterOf(pos));
    }

    /** Resolved once and reused, rather than looked up per call. */
    private static EntityType<?> glueType() {
        if (!looked) {
            looked = true;
            // getOptional is empty when no entity type has this id.
            type = BuiltInRegistries.ENTITY_TYPE.getOptional(ID).orElse(null);
            TrainFunctionality.LOG.info(
                    "[CTF] honey glue: {}",
                    (type == null
                            ? "Create: Aeronautics is not installed, so only super glue holds a contraption together"
                            : "simulated:honey_glue found - it will hold a Create contraption together like super glue"));
        }
        return type;
    }

    /** Makes the next use look the entity type up again. */
    static void forgetLookup() {
        looked = false;
        type = null;
    }

    /** How many times honey glue was found holding two blocks together. */
    public static int stuck = 0;

    /** Whether the honey glue entity type exists. */
    public static boolean installed() {
        return glueType() != null;
    }

    public static Level levelOf(final Entity entity) {
        return entity.level();
    }

    /** How many honey glue attachments were written into contraptions. */
    public static int kept = 0;

    /**
     * Write honey glue INTO the contraption as super glue spans, so that an attachment honey is holding
     * stays in the block list when the carriage is taken apart and put together again. Only adjacent
     * pairs of blocks are written, each pair once, and pairs already glued are skipped.
     */
    public static int keepHoldingAfterAssembly(final Level level, final Contraption contraption,
            final BlockPos offset) {
        if (OFF || NO_KEEP || level == null || level.isClientSide || contraption == null
                || glueType() == null) {
            return 0;
        }
        final var anchor = contraption.anchor;
        if (anchor == null) {
            return 0;
        }
        // A null offset means no shift.
        final BlockPos shift = offset == null ? BlockPos.ZERO : offset;
        final var blocks = contraption.getBlocks();
        final var glue = ((ContraptionSuperglueAccessor) contraption).ctf$superglue();
        int added = 0;
        for (final BlockPos local : new ArrayList<>(blocks.keySet())) {
            for (final var side : Direction.values()) {
                final BlockPos other = local.relative(side);
                // Only the end with the lower packed long handles a pair, so each adjacent pair is
                // checked once. Neighbours outside the contraption are skipped.
                if (other.asLong() < local.asLong() || !blocks.containsKey(other)) {
                    continue;
                }
                // Glue spans are in contraption-local positions. The world check uses anchor plus
                // local plus shift.
                if (SubLevelLinks.alreadyGlued(glue, local, other)
                        || !sticksTogether(level, anchor.offset(local).offset(shift),
                                anchor.offset(other).offset(shift))) {
                    continue;
                }
                glue.add(SuperGlueEntity.span(local, other));
                added++;
            }
        }
        if (added > 0) {
            kept += added;
            TrainFunctionality.LOG.info(
                    "[CTF] honey glue: {} attachment(s) held by honey glue were written into the "
                            + "contraption, so those blocks stay on it when it is taken apart and put together again",
                    added);
        }
        return added;
    }
}
