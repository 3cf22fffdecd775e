package calvobex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Finds coordinates in a block's serialized NBT and classifies where they point, because a position stored as
 * numbers carries no marking that says what it is.
 */
public final class PositionScanner {

    /** How far, in Manhattan distance or per axis, a position may be and still count as near. */
    public static final int NEAR = 256;

    public enum Kind {
        /** Within {@link #NEAR} of the block: an absolute position. */
        ABSOLUTE,
        /** Every axis within {@link #NEAR} of zero: an offset. */
        RELATIVE,
        /** Neither. */
        FAR
    }

    /** One coordinate found, with the path that names it. */
    public record Finding(String path, BlockPos value, Kind kind) {
        @Override public String toString() {
            return path + " = " + value.toShortString() + " (" + kind.name().toLowerCase() + ")";
        }
    }

    private PositionScanner() {}

    /** Classifies a position found in the data of the block at {@code of}. */
    public static Kind classify(BlockPos value, BlockPos of) {
        // Example with the block at (1000,64,1000): (1010,60,995) is 19 away, so ABSOLUTE;
        // (3,-2,5) is RELATIVE; (5000,64,0) is FAR. Near the origin both tests can pass, and
        // ABSOLUTE wins.
        return value.distManhattan(of) <= NEAR ? Kind.ABSOLUTE
                : Math.abs(value.getX()) <= NEAR && Math.abs(value.getY()) <= NEAR && Math.abs(value.getZ()) <= NEAR
                ? Kind.RELATIVE : Kind.FAR;
    }

    /** Every coordinate in the data of the block at {@code of}, skipping the block's own top-level x, y and z. */
    public static List<Finding> scan(CompoundTag data, BlockPos of) {
        List<Finding> found = new ArrayList<>();
        walk(data, "", of, found, true);
        return found;
    }

    /** A position stored as a three-int array or as a compound of exactly x, y, z (or X, Y, Z) ints, else null. */
    private static BlockPos asPosition(net.minecraft.nbt.Tag tag) {
        // Int arrays of any other length are not positions.
        if (tag instanceof net.minecraft.nbt.IntArrayTag ia && ia.size() == 3) {
            return new BlockPos(ia.getAsIntArray()[0], ia.getAsIntArray()[1], ia.getAsIntArray()[2]);
        }
        if (tag instanceof CompoundTag ct) {
            for (String[] keys : new String[][]{{"x", "y", "z"}, {"X", "Y", "Z"}}) {
                // Type 3 is the NBT int type. The size check rejects compounds that carry other
                // keys beside the three axes.
                if (ct.size() == 3 && ct.contains(keys[0], 3) && ct.contains(keys[1], 3) && ct.contains(keys[2], 3)) {
                    return new BlockPos(ct.getInt(keys[0]), ct.getInt(keys[1]), ct.getInt(keys[2]));
                }
            }
        }
        return null;
    }

    /** A long read as a packed position, accepted only when it lies within {@link #NEAR} of {@code of}, else null. */
    private static BlockPos asPackedPosition(net.minecraft.nbt.Tag tag, BlockPos of) {
        if (tag instanceof net.minecraft.nbt.LongTag lt) {
            // Any long unpacks to some position, so only one that lands near the reference counts.
            BlockPos p = BlockPos.of(lt.getAsLong());
            if (p.distManhattan(of) <= NEAR) return p;
        }
        return null;
    }

    private static void walk(net.minecraft.nbt.Tag tag, String path, BlockPos of, List<Finding> found, boolean root) {
        // The root is never taken as a position itself, only searched.
        BlockPos asPos = root ? null : asPosition(tag);
        if (asPos == null && !root) asPos = asPackedPosition(tag, of);
        if (asPos != null) {
            found.add(new Finding(path, asPos, classify(asPos, of)));
            // A found position is a leaf; its inside is not searched.
            return;
        }
        if (tag instanceof CompoundTag ct) {
            for (String key : ct.getAllKeys()) {
                // The root's x, y and z are the block's own position, not data.
                if (root && (key.equals("x") || key.equals("y") || key.equals("z"))) continue;
                walk(ct.get(key), path.isEmpty() ? key : path + "." + key, of, found, false);
            }
        } else if (tag instanceof net.minecraft.nbt.ListTag lt) {
            for (int i = 0; i < lt.size(); i++) walk(lt.get(i), path + "[" + i + "]", of, found, false);
        }
    }

    /** Every leaf of the data as a sorted {@code path = value} line, with positions described relative to {@code of}. */
    public static List<String> lines(CompoundTag data, BlockPos of, Set<String> deferred) {
        return lines(data, of, null, deferred);
    }

