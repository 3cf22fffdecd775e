/*
 * Test block entity that keeps a count per coin kind and totals them in the smallest unit, each
 * count weighted by its coin's value. setPrice fills an EnumMap that getPrice and getTotalPrice
 * only read. The transaction is a public field that getTransaction returns exactly as it was set.
 */
package dev.ithundxr.createnumismatics.testdouble;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Test double of a shop priced in several coins, reached by the library only by reflection. */
public class VendorBlockEntity extends BlockEntity {
    public static final Block BLOCK = new Block(BlockBehaviour.Properties.of());
    private static final BlockEntityType<BlockEntity> TYPE = new BlockEntityType<>((pos, state) -> null, Set.of(BLOCK));

    public enum Coin {
        SPUR(1), BEVEL(8), COG(64);

        public final int value;

        Coin(int value) {
            this.value = value;
        }
    }

    private final Map<Coin, Integer> prices = new EnumMap<>(Coin.class);
    public Object transaction;

    public VendorBlockEntity(BlockPos pos) {
        super(TYPE, pos, BLOCK.defaultBlockState());
    }

    /**
     * A coin that was never given a price reads as 0 rather than null.
     */
    public int getPrice(Coin coin) {
        return prices.getOrDefault(coin, 0);
    }

    public void setPrice(Coin coin, int count) {
        prices.put(coin, count);
    }

    /**
     * Example: 3 SPUR and 2 COG give 3*1 + 2*64 = 131; with no prices set the sum is 0.
     */
    public int getTotalPrice() {
        return prices.entrySet().stream().mapToInt(entry -> entry.getKey().value * entry.getValue()).sum();
    }

    public Object getTransaction() {
        return transaction;
    }
}
