// Stand-in for Minecraft client: keyboard input and the clipboard (the stand-in keeps its own clipboard text), written from this project's calls; not the real API.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text;
    }
}
