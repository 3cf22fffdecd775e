package calvobex;

import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.schematics.SchematicAndQuillItem;
import com.simibubi.create.content.schematics.SchematicExport;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.foundation.utility.CreateLang;
import com.simibubi.create.foundation.utility.CreatePaths;
import com.simibubi.create.foundation.utility.FilesHelper;

import calvobex.mixin.StructureTemplateAccessor;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.createmod.catnip.lang.Lang;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Exporting a buildable train as a stock {@code .nbt} schematic.
 *
 * <p>Each captured carriage that is linked to a sub-level is written with what is
 * built on its deck, so the saved file holds the train as built.
 */
public final class TrainSchematics {

    private TrainSchematics() {}

    /**
     * System-property switches: {@code -Dctf.noTrainSchematic=true} turns the export off;
     * the others turn off the deck-selection refusal and the carriage backstop.
     */
    static final boolean OFF = Boolean.getBoolean("ctf.noTrainSchematic");
    static final boolean NO_DECK_REFUSAL = Boolean.getBoolean("ctf.noDeckSelectionRefusal");
    static final boolean NO_CARRIAGE_BACKSTOP = Boolean.getBoolean("ctf.noCarriageBackstop");

    /** Refusals made here, in total and by where they were made. */
    static int refusals;
    static int refusalsAtHead;
    static int refusalsInSave;
    /** What the last refusal named. */
    static volatile String lastRefusal;
    /** Entities the last capture left out for standing outside the selection. */
    static int lastLeftOutside;
    /** Carriages the last capture took. */
    static int lastCarriagesTaken;
    /** Carriages the trains of the last capture hold, at least as many as were taken. */
    static int lastCarriagesOfTheTrains;
    /** Makes {@link #canExport} refuse, for tests. */
    static volatile boolean refuseForTests;
    /** A player name treated like the singleplayer owner, for tests. */
    static volatile String ownerForTests;
    /** Saves made here. */
    static int exported;

    /**
     * Whether a schematic can be exported from this level: only on a server level that
     * is not a dedicated server.
     */
    public static boolean canExport(Level level) {
        // getServer is checked for null before asking whether the server is dedicated.
        return !OFF && !refuseForTests && level instanceof ServerLevel server
                && server.getServer() != null
                && !server.getServer().isDedicatedServer();
    }

    /**
     * Does this selection intersect a sub-level of one of our trains?
     */
    public static boolean holdsOurTrain(Level level, BlockPos first, BlockPos last) {
        for (SubLevel sub : SchematicGuard.intersecting(level, first, last))
            if (SubLevelLinks.isOneOfOurTrains(sub.getUniqueId()))
                return true;
        return false;
    }

    /**
     * What refuses the selection, or {@code null}.
     */
    public static String whyNot(ServerLevel level, BlockPos first, BlockPos last) {
        // The deck check comes first and, unless switched off, refuses before any carriage is
        // looked at.
        if (!NO_DECK_REFUSAL && SchematicGuard.begunOn(level, first, last) != null) return "on_the_deck";
        // The carriages standing in the selection, which the capture will take.
        Set<UUID> captured = new HashSet<>();
        for (CarriageContraptionEntity carriage
                : level.getEntitiesOfClass(CarriageContraptionEntity.class,
                        AABB.encapsulatingFullBlocks(first, last))) {
            captured.add(carriage.getUUID());
        }
        // Every sub-level the selection touches must be one of our trains, with its carriage
        // loaded and inside the selection.
        for (SubLevel sub : SchematicGuard.intersecting(level, first, last)) {
            if (!SubLevelLinks.isOneOfOurTrains(sub.getUniqueId())) return "not_only_trains";
            SubLevelLinks.Link link = SubLevelLinks.linkForSubLevel(sub.getUniqueId());
            // The linked entity must be a live carriage in this level; a missing link, another
            // kind of entity or a dead carriage all read as not loaded.
            if (link == null || !(level.getEntity(link.entityId) instanceof CarriageContraptionEntity carriage)
                    || !carriage.isAlive()) return "not_loaded";
            // A sub-level is accepted only when its carriage stands inside the selection, since
            // the capture takes only the carriages it holds.
            if (!captured.contains(link.entityId)) return "include_carriage";
        }
        // A captured carriage whose deck still has a contraption running is refused.
        for (UUID id : captured) {
            SubLevelLinks.Link link = SubLevelLinks.linkFor(id);
            // The container may be null; then the deck is not checked for running contraptions.
            if (link != null && SubLevelContainer.getContainer(level) != null
                    && SubLevelContainer.getContainer(level).getSubLevel(link.subLevelId) instanceof ServerSubLevel sub
                    && DeckContraptions.anyRunning(level, sub))
                return "deck_contraption";
        }
        return null;
    }

