/*
 * Listens on the game event bus on both sides. It sets furnace burn times for two mod items. On a
 * right click with an item on a block, a charged cake sets a Create blaze burner's stored fuel
 * level, and mechanical fertilizer bonemeals a 3x3 area. Both changes are applied only on the
 * server, while the client cancels the event so the normal interaction does not also run.
 * Advancements are granted through a shared helper that looks them up in the mod's namespace.
 */
package mc.hrajtostudio.createbiomass.events;

import com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity;

import mc.hrajtostudio.createbiomass.CreateBiomass;
import mc.hrajtostudio.createbiomass.registry.ModItems;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent;
import net.neoforged.neoforge.event.furnace.FurnaceFuelBurnTimeEvent;

@EventBusSubscriber(modid = CreateBiomass.MODID)
public class ClientModEvents {

    @SubscribeEvent
    public static void onFurnaceFuelBurnTime(FurnaceFuelBurnTimeEvent event) {
        // Burn time is given in ticks. At the vanilla furnace's 200 ticks per smelt, 2100 smelts
        // 10.5 items and 6400 smelts 32 items. Any other item keeps its own burn time.
        if (event.getItemStack().is(ModItems.BIO_PELLET.get())) {
            event.setBurnTime(2100);
        } else if (event.getItemStack().is(ModItems.BIO_CHARGED_CAKE.get())) {
            event.setBurnTime(6400);
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(UseItemOnBlockEvent event) {
        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        BlockEntity blockEntity = level.getBlockEntity(pos);
        ItemStack itemStack = event.getItemStack();
        Player player = event.getPlayer();

        // The player is needed for the creative check and for advancements, so a use with no
        // player is ignored entirely.
        if (player == null) return;

        if (blockEntity instanceof BlazeBurnerBlockEntity burner) {
            if (itemStack.is(ModItems.BIO_CHARGED_CAKE.get())) {
                RegistryAccess registryProvider = level.registryAccess();
                // The burner's state is read by serializing it to a tag rather than through its
                // fields, and the same tag is edited and loaded back below.
                CompoundTag nbt = burner.saveWithFullMetadata(registryProvider);

                // When the stored fuelLevel already equals 2, the value written below, the event
                // is left alone, so the cake is not consumed and the normal interaction proceeds.
                if (nbt.contains("fuelLevel") && nbt.getInt("fuelLevel") == 2) {
                    return;
                }

                // The client skips the state change but still reaches the cancellation below, so
                // both sides agree the click succeeded.
                if (!level.isClientSide) {
                    nbt.putInt("fuelLevel", 2);
                    // The remaining burn time is 2000 ticks.
                    nbt.putInt("burnTimeRemaining", 2000);
                    burner.loadWithComponents(nbt, registryProvider);
                    // After the tag is loaded, the burner's block state is refreshed to match the
                    // new fuel level. Flag 3 on sendBlockUpdated both updates neighbours and sends
                    // the change to clients.
                    burner.updateBlockState();
                    level.sendBlockUpdated(pos, level.getBlockState(pos), level.getBlockState(pos), 3);

                    if (player instanceof ServerPlayer serverPlayer) {
                        grantAdvancement(serverPlayer, "burn_cake", "used_cake");
                    }

                    if (!player.isCreative()) itemStack.shrink(1);
                }

                // Cancelling with SUCCESS stops Create's own burner interaction and the item's
                // normal use from running after this handler.
                event.setCancellationResult(ItemInteractionResult.SUCCESS);
                event.setCanceled(true);
                return;
            }
        }
        // This branch is also reached when fertilizer is used on a blaze burner, since only the
        // cake returns early there.
        if (itemStack.is(ModItems.MECHANICAL_FERTILIZER.get())) {
            if (!level.isClientSide && level instanceof ServerLevel serverLevel) {
                boolean success = false;
                // The loop covers the 3x3 square at the clicked block's height, from offset
                // (-1,0,-1) to (1,0,1), which is 9 positions. Each valid bonemealable block gets
                // one bonemeal application.
                for (int x = -1; x <= 1; x++)
                    for (int z = -1; z <= 1; z++) {
                        BlockPos targetPos = pos.offset(x, 0, z);
                        BlockState targetState = level.getBlockState(targetPos);
                        if (targetState.getBlock() instanceof BonemealableBlock bonemealable) {
                            if (bonemealable.isValidBonemealTarget(level, targetPos, targetState)) {
                                bonemealable.performBonemeal(serverLevel, level.random, targetPos, targetState);
                                // Each grown block gets 10 particles at its centre, spread by 0.3
                                // on each axis with speed 0.05.
                                serverLevel.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                                        targetPos.getX() + 0.5D, targetPos.getY() + 0.5D, targetPos.getZ() + 0.5D,
                                        10, 0.3D, 0.3D, 0.3D, 0.05D);
                                success = true;
                            }
                        }
                    }
                // One sound plays and one item is used no matter how many of the 9 blocks grew.
                if (success) {
                    level.playSound(null, pos, SoundEvents.BONE_MEAL_USE, SoundSource.BLOCKS, 1.0F, 1.0F);

                    // A FakePlayer cannot hold advancements, so the nearest player within 16
                    // blocks of the clicked position receives the advancement instead.
                    if (player instanceof FakePlayer) {
                        Player realPlayer = level.getNearestPlayer(pos.getX(), pos.getY(), pos.getZ(), 16, false);
                        if (realPlayer instanceof ServerPlayer serverPlayer) {
                            grantAdvancement(serverPlayer, "deployer_fertilizer", "fertilized_by_deployer");
                        }
                    }

                    // A FakePlayer is not in creative mode, so its stack is also reduced.
                    if (!player.isCreative()) itemStack.shrink(1);
                    event.setCancellationResult(ItemInteractionResult.SUCCESS);
                    event.setCanceled(true);
                    return;
                }
            }
            // The client cannot know whether any block will grow, so it always cancels with
            // SUCCESS. On the server, when nothing grew, the event is left uncancelled.
            if (level.isClientSide) {
                event.setCancellationResult(ItemInteractionResult.SUCCESS);
                event.setCanceled(true);
                return;
            }
        }
    }

    /**
     * The advancement id is built in the mod namespace; for example, "burn_cake" becomes
     * createbiomass:burn_cake. If there is no server or no advancement with that id, the call does
     * nothing.
     */
    private static void grantAdvancement(ServerPlayer player, String advancementName, String criterionName) {
        MinecraftServer server = player.getServer();
        if (server != null) {
            AdvancementHolder advancementHolder = server.getAdvancements().get(ResourceLocation.fromNamespaceAndPath(CreateBiomass.MODID, advancementName));
            if (advancementHolder != null) {
                player.getAdvancements().award(advancementHolder, criterionName);
            }
        }
    }
}
