// Stand-in for Mojang Blaze3D: key codes and input kinds (GLFW codes), written from this project's calls; not the real API.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final int KEY_SPACE = 32;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_TAB = 258;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_DOWN = 264;
    public static final int KEY_UP = 265;
    public static final int KEY_NUMPADENTER = 335;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_RSHIFT = 344;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    /** Whether the key is held; the stand-in has no keyboard, so never. */
    public static boolean isKeyDown(long window, int key) {
        return false;
    }

    /**
     * Always looks up the key code and ignores the scan code, where the game falls back to a
     * scan-code key when the key code is -1.
     */
    public static Key getKey(int keyCode, int scanCode) {
        return Type.KEYSYM.getOrCreate(keyCode);
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final java.util.Map<Integer, Key> keys = new java.util.concurrent.ConcurrentHashMap<>();

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, code -> new Key(this, code));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return type.name().toLowerCase(java.util.Locale.ROOT) + "." + value;
        }

        public net.minecraft.network.chat.Component getDisplayName() {
            return net.minecraft.network.chat.Component.literal(getName());
        }
    }
}