    /**
     * A refusal told to the player as a status message.
     */
    public static void refuse(Player player, String why) {
        // Counted as a refusal made at the head, apart from those made while saving.
        refusals++;
        refusalsAtHead++;
        lastRefusal = why;
        if (player != null)
            Lang.builder("create_train_functionality")
                    .translate("schematic.buildable_train." + why)
                    .style(ChatFormatting.RED)
                    .sendStatus(player);
    }

    /**
     * A refusal told to the player in chat.
     */
    private static void refuseInChat(Player player, String why) {
        // Counted as a refusal made while saving, apart from those made at the head.
        refusals++;
        refusalsInSave++;
        lastRefusal = why;
        if (player != null)
            player.displayClientMessage(
                    Lang.builder("create_train_functionality")
                            .translate("schematic.buildable_train." + why)
                            .style(ChatFormatting.RED)
                            .component(),
                    false);
    }

    /**
     * Saves the selection as a schematic, with each buildable carriage's contraption
     * written as built on its deck, or returns {@code null} when it refuses.
     */
    public static SchematicExport.SchematicExportResult saveSchematic(ServerPlayer player, Path dir, String fileName,
                                                                      boolean overwrite, Level level, BlockPos first, BlockPos second) {
        // Anything but a server level, or a call off the server thread, returns null with no
        // message and no count.
        if (!(level instanceof ServerLevel server)
                || !ServerThread.here(level, "saving a buildable train's schematic")) return null;
        String why = whyNot(server, first, second);
        if (why != null) {
            refuseInChat(player, why);
            return null;
        }
        // The carriages the capture must take: those of the sub-levels the selection touches,
        // and that of the deck the selection stands on.
        final Set<UUID> required = new HashSet<>();
        for (SubLevel sub : SchematicGuard.intersecting(server, first, second)) {
            SubLevelLinks.Link link = SubLevelLinks.linkForSubLevel(sub.getUniqueId());
            // Sub-levels with no link add nothing to the required carriages.
            if (link != null) required.add(link.entityId);
        }
        SubLevel deck = SchematicGuard.deckUnder(server, first, second);
        SubLevelLinks.Link deckLink = deck == null ? null : SubLevelLinks.linkForSubLevel(deck.getUniqueId());
        // The carriage of the deck the selection stands on is required as well, even when the
        // selection does not touch its sub-level.
        if (deckLink != null) required.add(deckLink.entityId);

        BoundingBox bb = BoundingBox.fromCorners(first, second);
        BlockPos origin = new BlockPos(bb.minX(), bb.minY(), bb.minZ());
        BlockPos bounds = new BlockPos(bb.getXSpan(), bb.getYSpan(), bb.getZSpan());
        StructureTemplate structure = new StructureTemplate();

        // The true flag takes entities too, which is how the carriages are captured; air blocks
        // are not stored.
        structure.fillFromWorld(level, origin, bounds, true, Blocks.AIR);

        // Entities captured farther than this outside the selection are left out of the file.
        final double beyond = 512.0;
        List<StructureTemplate.StructureEntityInfo> entities =
                ((StructureTemplateAccessor) structure).ctf$entityInfoList();
        int outside = 0;
        Iterator<StructureTemplate.StructureEntityInfo> it = entities.iterator();
        while (it.hasNext()) {
            // Entity positions are relative to the origin, so the kept range is 0..bounds widened
            // by 512 on each side: for a selection 10 wide, x from -512 to 522.
            Vec3 at = it.next().pos;
            if (at.x < -beyond || at.y < -beyond || at.z < -beyond
                    || at.x > bounds.getX() + beyond
                    || at.y > bounds.getY() + beyond
                    || at.z > bounds.getZ() + beyond) {
                it.remove();
                outside++;
            }
        }
        lastLeftOutside = outside;
        if (outside > 0)
            TrainFunctionality.LOG.info("[CTF] schematic {}: left out {} entit(ies) captured outside the selection (standing on a deck)", fileName, outside);

        // The buildable carriages written with what is built on them.
        List<String> trains = new ArrayList<>();
        int carriagesTaken = 0;
        Set<UUID> trainIds = new HashSet<>();
        for (StructureTemplate.StructureEntityInfo info : entities) {
            CompoundTag nbt = info.nbt;
            // The sub-level link is stripped from every captured entity, carriage or not,
            // including those skipped below.
            nbt.remove("TrainFunctionalitySubLevel");
            // Only carriage contraptions with a UUID are reworked; any other entity is written as
            // captured.
            if (!"create:carriage_contraption".equals(nbt.getString("id")) || !nbt.hasUUID("UUID")) continue;
            UUID id = nbt.getUUID("UUID");
            carriagesTaken++;
            // The train is known only for carriages loaded on this server; the rest add nothing to
            // trainIds.
            if (server.getEntity(id) instanceof CarriageContraptionEntity cce && cce.trainId != null)
                trainIds.add(cce.trainId);
            SubLevelLinks.Link link = SubLevelLinks.linkFor(id);
            if (link == null) continue; // a plain carriage: kept as captured
            SubLevel sub = SubLevelContainer.getContainer(server) == null ? null
                    : SubLevelContainer.getContainer(server).getSubLevel(link.subLevelId);
            if (!(sub instanceof ServerSubLevel serverSub) || serverSub.isRemoved()) {
                // The carriage's plot is gone, so what is built on it cannot be read.
                refuseInChat(player, "not_loaded");
                // Returning here writes nothing: the structure built so far is dropped.
                return null;
            }
            try {
                // The captured Contraption tag is replaced by the one read from the deck.
                nbt.put("Contraption", contraptionAsBuilt(server, link, serverSub, nbt.getCompound("Contraption")));
            } catch (RuntimeException | LinkageError e) {
                TrainFunctionality.LOG.warn("[CTF] the schematic could not take what is built on carriage {}; nothing was saved", id, e);
                refuseInChat(player, "failed");
                return null;
            }
            trains.add(id.toString());
        }

        // Refuse when no buildable carriage was taken or a required one was missed.
        Set<String> took = new HashSet<>(trains);
        List<String> missed = new ArrayList<>();
        for (UUID id : required) if (!took.contains(id.toString())) missed.add(id.toString());
        String frame = deck == null ? "world" : "the plot of " + deck.getUniqueId();
        // With the backstop off, a capture that took no buildable carriage or missed a required
        // one is still saved.
        if (!NO_CARRIAGE_BACKSTOP && (trains.isEmpty() || !missed.isEmpty())) {
            TrainFunctionality.LOG.warn("[CTF] schematic {} NOT saved: the capture (in {}) took {} buildable carriage(s) {} and missed {}", fileName, frame, trains.size(), trains, missed);
            refuseInChat(player, "include_carriage");
            return null;
        }

        // How many carriages the trains of the taken carriages hold, to tell a partial capture.
        int carriagesOfTheTrains = 0;
        for (UUID trainId : trainIds) {
            Train train = Create.RAILWAYS.trains.get(trainId);
            carriagesOfTheTrains += train == null ? 0 : train.carriages.size();
        }
        // A train not found in the registry counts 0, so the total is raised to what was taken:
        // two carriages of an unknown train report 2 of 2.
        carriagesOfTheTrains = Math.max(carriagesOfTheTrains, carriagesTaken);
        lastCarriagesTaken = carriagesTaken;
        lastCarriagesOfTheTrains = carriagesOfTheTrains;

        CompoundTag data = structure.save(new CompoundTag());
        SchematicAndQuillItem.replaceStructureVoidWithAir(data);
        SchematicAndQuillItem.clampGlueBoxes(level,
                new AABB(Vec3.atLowerCornerOf(origin), Vec3.atLowerCornerOf(origin.offset(bounds))), data);

        // The file's naming, as stock names it.
        if (fileName.isEmpty())
            fileName = CreateLang.translateDirect("schematicAndQuill.fallbackName").getString();
        // The fallback name is set first, so an empty name also gets a free name when not
        // overwriting; the extension is added last, only when missing.
        if (!overwrite)
            fileName = FilesHelper.findFirstValidFilename(fileName, dir, "nbt");
        if (!fileName.endsWith(".nbt")) fileName += ".nbt";

        Path file = dir.resolve(fileName).toAbsolutePath();
        boolean overwritten;
        try {
            Files.createDirectories(dir);
            // The old file is deleted first because write opens with CREATE only and does not
            // truncate; whether one was there is reported as overwritten.
            overwritten = Files.deleteIfExists(file);
            write(file, data);
        } catch (IOException e) {
            TrainFunctionality.LOG.error("[CTF] could not write the schematic {}", file, e);
            refuseInChat(player, "failed");
            return null;
        }
        exported++;
        TrainFunctionality.LOG.info("[CTF] schematic {} saved: {} of the train's {} carriage(s), with what is built on {} buildable carriage(s): {} (selected in {})",
                fileName, carriagesTaken, carriagesOfTheTrains, trains.size(), trains, frame);
        // For the singleplayer owner, a copy is also written to the local schematics folder.
        String saved = fileName;
        boolean copied = false;
        // Only the singleplayer owner, or the test name, gets the local copy; a null player never
        // does.
        if (player != null && (server.getServer().isSingleplayerOwner(player.getGameProfile())
                || player.getGameProfile().getName().equals(ownerForTests))) try {
            // fileName always ends in ".nbt" by now, so the last four characters are dropped
            // before a free name is looked up: "train.nbt" becomes "train".
            String local = FilesHelper.findFirstValidFilename(fileName.substring(0, fileName.length() - 4),
                    CreatePaths.SCHEMATICS_DIR, "nbt");
            if (!local.endsWith(".nbt")) local += ".nbt";
            Files.createDirectories(CreatePaths.SCHEMATICS_DIR);
            write(CreatePaths.SCHEMATICS_DIR.resolve(local), data);
            saved = local;
            copied = true;
        } catch (IOException | RuntimeException e) {
            // The save still stands; only the copy is missing.
            TrainFunctionality.LOG.warn("[CTF] the schematic {} was saved, but its copy in the schematics folder could not be written", fileName, e);
        }

        if (player != null) {
            player.displayClientMessage(Lang.builder("create_train_functionality")
                    .translate(copied ? "schematic.buildable_train.saved" : "schematic.buildable_train.saved_uploaded", saved, carriagesTaken, carriagesOfTheTrains)
                    .component(), false);
            // Tell the player how many carriages of the trains were not taken.
            if (carriagesTaken < carriagesOfTheTrains) player.displayClientMessage(
                    Lang.builder("create_train_functionality")
                            .translate("schematic.buildable_train.partial", carriagesOfTheTrains - carriagesTaken)
                            .style(ChatFormatting.GOLD)
                            .component(), false);
            // Tell the player how many entities were left out.
            if (outside > 0) player.displayClientMessage(
                    Lang.builder("create_train_functionality")
                            .translate("schematic.buildable_train.left_out", outside)
                            .style(ChatFormatting.GRAY)
                            .component(), false);
        }
        // The result always describes the file saved in dir, even when a local copy was written
        // under another name.
        return new SchematicExport.SchematicExportResult(file, dir, fileName, overwritten, origin, bounds);
    }

