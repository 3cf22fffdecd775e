// Stand-in for Minecraft client: a named key binding with its click count, written from this project's calls; not the real API.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class KeyMapping implements Comparable<KeyMapping> {
    /**
     * Keeps same-named mappings twice; Minecraft's map by name keeps only the latest.
     */
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private boolean isDown;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    private net.neoforged.neoforge.client.settings.IKeyConflictContext conflictContext =
        net.neoforged.neoforge.client.settings.KeyConflictContext.UNIVERSAL;

    public KeyMapping(String name, net.neoforged.neoforge.client.settings.IKeyConflictContext context, InputConstants.Type type,
            int keyCode, String category) {
        this(name, type, keyCode, category);
        this.conflictContext = context;
    }

    /** Whether the binding's context is active now (the stand-in's bindings take no modifier keys). */
    public boolean isConflictContextAndModifierActive() {
        return conflictContext.isActive();
    }

    /** Lets go of every key (as when a screen opens). */
    public static void releaseAll() {
        synchronized (ALL) {
            ALL.forEach(mapping -> mapping.isDown = false);
        }
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        isDown = down;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    /**
     * With an unknown key code this stub returns false and ignores scanCode, where Minecraft then
     * matches a scancode binding.
     */
    public boolean matches(int keyCode, int scanCode) {
        return keyCode == InputConstants.UNKNOWN.getValue() ? false : key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    public boolean matchesMouse(int button) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button;
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    /**
     * Orders by raw name only; Minecraft sorts by category first, then by translated name.
     */
    @Override
    public int compareTo(KeyMapping other) {
        return name.compareTo(other.name);
    }
}
