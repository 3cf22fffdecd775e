/*
 * Records what a Create Display Link last sent as a bounded snapshot in the link block entity's
 * persistent data, and reads it back. capture gives each link a stable id, builds the snapshot
 * from the context, increments a per-link sequence, stores the tag and marks the block entity
 * changed. lines falls back to the link's source config when no snapshot has been stored.
 */
package com.solraro.gadgetsandgizmos.lib.display;

import com.simibubi.create.api.registry.CreateBuiltInRegistries;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

/** The bounded text snapshot owned by one Display Link. */
public final class DisplayLinkData {
    private static final String KEY = "gadgetsngizmos:display_link_data";
    private static final String ID = "gadgetsngizmos:display_link_id";
    public static final int MAX_LINES = 64;
    public static final int MAX_LINE_LENGTH = 512;

    private DisplayLinkData() {}

    public static Snapshot capture(
            DisplayLinkContext context,
            int startLine,
            List<MutableComponent> components
    ) {
        DisplayLinkBlockEntity link = context.blockEntity();
        CompoundTag root = link.getPersistentData();
        // A stored id is reused so the stream keeps the same identity across captures, and a newly
        // generated id is written back so it persists from then on.
        UUID id = root.hasUUID(ID) ? root.getUUID(ID) : UUID.randomUUID();
        root.putUUID(ID, id);
        // activeSource can be null, and the snapshot then records an empty source type.
        ResourceLocation typeId = link.activeSource == null
                ? null : CreateBuiltInRegistries.DISPLAY_SOURCE.getKey(link.activeSource);
        String sourceName = context.level().getBlockState(context.getSourcePos())
                .getBlock().getName().getString();
        // The previous snapshot is read before it is overwritten, so the sequence counts up: the
        // first capture gets 1, the next one 2, and so on.
        Snapshot previous = read(link);
        Snapshot snapshot = new Snapshot(id, link.getBlockPos(), context.getSourcePos(),
                Math.max(0, startLine),
                components == null ? List.of() : components.stream().limit(MAX_LINES)
                        .map(component -> component == null ? "" : component.getString()).toList(),
                sourceName, typeId == null ? "" : typeId.toString(),
                context.level().getGameTime(),
                previous == null ? 1L : previous.sequence() + 1L);
        // Writing under KEY replaces the earlier snapshot, and setChanged flags the block entity
        // as modified so the new data is saved.
        root.put(KEY, snapshot.toTag());
        link.setChanged();
        return snapshot;
    }

    public static Snapshot read(DisplayLinkBlockEntity link) {
        // getCompound returns an empty tag when the key is absent, and fromTag turns that into
        // null because the tag has no Id.
        return link == null ? null : Snapshot.fromTag(link.getPersistentData().getCompound(KEY));
    }

    public static List<String> lines(DisplayLinkBlockEntity link) {
        Snapshot snapshot = read(link);
        if (snapshot != null) return snapshot.lines();
        // Used only when no snapshot exists. It reads the string entries of ComputerSourceList and
        // clips them to the same limits as captured lines.
        ListTag tags = link.getSourceConfig().getList("ComputerSourceList", Tag.TAG_STRING);
        return tags.stream().limit(MAX_LINES).map(tag -> shorten(tag.getAsString())).toList();
    }

    private static String shorten(String value) {
        // For example, a 600-character line keeps its first 512 characters, and a shorter line is
        // unchanged.
        return value.substring(0, Math.min(value.length(), MAX_LINE_LENGTH));
    }

    public record Snapshot(
            UUID id,
            BlockPos linkPos,
            BlockPos sourcePos,
            int targetLine,
            List<String> lines,
            String sourceName,
            String sourceType,
            long updatedTick,
            long sequence
    ) {
        /**
         * Every snapshot passes through these bounds, including ones rebuilt from tags, so stored
         * data over the limits is clipped when it is read. Both positions must be non-null because
         * immutable() is called on them.
         */
        public Snapshot {
            Objects.requireNonNull(id);
            linkPos = linkPos.immutable();
            sourcePos = sourcePos.immutable();
            targetLine = Math.max(0, targetLine);
            lines = lines == null ? List.of() : lines.stream().limit(MAX_LINES)
                    .map(line -> shorten(line == null ? "" : line)).toList();
            sourceName = sourceName == null ? "" : sourceName;
            sourceType = sourceType == null ? "" : sourceType;
        }

        /**
         * Lines are joined with newlines, and an empty list gives an empty string.
         */
        public String text() { return String.join("\n", lines); }

        public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Id", id);
            // Positions are packed into longs with asLong, and fromTag unpacks them with
            // BlockPos.of.
            tag.putLong("Link", linkPos.asLong());
            tag.putLong("Source", sourcePos.asLong());
            tag.putInt("TargetLine", targetLine);
            ListTag lineTags = new ListTag();
            lines.forEach(line -> lineTags.add(StringTag.valueOf(line)));
            tag.put("Lines", lineTags);
            tag.putString("SourceName", sourceName);
            tag.putString("SourceType", sourceType);
            tag.putLong("UpdatedTick", updatedTick);
            tag.putLong("Sequence", sequence);
            return tag;
        }

        public static Snapshot fromTag(CompoundTag tag) {
            // A tag without an Id gives null; any other missing field reads back as zero or an
            // empty value.
            if (tag == null || !tag.hasUUID("Id")) return null;
            return new Snapshot(tag.getUUID("Id"), BlockPos.of(tag.getLong("Link")),
                    BlockPos.of(tag.getLong("Source")), tag.getInt("TargetLine"),
                    tag.getList("Lines", Tag.TAG_STRING).stream().map(Tag::getAsString).toList(),
                    tag.getString("SourceName"), tag.getString("SourceType"),
                    tag.getLong("UpdatedTick"), tag.getLong("Sequence"));
        }
    }
}
