package calvobex.mixin.client;

import com.simibubi.create.content.schematics.client.SchematicAndQuillHandler;
import com.simibubi.create.content.schematics.packet.InstantSchematicPacket;
import com.simibubi.create.foundation.utility.CreateLang;
import com.simibubi.create.foundation.utility.CreatePaths;
import com.simibubi.create.foundation.utility.FilesHelper;

import calvobex.SchematicGuard;
import calvobex.TrainFunctionality;

import java.util.List;

import net.createmod.catnip.lang.Lang;
import net.createmod.catnip.platform.CatnipServices;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Guards Create's schematic-and-quill save against selections containing
 *  sub-levels or buildable trains.
 *
 *  On a single-player server a buildable train in the selection is saved
 *  through an {@link InstantSchematicPacket} when uploading; otherwise any
 *  sub-level in the selection refuses the save. A selection begun on a deck is
 *  refused if it holds one of our trains, and only warned about if it merely
 *  lies over a deck.
 *
 *  {@code -Dctf.noTrainSchematic=true} disables the single-player save path;
 *  {@code -Dctf.noDeckSelectionRefusal=true} disables the deck part. */
@Mixin(value = SchematicAndQuillHandler.class, remap = false)
public abstract class SchematicAndQuillRefusalMixin {
    /**
     * Read once at class load, as is the deck switch below.
     */
    @Unique
    private static final boolean CTF_NO_TRAIN_SCHEMATIC = Boolean.getBoolean("ctf.noTrainSchematic");

    /** Switches the deck part of the gate only. */
    @Unique
    private static final boolean CTF_NO_DECK_REFUSAL = Boolean.getBoolean("ctf.noDeckSelectionRefusal");

    @Shadow
    public BlockPos firstPos;
    @Shadow
    public BlockPos secondPos;

    /** HEAD + cancellable: does not touch Create's method beyond that. */
    @Inject(method = "saveSchematic", at = @At("HEAD"), cancellable = true, require = 0)
    private void ctf$refuseOverABuildableTrain(String name, boolean upload, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no level or player there is nothing to check or tell, so Create's save runs
        // unchanged.
        if (level == null || mc.player == null)
            return;
        // Only an integrated single-player server can take the instant-save path.
        boolean canSave = !CTF_NO_TRAIN_SCHEMATIC && mc.hasSingleplayerServer();
        // Selection begun on a deck: refuse if one of our trains is in it,
        // otherwise let Create save it, with a notice if it lies over a deck.
        if (canSave && !CTF_NO_DECK_REFUSAL
                && SchematicGuard.begunOn(level, firstPos, secondPos) != null) {
            // A train here cancels Create's save. Otherwise the method returns without cancelling,
            // so Create saves the selection even when the deck notice is shown.
            if (!SchematicGuard.ourTrainsIn(level, firstPos, secondPos).isEmpty()) {
                ci.cancel();
                Lang.builder("create_train_functionality")
                    .translate("schematic.buildable_train.on_the_deck")
                    .style(ChatFormatting.RED)
                    .sendStatus(mc.player);
            } else if (SchematicGuard.deckUnder(level, firstPos, secondPos) != null) {
                mc.player.displayClientMessage(Lang.builder("create_train_functionality")
                    .translate("schematic.buildable_train.deck_only")
                    .style(ChatFormatting.GOLD)
                    .component(), false);
            }
            // Selections begun on a deck never reach the train or sub-level checks below.
            return;
        }
        // With the save path available, only our trains stop Create's save. Without it, any
        // sub-level does.
        List<SchematicGuard.Found> found = canSave
            ? SchematicGuard.ourTrainsIn(level, firstPos, secondPos)
            : SchematicGuard.subLevelsIn(level, firstPos, secondPos);
        if (found.isEmpty())
            return;
        ci.cancel();
        // From here on Create's own save is already cancelled, so every branch must tell the
        // player something.
        if (!canSave) {
            SchematicGuard.refuse(mc.player, found);
            return;
        }
        // A buildable train is in the selection: only the upload path saves it.
        if (!upload) {
            Lang.builder("create_train_functionality")
                .translate("schematic.buildable_train.use_upload")
                .style(ChatFormatting.GOLD)
                .sendStatus(mc.player);
            return;
        }
        // Ask the server to save the selection; if that fails, refuse as outside
        // single-player.
        try {
            // An empty name falls back to Create's translated default schematic name.
            String fileName = name.isEmpty()
                ? CreateLang.translateDirect("schematicAndQuill.fallbackName")
                    .getString()
                : name;
            fileName = FilesHelper
                .findFirstValidFilename(fileName,
                    CreatePaths.SCHEMATICS_DIR, "nbt");
            // The extension is added only when missing, e.g. "train" becomes "train.nbt".
            if (!fileName.endsWith(".nbt"))
                fileName = fileName + ".nbt";
            BoundingBox bb =
                BoundingBox.fromCorners(firstPos, secondPos);
            BlockPos origin = new BlockPos(bb.minX(), bb.minY(), bb.minZ());
            // Spans count blocks inclusively. Corners (2,0,4) and (0,0,0) give origin (0,0,0) and
            // bounds (3,1,5).
            BlockPos bounds = new BlockPos(bb.getXSpan(), bb.getYSpan(), bb.getZSpan());
            CatnipServices.NETWORK.sendToServer(new InstantSchematicPacket(fileName, origin, bounds));
            Lang.builder("create_train_functionality")
                .translate("schematic.buildable_train.saving", fileName)
                .sendStatus(mc.player);
        } catch (RuntimeException | LinkageError e) {
            // LinkageError is caught too, since a missing or changed Create class or method throws
            // one. Either failure falls back to the refusal used outside single-player.
            TrainFunctionality.LOG.warn(
                "[CTF] could not ask the server to save a buildable train's schematic", e);
            SchematicGuard.refuse(mc.player, found);
        }
    }
}
