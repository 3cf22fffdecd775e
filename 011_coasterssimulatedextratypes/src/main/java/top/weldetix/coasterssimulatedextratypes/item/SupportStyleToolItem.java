/*
 * Tool item that keeps an anchor style and two colors in its custom data and applies them to
 * coaster anchor block entities. Right-clicking in air opens the support style screen on the
 * client. Right-clicking an anchor sends its position and the Shift and Alt key states to the
 * server in a C2SApplySupportStylePacket, and useOn itself writes no style. applyToAnchor rewrites
 * the anchor's AnchorStyleConfig compound and sends the anchor's persistent data to players
 * tracking its chunk. applyChain applies it once to every anchor reachable through peer curves.
 */
package top.weldetix.coasterssimulatedextratypes.item;

import dev.silvergold.simulatedcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import top.weldetix.coasterssimulatedextratypes.client.ClientHandler;
import top.weldetix.coasterssimulatedextratypes.network.C2SApplySupportStylePacket;

public class SupportStyleToolItem extends Item {

    public SupportStyleToolItem(Properties properties) {
        super(properties);
    }

    /**
     * The screen opens only on the client; the server just returns CONSUME from sidedSuccess.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide) {
            ClientHandler.openSupportStyleScreen(stack);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    /**
     * Non-anchor blocks pass. For an anchor, the client reads the modifier keys locally, because
     * keyboard state exists only on the client, and sends them with the position. The client then
     * gets SUCCESS and the server CONSUME.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        
        BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof CoasterAnchorpointBlockEntity)) return InteractionResult.PASS;

        if (level.isClientSide() && player != null) {
            boolean isShift = ClientHandler.hasShiftDown();
            boolean isAlt = ClientHandler.hasAltDown();
            
            PacketDistributor.sendToServer(new C2SApplySupportStylePacket(pos, isShift, isAlt));
        }
        
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /**
     * Sets, hides or clears this anchor's style inside the AnchorStyleConfig compound of its
     * persistent data, chosen by the tool's AnchorStyle. Empty or "none" removes the compound,
     * "invisible" marks it hidden, and any other value is stored as both the girder and the anchor
     * style.
     */
    public void applyToAnchor(Level level, BlockPos pos, CoasterAnchorpointBlockEntity anchor, CompoundTag itemTag) {
        CompoundTag persistent = anchor.getPersistentData();
        
        String style = itemTag.contains("AnchorStyle") ? itemTag.getString("AnchorStyle") : "";
        
        // A missing config is created and then fetched back from persistent, so later edits go
        // into the stored compound rather than a detached one.
        CompoundTag styleConfig = persistent.contains("AnchorStyleConfig") ? persistent.getCompound("AnchorStyleConfig") : null;
        if (styleConfig == null) {
            persistent.put("AnchorStyleConfig", new CompoundTag());
            styleConfig = persistent.getCompound("AnchorStyleConfig");
        }
        
        // The clearing branch ends by dropping the whole config, so no anchor style remains in
        // persistent.
        if (style.isEmpty() || "none".equalsIgnoreCase(style)) {
            if (styleConfig != null) {
                styleConfig.remove("GirderStyle");
                styleConfig.remove("AnchorStyle");
                styleConfig.remove("AnchorColor");
                styleConfig.remove("GirderColor");
                
                styleConfig.putBoolean("Hidden", false);
                styleConfig.putBoolean("Invisible", false);
                styleConfig.remove("Hidden");
                styleConfig.remove("Invisible");
            }
            persistent.remove("AnchorStyleConfig");
        } else if ("invisible".equalsIgnoreCase(style)) {
            if (styleConfig != null) {
                // Invisible keeps only the style name and the two hidden flags; any earlier girder
                // style or colors are dropped.
                styleConfig.putString("AnchorStyle", "invisible");
                styleConfig.putBoolean("Hidden", true);
                styleConfig.putBoolean("Invisible", true);
                
                styleConfig.remove("GirderStyle");
                styleConfig.remove("AnchorColor");
                styleConfig.remove("GirderColor");
            }
        } else {
            if (styleConfig != null) {
                styleConfig.putString("GirderStyle", style);
                styleConfig.putString("AnchorStyle", style);
                
                styleConfig.putBoolean("Hidden", false);
                styleConfig.putBoolean("Invisible", false);
                styleConfig.remove("Hidden");
                styleConfig.remove("Invisible");
                
                // A color of 0 counts as unset and is removed, so 0x00FF00 is stored while 0
                // clears the key.
                if (itemTag.contains("AnchorColor") && itemTag.getInt("AnchorColor") != 0) {
                    styleConfig.putInt("AnchorColor", itemTag.getInt("AnchorColor"));
                } else {
                    styleConfig.remove("AnchorColor");
                }
                if (itemTag.contains("GirderColor") && itemTag.getInt("GirderColor") != 0) {
                    styleConfig.putInt("GirderColor", itemTag.getInt("GirderColor"));
                } else {
                    styleConfig.remove("GirderColor");
                }
            }
        }
        
        // Top-level style keys are removed after every branch, so only AnchorStyleConfig carries
        // this anchor's style.
        persistent.remove("GirderStyle");
        persistent.remove("AnchorStyle");
        persistent.remove("AnchorColor");
        persistent.remove("GirderColor");
        persistent.remove("Hidden");
        persistent.remove("Invisible");
        persistent.remove("SupportStyle");
        persistent.remove("SupportColor");
        
        anchor.setChanged(); 
        anchor.requestModelDataUpdate();
        level.sendBlockUpdated(pos, anchor.getBlockState(), anchor.getBlockState(), 3);
        
        // Only on a server level, the full persistent tag is sent with the position to every
        // player tracking the chunk, in addition to the block update above.
        if (level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            PacketDistributor.sendToPlayersTrackingChunk(serverLevel, new net.minecraft.world.level.ChunkPos(pos), 
                new top.weldetix.coasterssimulatedextratypes.network.S2CUpdateAnchorPacket(pos, persistent));
        }
    }

