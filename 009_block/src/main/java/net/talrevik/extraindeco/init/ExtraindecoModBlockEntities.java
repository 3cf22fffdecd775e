/*
 * Declares a single block entity type, backed by Create's `CopycatBlockEntity`, whose only valid
 * block is the copycat coupler block.
 */
package net.talrevik.extraindeco.init;

import com.simibubi.create.content.decoration.copycat.CopycatBlockEntity;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.talrevik.extraindeco.ExtraindecoMod;

public class ExtraindecoModBlockEntities {
	public static final DeferredRegister<BlockEntityType<?>> REGISTRY = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, ExtraindecoMod.MODID);
	/**
	 * The factory reads this same holder at creation time, so it resolves only once entities are
	 * made, which is after registration. The supplier fetches the copycat block when the type is
	 * registered, so the block holder must already be bound by then. `build(null)` passes no
	 * data-fixer type.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<?>> COPYCATSCHARFENBERGCOUPLER = REGISTRY.register("copycatscharfenbergcoupler",
			() -> BlockEntityType.Builder.of((pos, state) -> new CopycatBlockEntity(ExtraindecoModBlockEntities.COPYCATSCHARFENBERGCOUPLER.get(), pos, state),
					ExtraindecoModBlocks.COPYCATSCHARFENBERGCOUPLER.get()).build(null));
}
