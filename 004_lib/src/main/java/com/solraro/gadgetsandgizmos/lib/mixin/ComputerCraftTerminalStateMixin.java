/*
 * Exposes the terminal color data that TerminalState keeps after its native contents in the same
 * byte array, so callers can read it, replace it, or get the contents without it. All three
 * methods take the native length as width * height * 2 + 48; for a 51 by 19 terminal that is 1986
 * bytes, so color data starts at index 1986.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.compat.computercraft.ComputerCraftTerminalState;

import dan200.computercraft.shared.computer.terminal.TerminalState;

import java.util.Arrays;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = TerminalState.class, remap = false)
public abstract class ComputerCraftTerminalStateMixin implements ComputerCraftTerminalState {
    @Shadow
    @Final
    private int width;

    @Shadow
    @Final
    private int height;

    @Shadow
    @Final
    @Mutable
    private byte[] contents;

    @Override
    public byte[] terminalColors() {
        var start = width * height * 2 + 48;
        // Rejects arrays shorter than the native part and tails longer than 4194332 bytes. An
        // array exactly at the native length yields an empty color array.
        if (contents.length < start || contents.length - start > 4 * 1024 * 1024 + 28) {
            throw new IllegalArgumentException("Invalid terminal color data");
        }
        return Arrays.copyOfRange(contents, start, contents.length);
    }

    @Override
    public void terminalColors(byte[] data) {
        if (data.length > 4 * 1024 * 1024 + 28) throw new IllegalArgumentException("Invalid terminal color data");
        var start = width * height * 2 + 48;
        // Arrays.copyOf cuts or zero-pads contents to exactly the native length plus the new tail,
        // so any earlier color data is dropped before the copy. An empty array leaves only the
        // native part.
        contents = Arrays.copyOf(contents, start + data.length);
        System.arraycopy(data, 0, contents, start, data.length);
    }

    @Override
    public byte[] nativeContents() {
        // Returns a copy cut to the native length, without any color tail. If contents were
        // shorter, copyOf would pad the copy with zeros.
        return Arrays.copyOf(contents, width * height * 2 + 48);
    }
}