    /**
     * Breadth-first walk from startPos that applies the tool once to each anchor reached through
     * getAnchorPeerCurvesView and returns how many were styled. Positions are marked visited when
     * queued, so each is handled at most once. Non-anchor positions are neither counted nor
     * expanded, so a non-anchor start returns 0.
     */
    public int applyChain(Level level, BlockPos startPos, CompoundTag itemTag) {
        java.util.Set<BlockPos> visited = new java.util.HashSet<>();
        java.util.Queue<BlockPos> queue = new java.util.LinkedList<>();
        
        queue.add(startPos);
        visited.add(startPos);
        
        int totalApplied = 0;
        
        while (!queue.isEmpty()) {
            BlockPos currentPos = queue.poll();
            BlockEntity be = level.getBlockEntity(currentPos);
            
            if (be instanceof CoasterAnchorpointBlockEntity anchor) {
                totalApplied++;
                // The style is applied before the peer lookup, so an anchor whose lookup throws is
                // still styled and counted.
                applyToAnchor(level, currentPos, anchor, itemTag);
                
                try {
                    var connections = anchor.getAnchorPeerCurvesView();
                    if (connections != null) {
                        for (BlockPos peerPos : connections.keySet()) {
                            if (peerPos != null && !visited.contains(peerPos)) {
                                visited.add(peerPos);
                                queue.add(peerPos);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Peers not yet queued when the lookup fails may go unreached; the walk
                    // continues with what is already queued.
                    e.printStackTrace();
                }
            }
        }
        return totalApplied;
    }

    /**
     * Shift shows the control list, otherwise an experimental marker and a hint; the stored type
     * follows either way. Color lines appear only for circular and square types. A missing color
     * reads 0 and prints #000000, and masking to 24 bits turns 0xFF112233 into #112233.
     */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        if (ClientHandler.hasShiftDown()) {
            tooltip.add(Component.literal("§7How to use:"));
            tooltip.add(Component.literal(" §eRight-Click in air §7- Open anchor style editor GUI"));
            tooltip.add(Component.literal(" §eRight-Click anchor §7- Apply anchor style to anchor"));
            tooltip.add(Component.literal(" §eShift + Right-Click anchor §7- Apply to ALL connected anchor anchors"));
            tooltip.add(Component.literal(" §eAlt + Right-Click anchor §7- Pick anchor style from anchor"));
        } else {
            tooltip.add(Component.literal("§cExperimental"));
            tooltip.add(Component.literal("§7Hold §e[Shift]§7 for controls info..."));
        }
        
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        String style = tag.getString("AnchorStyle");
        if (!style.isEmpty()) {
            tooltip.add(Component.literal("§8Type: §f" + style));
        }
        
        if ("circular".equalsIgnoreCase(style) || "square".equalsIgnoreCase(style)) {
            int anchorColor = tag.getInt("AnchorColor");
            if (!style.isEmpty()) {
                String hex = String.format("#%06X", (0xFFFFFF & anchorColor));
                tooltip.add(Component.literal("§8 Anchor Color: §f" + hex));
            }
            
            int girderColor = tag.getInt("GirderColor");
            if (!style.isEmpty()) {
                String hex = String.format("#%06X", (0xFFFFFF & girderColor));
                tooltip.add(Component.literal("§8Girder Color: §f" + hex));
            }
        }
    }
}
