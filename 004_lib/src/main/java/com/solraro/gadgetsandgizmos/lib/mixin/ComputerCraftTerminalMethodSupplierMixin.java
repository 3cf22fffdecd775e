/*
 * Rewrites the method list that ComputerCraft's method supplier returns for any class assignable
 * to TermMethods, so that every Lua-callable terminal method runs through
 * ComputerCraftTerminalColors.wrap. The hook runs after getMethodsImpl returns. It rebuilds each
 * NamedMethod with the same name and generic type but with the wrapped invoker.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.solraro.gadgetsandgizmos.lib.compat.computercraft.ComputerCraftTerminalColors;

import dan200.computercraft.core.apis.TermMethods;
import dan200.computercraft.core.methods.NamedMethod;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dan200.computercraft.core.asm.MethodSupplierImpl", remap = false)
public abstract class ComputerCraftTerminalMethodSupplierMixin {
    @Inject(method = "getMethodsImpl", at = @At("RETURN"), cancellable = true)
    private void gadgetsngizmos$methods(Class<?> type, CallbackInfoReturnable<List<NamedMethod<Object>>> cir) {
        // Other types keep their original list untouched. Because the check uses isAssignableFrom,
        // subclasses of TermMethods are wrapped as well.
        if (!TermMethods.class.isAssignableFrom(type)) return;
        // The third NamedMethod argument is always false here, whatever the original entry held,
        // and Stream.toList yields an unmodifiable list.
        cir.setReturnValue(
                cir.getReturnValue().stream()
                        .map(
                                method -> new NamedMethod<>(
                                        method.name(),
                                        ComputerCraftTerminalColors.wrap(method.name(), method.method()),
                                        false,
                                        method.genericType())
                        )
                        .toList()
        );
    }
}
