// Stand-in for NeoForge client: a saved copy of GL state (plain: holds nothing), written from this project's calls; not the real API.
package net.neoforged.neoforge.client;

public class GlStateBackup {
    public GlStateBackup() {
    }
}