    /**
     * The carriage's contraption as the player built it: the captured contraption with the
     * blocks of its deck read into it, occupied beds freed, and the update tags of the blocks
     * read from the deck dropped.
     */
    static CompoundTag contraptionAsBuilt(ServerLevel level, SubLevelLinks.Link link, ServerSubLevel sub,
                                          CompoundTag captured) {
        // Works on a copy of the captured tag, so a failure partway leaves the entity's own
        // Contraption tag unchanged and the save is refused with nothing written.
        Contraption copy = Contraption.fromNBT(level, captured.copy(), false);
        // The positions read from the deck.
        Set<Long> touched = new HashSet<>();
        // The callback only records each local position read from the deck and returns its block
        // entity tag unchanged; those positions lose their update tags below.
        SubLevelLinks.readDeckInto(level, link, sub, copy, copy.getBlocks(), (local, plotPos, nbt) -> {
            touched.add(local.asLong());
            return nbt;
        });
        // Iterates over a snapshot of the entries, so the puts below cannot disturb the iteration.
        for (Map.Entry<BlockPos, StructureTemplate.StructureBlockInfo> e : new ArrayList<>(copy.getBlocks().entrySet())) {
            BlockState state = e.getValue().state();
            // The property is checked first because getValue throws when a state lacks it.
            if (state.getBlock() instanceof BedBlock && state.hasProperty(BedBlock.OCCUPIED)
                    && state.getValue(BedBlock.OCCUPIED)) {
                copy.getBlocks().put(e.getKey(),
                        new StructureTemplate.StructureBlockInfo(e.getKey(),
                                state.setValue(BedBlock.OCCUPIED, false), e.getValue().nbt()));
            }
        }
        CompoundTag out = copy.writeNBT(level.registryAccess(), false);
        // Type 10 is the NBT compound tag. touched holds BlockPos.asLong values, so an entry
        // matches only when its Pos is stored in that same packed long form.
        ListTag list = out.getCompound("Blocks").getList("BlockList", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (touched.contains(entry.getLong("Pos"))) entry.remove("UpdateTag");
        }
        return out;
    }

    /**
     * Opens with CREATE only, so an existing file is not truncated; callers must make sure the
     * path does not exist.
     */
    private static void write(Path file, CompoundTag data) throws IOException {
        try (OutputStream out = Files.newOutputStream(file, StandardOpenOption.CREATE)) {
            NbtIo.writeCompressed(data, out);
        }
    }
}