    /**
     * As {@link #lines(CompoundTag, BlockPos, Set)}, also accepting packed positions near {@code corner}. Paths ending
     * in one of the {@code deferred} names are left out.
     */
    public static List<String> lines(CompoundTag data, BlockPos of, BlockPos corner, Set<String> deferred) {
        // Sorted as strings, so "a[10]" comes before "a[2]".
        TreeMap<String, String> out = new TreeMap<>();
        collect(data, "", of, corner, out, deferred, true);
        List<String> lines = new ArrayList<>();
        out.forEach((path, value) -> lines.add(path + " = " + value));
        return lines;
    }

    /** Every leaf value by path, sorted, leaving out paths ending in one of the {@code deferred} names. */
    public static Map<String, String> raw(CompoundTag data, Set<String> deferred) {
        Map<String, String> out = new TreeMap<>();
        rawWalk(data, "", out, deferred, true);
        return out;
    }

    private static void rawWalk(net.minecraft.nbt.Tag tag, String path, Map<String, String> out, Set<String> deferred, boolean root) {
        if (tag instanceof CompoundTag ct) {
            for (String key : ct.getAllKeys()) {
                String sub = path.isEmpty() ? key : path + "." + key;
                // && binds tighter than ||, so the root check covers only x, y and z, while
                // deferred names are left out at every depth.
                if (root && (key.equals("x") || key.equals("y") || key.equals("z")) || ignored(sub, deferred)) continue;
                rawWalk(ct.get(key), sub, out, deferred, false);
            }
        } else if (tag instanceof net.minecraft.nbt.ListTag lt) {
            for (int i = 0; i < lt.size(); i++) rawWalk(lt.get(i), sub(path, i), out, deferred, false);
        } else {
            // Unlike in lines, an empty list or compound leaves no entry here.
            out.put(path, tag.toString());
        }
    }

    /** List indices are stripped before matching, so a name matches at every index. */
    private static boolean ignored(String path, Set<String> deferred) {
        // Example: "Items[3].tag.Damage" becomes ".Items.tag.Damage", which matches "Damage" or
        // "tag.Damage". The leading dot stops "amage" from matching.
        String norm = "." + path.replaceAll("\\[\\d+]", "");
        for (String entry : deferred) {
            if (norm.endsWith("." + entry)) return true;
        }
        return false;
    }

    private static String sub(String path, int i) { return path + "[" + i + "]"; }

    private static void collect(net.minecraft.nbt.Tag tag, String path, BlockPos of, BlockPos corner, TreeMap<String, String> out, Set<String> deferred, boolean root) {
        BlockPos asPos = root ? null : asPosition(tag);
        boolean packed = false;
        BlockPos ref = of;
        if (asPos == null && !root) {
            asPos = asPackedPosition(tag, of);
            // A packed position not near the block may still be near the second reference.
            if (asPos == null && corner != null) { asPos = asPackedPosition(tag, corner); ref = corner; }
            packed = asPos != null;
        }
        if (asPos != null) {
            Kind kind = classify(asPos, ref);
            String v = switch (kind) {
                // Printed as an offset from whichever reference matched. With the block at
                // (100,64,100), (102,65,99) reads "at 2,1,-1".
                case ABSOLUTE -> "at " + (asPos.getX() - ref.getX()) + "," + (asPos.getY() - ref.getY()) + "," + (asPos.getZ() - ref.getZ());
                case RELATIVE -> "relative " + asPos.getX() + "," + asPos.getY() + "," + asPos.getZ();
                case FAR -> "far " + asPos.getX() + "," + asPos.getY() + "," + asPos.getZ();
            };
            // Tells a position packed into a long apart from one stored as ints.
            out.put(path, packed ? "packed " + v : v);
            return;
        }
        if (tag instanceof CompoundTag ct) {
            for (String key : ct.getAllKeys()) {
                String sub = path.isEmpty() ? key : path + "." + key;
                if (root && (key.equals("x") || key.equals("y") || key.equals("z")) || ignored(sub, deferred)) continue;
                collect(ct.get(key), sub, of, corner, out, deferred, false);
            }
        } else if (tag instanceof net.minecraft.nbt.ListTag lt) {
            // An empty list is reported too, so it shows up in the lines.
            if (lt.isEmpty()) out.put(path, "[]");
            for (int i = 0; i < lt.size(); i++) collect(lt.get(i), sub(path, i), of, corner, out, deferred, false);
        } else {
            out.put(path, tag.toString());
        }
    }

    public static Tag write(BlockPos pos) {
        return net.minecraft.nbt.NbtUtils.writeBlockPos(pos);
    }
}
