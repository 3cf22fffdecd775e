/*
 * Builds the mod's NeoForge config spec once, when the class is first loaded. The static block
 * makes a single builder, defines two enum settings and four boolean settings with their file
 * comments and defaults, and only then builds SPEC from it. Each public handle is a final static
 * assigned exactly once in that block, so the handles and SPEC always describe the same keys. The
 * class holds only static state and cannot be instantiated.
 */
package calvobex;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The mod's config: what becomes a buildable carriage, when the world is saved
 * after a train changes, and the switches below.
 */
public final class TrainConfig {
    /**
     * The file stores a constant by its name, so each constant's name is part of the saved format
     * and must not change.
     */
    public enum Handling {
        /** Every carriage, fob or no fob. */
        ALWAYS,
        /** A carriage becomes buildable when a Functional Fob is placed on it. */
        WITH_STICKER,
        /** No carriage does. */
        NEVER
    }

    /** What to do on disk after a train is assembled or disassembled. */
    public enum SaveMode {
        /** Nothing. Leave it to Minecraft's periodic autosave. */
        OFF,
        /**
         * Tell the server to save, like Minecraft's own periodic autosave does.
         * The default.
         */
        QUICK,
        /** An old name for {@link #QUICK}. */
        FLUSH
    }

    /**
     * Assigned last in the static block: build() takes the values defined so far, so a define call
     * placed after it would not be part of SPEC.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Typed handles into SPEC; read their values with get() once the config has been loaded, since
     * reading one earlier fails.
     */
    public static final ModConfigSpec.EnumValue<Handling> HANDLING;
    public static final ModConfigSpec.EnumValue<SaveMode> SAVE;
    public static final ModConfigSpec.BooleanValue RENDER_TAKEOVER;
    public static final ModConfigSpec.BooleanValue DOOR_PROBE;
    public static final ModConfigSpec.BooleanValue SCHEMATIC_GUARD;
    public static final ModConfigSpec.BooleanValue FIRE_GUARD;

    static {
        // Each define call on this builder declares one key and attaches the comment lines passed
        // just before it.
        final ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // Key "trainHandling" accepts only the names of Handling's three constants; it defaults to
        // WITH_STICKER, so a carriage is buildable only with a fob unless the file says otherwise.
        HANDLING = b.comment("Which assembled trains become interactive sub-levels you can build on.",
                        "The Functional Fob is an ordinary block on the train, so it comes back when the train is disassembled",
                        "and the train becomes interactive again the next time it is assembled: it never has to be re-applied.",
                        "The value below is still spelled WITH_STICKER, which is what the fob used to be called. Renaming it",
                        "would silently change the setting of anyone who had already written it into this file, so it stays.")
                .defineEnum("trainHandling", Handling.WITH_STICKER);
        // FLUSH stays a separate constant so a file that already names it still parses; with QUICK
        // as the default, saving happens unless the file says OFF.
        SAVE = b.comment(
                        "Save the world a moment after a train this mod handles is assembled or disassembled (default QUICK).",
                        "Assembling takes the train's blocks out of the world; Minecraft writes chunks, entities, Create's train data and Sable's sub-levels at",
                        "different times, so a game that is killed or crashes at the wrong moment can keep the world without the blocks but without the train too.",
                        "Saving everything together right after the change closes that window. OFF: leave saving to Minecraft. QUICK: save the way Minecraft's",
                        "own autosave does. FLUSH: an old name for QUICK (it used to wait for the disk, which froze the game in some large mod packs).")
                .defineEnum("saveWhenTrainsChange", SaveMode.QUICK);
        // The string given to define is the key written to the file, and the default applies
        // whenever that key is missing.
        RENDER_TAKEOVER = b.comment("Let this mod draw a buildable carriage instead of Create (default true, and normally leave it alone).",
                        "Turn it OFF to find out whether something that looks wrong on screen is this mod's doing: the train is then",
                        "drawn TWICE, once by Create and once by Sable, which is wrong but harmless. If the fault is still there with",
                        "this mod drawing nothing, it is not this mod's. Same as the -Dctf.noRenderTakeover=true switch.")
                .define("renderTakeover", true);
        // The only boolean here that defaults to false, so this log line stays off unless the file
        // turns it on.
        DOOR_PROBE = b.comment("Write one line to the log saying whether Create was asked to draw a sliding door standing on a train",
                        "(default false). Only useful when a door on a train looks wrong. Same as the -Dctf.doorProbe=true switch.")
                .define("doorProbeLogging", false);
        // Defaults to true, so making a schematic of a selection holding one of this mod's trains
        // is refused unless the file turns the check off.
        SCHEMATIC_GUARD = b.comment("Refuse to make a schematic of a selection that holds one of this mod's buildable trains (default true).",
                        "Such a file cannot be loaded back: Sable writes its sub-level data into it and the result has no palette,",
                        "so Create throws when it reads it. Refusing to make it, and saying so, beats a file that fails on use.",
                        "Only this mod's trains - other mods' airships and ships are left alone. Turn this off if the check is ever",
                        "wrong about a selection and you would rather have the file. Same as the -Dctf.noSchematicGuard=true switch.")
                .define("schematicGuard", true);
        // Each string passed to comment becomes its own comment line in the file, in the order
        // given.
        FIRE_GUARD = b.comment("Put fire out on a buildable carriage before it can spread or eat the build (default true).",
                        "Your blocks on a train are real blocks in a real chunk, so fire ages, spreads and burns them away -",
                        "measured, a plank deck went from 21 blocks to 5, taking four of the carriage's own blocks with it. A plain",
                        "Create train cannot burn at all, so this makes a buildable one no worse rather than more convenient.",
                        "You can still LIGHT a fire on your own deck and it still sets an animal standing in it alight; it goes out",
                        "after a second or two instead of spreading. Campfires, candles, lanterns, a blaze burner and lighting TNT",
                        "are all untouched - they are not fire blocks and this never sees them.",
                        "TURN THIS OFF IF YOU WANT AN ETERNAL DECORATIVE FIRE on netherrack or magma built into a deck, or you want",
                        "a deck fire to light TNT by spreading to it. Both of those stopped working as a consequence of the fix, and",
                        "they are the reason this is a config entry rather than only a developer switch.",
                        "Turning it off does NOT restore anything that was lost: it lets fire eat the build again.",
                        "Same as the -Dctf.noFireGuard=true switch, which wins over this setting if both are used.")
                .define("fireGuard", true);
        // Everything defined above is now fixed into SPEC; no key can be added after this point.
        SPEC = b.build();
    }

    /**
     * Blocks instantiation; every member is static.
     */
    private TrainConfig() {}
}
