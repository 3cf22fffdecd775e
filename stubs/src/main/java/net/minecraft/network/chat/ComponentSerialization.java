// Stand-in for Minecraft: the codec of text components, written from this project's calls; not the real API.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class ComponentSerialization {
    private ComponentSerialization() {
    }

    /**
     * Writes {"text": ...} for literal text or {"translate": key, "with": [args as text]} for a
     * translatable one (style is not kept); reads those back from NBT compounds.
     */
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component input) {
            // Siblings are not written as an "extra" list: for a MutableComponent, a literal text
            // folds their strings into "text", while a translatable one loses them. Minecraft's
            // codec keeps siblings.
            Map<T, T> map = new LinkedHashMap<>();
            if (input.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents translatable) {
                map.put(ops.createString("translate"), ops.createString(translatable.getKey()));
                java.util.List<T> args = new java.util.ArrayList<>();
                for (Object arg : translatable.getArgs()) {
                    args.add(ops.createString(arg instanceof Component component ? component.getString() : String.valueOf(arg)));
                }
                if (!args.isEmpty()) {
                    map.put(ops.createString("with"), ops.createList(args));
                }
            } else {
                map.put(ops.createString("text"), ops.createString(input.getString()));
            }
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            // Only NBT string and compound tags are read here, whatever the ops; Minecraft's codec
            // decodes through the given ops, so JSON input works there too.
            if (input instanceof StringTag string) {
                return DataResult.success(Component.literal(string.getAsString()));
            }
            if (!(input instanceof CompoundTag tag)) {
                return DataResult.error(() -> "Not a text component: " + input);
            }
            if (tag.contains("translate", Tag.TAG_STRING)) {
                ListTag with = tag.getList("with", Tag.TAG_STRING);
                Object[] args = new Object[with.size()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = with.getString(i);
                }
                return DataResult.success(Component.translatable(tag.getString("translate"), args));
            }
            if (tag.contains("text", Tag.TAG_STRING)) {
                return DataResult.success(Component.literal(tag.getString("text")));
            }
            return DataResult.error(() -> "Not a text component: " + input);
        }
    };
}
