// Stand-in for Minecraft: a pack the repository can enable, written from this project's calls; not the real API.
package net.minecraft.server.packs.repository;

import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackMetadataSection;

public class Pack {
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final Metadata metadata;
    private final PackSelectionConfig selectionConfig;

    public Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata, PackSelectionConfig selectionConfig) {
        this.location = location;
        this.resources = resources;
        this.metadata = metadata;
        this.selectionConfig = selectionConfig;
    }

    /** Reads the pack's metadata from its primary resources; null when the pack has none (or it fails to read). */
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type,
            PackSelectionConfig selectionConfig) {
        try (PackResources primary = resources.openPrimary(location)) {
            PackMetadataSection section = primary.getMetadataSection(PackMetadataSection.TYPE);
            if (section == null) {
                return null;
            }
            // Only description and pack format are kept; Minecraft also works out compatibility,
            // requested features and overlays.
            return new Pack(location, resources, new Metadata(section.description(), section.packFormat()), selectionConfig);
        } catch (java.io.IOException | RuntimeException err) {
            // A missing or unreadable pack.mcmeta gives null silently here; Minecraft logs a
            // warning.
            return null;
        }
    }

    public PackLocationInfo location() {
        return location;
    }

    public String getId() {
        return location.id();
    }

    public PackResources open() {
        return resources.openFull(location, metadata);
    }

    public PackSelectionConfig selectionConfig() {
        return selectionConfig;
    }

    public record Metadata(net.minecraft.network.chat.Component description, int packFormat) {
    }

    public enum Position { TOP, BOTTOM }

    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);

        PackResources openFull(PackLocationInfo location, Metadata metadata);
    }
}
