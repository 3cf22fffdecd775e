package calvobex;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Mirrors a property change Create makes to a block in its own copy of a carriage onto the
 * real block on the carriage's sub-level.
 */
public final class ActorBridge {
    private ActorBridge() {}

    /**
     * Read once at class load from the JVM system property; with -Dctf.noActorBridge=true nothing
     * is mirrored, but calls is still counted.
     */
    private static final boolean OFF = Boolean.getBoolean("ctf.noActorBridge");

    /** How many times a change reached the real block. */
    public static int mirrored = 0;
    /** How many times we were asked at all. */
    public static int calls = 0;

    /**
     * Create changed the block at `local` in ITS copy of the carriage, to `now`.
     */
    public static void blockChanged(AbstractContraptionEntity entity, BlockPos local,
                                    StructureTemplate.StructureBlockInfo now) {
        calls++;
        // Only a server level's real block is changed. A null `now` leaves nothing to copy.
        if (OFF || now == null || !(entity.level() instanceof ServerLevel level)) return;
        if (!ServerThread.here(level, "mirroring a block Create changed onto the train")) return;
        SubLevelLinks.Link link = SubLevelLinks.linkFor(entity.getUUID());
        if (link == null) {
            note("Create changed {} at {} before the train was a sub-level: the plot is filled from Create's copy when the train is converted", now.state(), local);
            return;
        }
        // Only properties whose value differs between this entry and `now` are copied below. If
        // the entry already holds `now`, nothing is mirrored.
        StructureTemplate.StructureBlockInfo before = entity.getContraption().getBlocks().get(local);
        if (before == null || before.state().getBlock() != now.state().getBlock()) {
            // Only a change of properties on the same block is mirrored.
            note("Create replaced {} at {} by {}: not a state change, not mirrored", before == null ? null : before.state(), local, now.state());
            return;
        }
        // `local` is relative to the carriage. For example, origin (1000,64,0) plus local (2,1,-1)
        // gives plot position (1002,65,-1).
        BlockPos plotPos = link.plotOrigin.offset(local);
        BlockState real = level.getBlockState(plotPos);
        if (real.getBlock() != now.state().getBlock()) {
            note("the real block at {} is {} now, not what Create changed ({}): not mirrored", local, real, now.state());
            return;
        }
        BlockState changed = real;
        StringBuilder what = new StringBuilder();
        for (Property<?> property : now.state().getProperties()) {
            // Properties the sliding doors keep for themselves are not overwritten.
            if (SlidingDoors.keepOurs(real, property)) continue;
            if (before.state().getValue(property).equals(now.state().getValue(property))) continue;
            // A property the real block lacks would make setValue throw, so it is skipped.
            if (!changed.hasProperty(property)) continue;
            changed = copy(changed, now.state(), property);
            what.append(' ').append(property.getName()).append('=').append(now.state().getValue(property));
        }
        changed = SlidingDoors.asRealBlock(changed);
        // Block states are shared instances and setValue hands back the same one when the value is
        // unchanged, so == means no property moved.
        if (changed == real) {
            note("Create changed {} at {} to {}, the real block is already {}", before.state(), local, now.state(), real);
            return;
        }
        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(plotPos, changed, 3);
        mirrored++;
        TrainFunctionality.LOG.info("[CTF] actor bridge: Create changed {} at {} in its copy of the carriage:{}; the real block on the sub-level follows",
                now.state().getBlock().getDescriptionId(), local.toShortString(), what);
    }

    private static int notes = 0;

    private static void note(String message, Object... args) {
        // Only the first 12 notes are logged; the counter is never reset here.
        if (notes++ < 12) TrainFunctionality.LOG.info("[CTF] actor bridge: " + message, args);
    }

    /**
     * The generic parameter captures the wildcard Property<?> as Property<T>, so the value read
     * from `source` has the type setValue needs.
     */
    private static <T extends Comparable<T>> BlockState copy(BlockState target,
                                                             BlockState source,
                                                             Property<T> property) {
        return target.setValue(property, source.getValue(property));
    }

}
