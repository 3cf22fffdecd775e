// Stand-in for Minecraft: reading and writing NBT in its binary form, written from this project's calls; not the real API.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class NbtIo {
    private NbtIo() {
    }

    /** Writes a compound as the root of a file: its type, an empty name, then its value. */
    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        output.writeUTF("");
        tag.write(output);
    }

    /** Reads a compound written by {@link #write}. */
    public static CompoundTag read(DataInput input) throws IOException {
        byte type = input.readByte();
        if (type != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a named compound tag");
        }
        input.readUTF();
        return (CompoundTag) readPayload(type, input);
    }

    /** Reads a compound written by {@link #write}, charging the accounter with its size (over the quota it fails). */
    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        CompoundTag tag = read(input);
        java.io.ByteArrayOutputStream size = new java.io.ByteArrayOutputStream();
        write(tag, new java.io.DataOutputStream(size));
        accounter.accountBytes(size.size());
        return tag;
    }

    /** Writes any tag the way the network does: its type, then its value (no name). */
    public static void writeAnyTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) {
            tag.write(output);
        }
    }

    /** Reads a tag written by {@link #writeAnyTag}; null for an end tag (nothing written). */
    public static Tag readAnyTag(DataInput input) throws IOException {
        byte type = input.readByte();
        return type == Tag.TAG_END ? null : readPayload(type, input);
    }

    static Tag readPayload(byte type, DataInput in) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE:
                return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT:
                return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT:
                return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG:
                return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT:
                return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE:
                return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_STRING:
                return StringTag.valueOf(in.readUTF());
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                int size = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) {
                    list.add(readPayload(elementType, in));
                }
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                byte entryType;
                while ((entryType = in.readByte()) != Tag.TAG_END) {
                    String key = in.readUTF();
                    compound.put(key, readPayload(entryType, in));
                }
                return compound;
            }
            case Tag.TAG_INT_ARRAY: {
                int[] data = new int[in.readInt()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = in.readInt();
                }
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] data = new long[in.readInt()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = in.readLong();
                }
                return new LongArrayTag(data);
            }
            default:
                throw new IOException("Unknown tag type " + type);
        }
    }

    public static void writeCompressed(CompoundTag tag, java.io.OutputStream out) throws IOException {
        java.util.zip.GZIPOutputStream zip = new java.util.zip.GZIPOutputStream(out);
        java.io.DataOutputStream data = new java.io.DataOutputStream(zip);
        write(tag, data);
        data.flush();
        zip.finish();
    }

    public static CompoundTag readCompressed(java.io.InputStream in) throws IOException {
        return read(new java.io.DataInputStream(new java.util.zip.GZIPInputStream(in)));
    }

    /** Reads a gzip-compressed compound; the accounter is charged with the decompressed size. */
    public static CompoundTag readCompressed(java.io.InputStream in, NbtAccounter accounter) throws IOException {
        byte[] raw = new java.util.zip.GZIPInputStream(in).readAllBytes();
        accounter.accountBytes(raw.length);
        return read(new java.io.DataInputStream(new java.io.ByteArrayInputStream(raw)));
    }
}
