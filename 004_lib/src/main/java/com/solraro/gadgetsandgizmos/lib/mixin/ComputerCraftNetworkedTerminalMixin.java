/*
 * Carries each terminal's TerminalColors alongside ComputerCraft's own terminal data, both in
 * network snapshots and in NBT. When NetworkedTerminal builds a TerminalState, the encoded colors
 * are attached to it, and reading a state decodes them back into the terminal. writeToNBT and
 * readFromNBT do the same using a namespaced byte array. Reads also take text contents from the
 * state's nativeContents instead of its contents field.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.compat.computercraft.ComputerCraftTerminalAccess;
import com.solraro.gadgetsandgizmos.lib.compat.computercraft.ComputerCraftTerminalState;

import dan200.computercraft.shared.computer.terminal.NetworkedTerminal;
import dan200.computercraft.shared.computer.terminal.TerminalState;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = NetworkedTerminal.class, remap = false)
public abstract class ComputerCraftNetworkedTerminalMixin {
	@Redirect(method = "read",
			at = @At(value = "FIELD", target = "Ldan200/computercraft/shared/computer/terminal/TerminalState;contents:[B"))
	private byte[] gadgetsngizmos$contents(final TerminalState state) {
		// Every access to TerminalState.contents inside read is rerouted. The cast holds because
		// TerminalState is mixed into ComputerCraftTerminalState.
		return ((ComputerCraftTerminalState)state).nativeContents();
	}

	/**
	 * Hooked at RETURN so the colors attach to the finished state that write is about to hand
	 * back.
	 */
	@Inject(method = "write", at = @At("RETURN"))
	private void gadgetsngizmos$snapshot(final CallbackInfoReturnable<TerminalState> result) {
		((ComputerCraftTerminalState)result.getReturnValue()).terminalColors(
				((ComputerCraftTerminalAccess)this).terminalColors().encode());
	}

	/**
	 * Runs after the original read has applied the state, so the decoded colors are not
	 * overwritten by it.
	 */
	@Inject(method = "read", at = @At("RETURN"))
	private void gadgetsngizmos$apply(final TerminalState state, final CallbackInfo callback) {
		((ComputerCraftTerminalAccess)this).terminalColors()
				.decode(((ComputerCraftTerminalState)state).terminalColors());
	}

	@Inject(method = "writeToNBT", at = @At("RETURN"))
	private void gadgetsngizmos$save(final CompoundTag tag,
			final CallbackInfoReturnable<CompoundTag> result) {
		// The array is added to the tag that writeToNBT returns, after the original has filled it.
		result.getReturnValue().putByteArray("gadgetsngizmos:terminal_colors",
				((ComputerCraftTerminalAccess)this).terminalColors().encode());
	}

	@Inject(method = "readFromNBT", at = @At("RETURN"))
	private void gadgetsngizmos$load(final CompoundTag tag, final CallbackInfo callback) {
		((ComputerCraftTerminalAccess)this).terminalColors()
				.decode(tag.getByteArray("gadgetsngizmos:terminal_colors"));
	}
}
