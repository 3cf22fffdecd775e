/*
 * Tool item that keeps a track style and its colors in its custom data and writes them onto
 * coaster anchor block entities. On the client, a right-click in air first gives the stack to a
 * curve raycast handler, and the style screen opens only if that handler returns false.
 * Right-clicking an anchor block only shows a notice. applyToAnchor writes or clears one
 * connection's style in the anchor's persistent data, under keys built from both positions.
 * applyChain walks connected anchors breadth-first and calls applyToAnchor for each peer
 * connection, and the tooltip reads the same short or Coaster-prefixed keys.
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

import top.weldetix.coasterssimulatedextratypes.client.ClientHandler;

public class CoasterStyleToolItem extends Item {

    public CoasterStyleToolItem(Properties properties) {
        super(properties);
    }

    /**
     * Both client calls run only on the client; the server side returns sidedSuccess with false,
     * which gives CONSUME rather than SUCCESS.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        
        if (level.isClientSide) {
            // A true result means the raycast handler took the click, so the style screen is not
            // opened.
            if (ClientHandler.handleCurveRaycastInteraction(stack)) {
                return InteractionResultHolder.sidedSuccess(stack, true);
            }
            ClientHandler.openStyleScreen(stack);
        }
        
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    /**
     * Clicking a block applies nothing here: for an anchor it posts an action-bar notice (overlay
     * flag true) and returns SUCCESS so the click is taken; every other block passes so normal
     * block use continues.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        
        BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof CoasterAnchorpointBlockEntity)) return InteractionResult.PASS;

        // UseOnContext can carry no player, in which case the notice is skipped.
        if (player != null) {
            player.displayClientMessage(Component.literal("§eNotice: §fYou can now Right-click directly on the track curve"), true);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Writes the tool's style for the connection between localPos and remotePos into this anchor's
     * persistent data, or clears that connection when the tool has no style or the style "none".
     * Only this anchor's data changes, so applyChain calls it from each end separately. It ends by
     * marking the block entity changed, refreshing its model data and sending a block update so
     * clients redraw.
     */
    public void applyToAnchor(Level level, BlockPos localPos, CoasterAnchorpointBlockEntity anchor, CompoundTag itemTag, BlockPos remotePos) {
        CompoundTag tileData = anchor.getPersistentData();
        // getCompound returns a fresh empty tag when CoasterConnections is absent, so edits here
        // reach tileData only through the put near the end.
        CompoundTag connectionsMap = tileData.getCompound("CoasterConnections");

        // Entries go under both orderings of the packed positions: local asLong 10 and remote 20
        // give "10_20" and "20_10". The single key "20" is only ever cleared here, never written.
        String keyA = localPos.asLong() + "_" + remotePos.asLong();
        String keyB = remotePos.asLong() + "_" + localPos.asLong();
        String keySingle = String.valueOf(remotePos.asLong());

        // Each value prefers the short key, then the Coaster-prefixed one, then "" or 0. Tie color
        // defaults to the beam color and the second rail color to the rail color, so a tool
        // holding only BeamColor 0x336699 also writes TieColor 0x336699.
        String style = itemTag.contains("Style") ? itemTag.getString("Style") : (itemTag.contains("CoasterStyle") ? itemTag.getString("CoasterStyle") : "");
        int beamColor = itemTag.contains("BeamColor") ? itemTag.getInt("BeamColor") : (itemTag.contains("CoasterBeamColor") ? itemTag.getInt("CoasterBeamColor") : 0);
        int railColor = itemTag.contains("RailColor") ? itemTag.getInt("RailColor") : (itemTag.contains("CoasterRailColor") ? itemTag.getInt("CoasterRailColor") : 0);
        int tieColor = itemTag.contains("TieColor") ? itemTag.getInt("TieColor") : beamColor;
        int rail2Color = itemTag.contains("Rail2Color") ? itemTag.getInt("Rail2Color") : railColor;
        boolean useTieSkip = itemTag.contains("UseTieSkip") ? itemTag.getBoolean("UseTieSkip") : false;
        boolean useReverseTieDir = itemTag.contains("UseReverseTieDir") ? itemTag.getBoolean("UseReverseTieDir") : false;

        boolean useReset = false;
        if (!style.isEmpty() && !"none".equalsIgnoreCase(style)) {
            
            // The tag carries both key spellings so readers of either name find the same style.
            CompoundTag styleTag = new CompoundTag();
            styleTag.putString("Style", style);
            styleTag.putString("CoasterStyle", style);
            if (!style.isEmpty()) {
                styleTag.putInt("BeamColor", beamColor);
                styleTag.putInt("CoasterBeamColor", beamColor);
                styleTag.putInt("RailColor", railColor);
                styleTag.putInt("CoasterRailColor", railColor);
                styleTag.putInt("TieColor", tieColor);
                styleTag.putInt("Rail2Color", rail2Color);
                styleTag.putBoolean("UseTieSkip", useTieSkip);
                styleTag.putBoolean("UseReverseTieDir", useReverseTieDir);
            }
            
            // The same tag instance is stored under both orderings.
            connectionsMap.put(keyA, styleTag);
            connectionsMap.put(keyB, styleTag);
            
            java.util.HashSet<String> markedForRemoval = new java.util.HashSet<>();
            for (String key : connectionsMap.getAllKeys()) {
                CompoundTag c = connectionsMap.getCompound(key);
                if (c == null) continue;
                if (c.contains("Style")) {
                    String s = c.getString("Style");
                    if (!s.equals(style)) markedForRemoval.add(s);
                } else if (c.contains("CoasterStyle")) {
                    String s = c.getString("CoasterStyle");
                    if (!s.equals(style)) markedForRemoval.add(s);
                }
            }
            for (String key : markedForRemoval) {
                connectionsMap.remove(key);
            }
        } else {
            // Clearing removes both orderings and the single-position key.
            connectionsMap.remove(keyA);
            connectionsMap.remove(keyB);
            connectionsMap.remove(keySingle);
            
            // When no connection entries remain, the whole CoasterConnections tag is dropped
            // instead of keeping an empty one.
            if (connectionsMap.getAllKeys().size() == 0) {
                useReset = true;
            }

            // Style keys stored directly at the top level of tileData are removed too, so none
            // remain outside the per-connection entries.
            tileData.remove("Style");
            tileData.remove("CoasterStyle");
            tileData.remove("BeamColor");
            tileData.remove("CoasterBeamColor");
            tileData.remove("RailColor");
            tileData.remove("CoasterRailColor");
            tileData.remove("TieColor");
            tileData.remove("Rail2Color");
            tileData.remove("UseTieSkip");
            tileData.remove("UseReverseTieDir");
        }
        
        if (!useReset) {
            tileData.put("CoasterConnections", connectionsMap);
        } else {
            tileData.remove("CoasterConnections");
        }
        
        anchor.setChanged(); 
        anchor.requestModelDataUpdate();
        // Flag 3 both notifies neighbours and sends the change to clients; the old and new state
        // are the same because only block-entity data changed.
        level.sendBlockUpdated(localPos, anchor.getBlockState(), anchor.getBlockState(), 3);
    }

    /**
     * Breadth-first walk from startPos over anchors linked through getAnchorPeerCurvesView,
     * returning how many anchors were reached. Each connection is written on the current anchor,
     * so a link between A and B gets its entry in A's data when A is visited and in B's when B is.
     * Positions without an anchor are neither counted nor expanded, so a non-anchor start returns
     * 0.
     */
    public int applyChain(Level level, BlockPos startPos, CompoundTag itemTag) {
        java.util.Set<BlockPos> visited = new java.util.HashSet<>();
        java.util.Queue<BlockPos> queue = new java.util.LinkedList<>();
        
        queue.add(startPos);
        // Positions are marked visited when queued, not when polled, so a position reachable
        // through two peers is queued only once.
        visited.add(startPos);
        
        int totalApplied = 0;
        
        while (!queue.isEmpty()) {
            BlockPos currentPos = queue.poll();
            BlockEntity be = level.getBlockEntity(currentPos);
            
            if (be instanceof CoasterAnchorpointBlockEntity anchor) {
                // Counted before the peer lookup, so an anchor whose lookup throws still adds one.
                totalApplied++;
                
                try {
                    var connections = anchor.getAnchorPeerCurvesView();
                    if (connections != null) {
                        for (BlockPos peerPos : connections.keySet()) {
                            if (peerPos != null) {
                                // Called for every peer, already visited or not, because each
                                // connection must be written on this end as well.
                                applyToAnchor(level, currentPos, anchor, itemTag, peerPos);
                                
                                if (!visited.contains(peerPos)) {
                                    visited.add(peerPos);
                                    queue.add(peerPos);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure while reading or applying one anchor's peers is printed and the
                    // walk goes on with the queue; connections written before the failure stay
                    // written.
                    e.printStackTrace();
                }
            }
        }
        return totalApplied;
    }

    /**
     * Shift shows the control list, otherwise a hint; the stored style lines follow either way.
     * Color lines appear only when a style is set, and the tie and right-rail lines only when they
     * differ from the beam and rail colors they default to.
     */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        if (ClientHandler.hasShiftDown()) {
            tooltip.add(Component.literal("§7How to use:"));
            tooltip.add(Component.literal(" §eRight-Click in air §7- Open style editor GUI"));
            tooltip.add(Component.literal(" §eRight-Click track §7- Apply style to track segment"));
            tooltip.add(Component.literal(" §eShift + Right-Click track §7- Apply to ALL connected track segments"));
            tooltip.add(Component.literal(" §eAlt + Right-Click track §7- Pick style from track segment"));
        } else {
            tooltip.add(Component.literal("§7Hold §e[Shift]§7 for controls info..."));
        }
        
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        String style = tag.contains("Style") ? tag.getString("Style") : tag.getString("CoasterStyle");
        if (!style.isEmpty()) {
            tooltip.add(Component.literal("§8Style: §f" + style));
        }
        
        int beamColor = tag.contains("BeamColor") ? tag.getInt("BeamColor") : tag.getInt("CoasterBeamColor");
        if (!style.isEmpty()) {
            // Masking keeps the low 24 bits, so an ARGB value 0xFF112233 prints as #112233 and a
            // missing color reads 0 and prints #000000.
            String hex = String.format("#%06X", (0xFFFFFF & beamColor));
            tooltip.add(Component.literal("§8Base Color: §f" + hex));
        }

        int railColor = tag.contains("RailColor") ? tag.getInt("RailColor") : tag.getInt("CoasterRailColor");
        if (!style.isEmpty()) {
            String hex = String.format("#%06X", (0xFFFFFF & railColor));
            tooltip.add(Component.literal("§8Rail Color: §f" + hex));
        }

        int tieColor = tag.contains("TieColor") ? tag.getInt("TieColor") : beamColor;
        if (!style.isEmpty() && tieColor != beamColor) {
            String hex = String.format("#%06X", (0xFFFFFF & tieColor));
            tooltip.add(Component.literal("§8Tie Color: §f" + hex));
        }

        int rail2Color = tag.contains("Rail2Color") ? tag.getInt("Rail2Color") : railColor;
        if (!style.isEmpty() && rail2Color != railColor) {
            String hex = String.format("#%06X", (0xFFFFFF & rail2Color));
            tooltip.add(Component.literal("§8Right Rail Color: §f" + hex));
        }
    }
}
