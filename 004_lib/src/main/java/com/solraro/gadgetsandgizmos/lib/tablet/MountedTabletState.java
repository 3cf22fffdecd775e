/*
 * Keeps the per-mount state of a tablet: the selected tab name and a presentation mode that says
 * whether the tablet screen, the contents panel, both or neither are shown. Hosts expose the state
 * through Host, change it through select and setPresentation, whose boolean result tells whether
 * anything changed, and save and load it with write and read under two fixed NBT keys.
 */
package com.solraro.gadgetsandgizmos.lib.tablet;

import net.minecraft.nbt.CompoundTag;

public final class MountedTabletState {
    private String tab = "contents";
    private Presentation presentation = Presentation.CONTENTS;

    public String tab() {
        return tab;
    }

    public Presentation presentation() {
        return presentation;
    }

    /**
     * Returns false for null or an unchanged value, so callers can skip syncing when nothing
     * changed.
     */
    public boolean setPresentation(Presentation value) {
        if (value == null || value == presentation) return false;
        presentation = value;
        return true;
    }

    public enum Presentation {
        CONTENTS("contents", false, true),
        TABLET("tablet", true, false),
        NONE("none", false, false),
        BOTH("both", true, true);

        private final String id;
        private final boolean tablet;
        private final boolean panel;

        Presentation(String id, boolean tablet, boolean panel) {
            this.id = id;
            this.tablet = tablet;
            this.panel = panel;
        }

        public String id() {
            return id;
        }

        public boolean tablet() {
            return tablet;
        }

        /**
         * Reports the panel flag passed to the constructor.
         */
        public boolean contents() {
            return panel;
        }

        /**
         * When no contents are available, it toggles between TABLET and NONE (CONTENTS goes to
         * TABLET, BOTH goes to NONE); otherwise it cycles CONTENTS, TABLET, NONE, BOTH and back to
         * CONTENTS.
         */
        public Presentation next(boolean contents) {
            if (!contents) return tablet ? NONE : TABLET;
            return switch (this) {
                case CONTENTS -> TABLET;
                case TABLET -> NONE;
                case NONE -> BOTH;
                case BOTH -> CONTENTS;
            };
        }

        /**
         * The match is case-sensitive, and a missing or unknown id, including an empty string,
         * gives CONTENTS.
         */
        public static Presentation fromId(String id) {
            for (Presentation value : values())
                if (value.id.equals(id))
                    return value;
            return CONTENTS;
        }
    }

    public interface Host {
        MountedTabletState mountedTabletState();
    }

    /**
     * Accepts only a non-blank name of at most 64 characters that differs from the current tab;
     * false means the tab did not change.
     */
    public boolean select(String value) {
        if (value == null || value.isBlank() || value.length() > 64 || value.equals(tab)) return false;
        tab = value;
        return true;
    }

    public void read(CompoundTag tag) {
        // The contains check makes a missing key fall back to "contents", matching the field's
        // initial value.
        tab = tag.contains("MountedTabletTab") ? tag.getString("MountedTabletTab") : "contents";
        presentation = Presentation.fromId(tag.getString("MountedTabletPresentation"));
    }

    public void write(CompoundTag tag) {
        tag.putString("MountedTabletTab", tab);
        tag.putString("MountedTabletPresentation", presentation.id());
    }
}
