package calvobex.client;

/** A block position as sleeper debug lines print it; outside the mixin package, where Mixin loads nothing but mixins. */
public final class BlockPosText {
    public static String of(net.minecraft.core.BlockPos pos) {
        return pos.toShortString();
    }
}
