// Stand-in for Minecraft client: a box element of a block model, as read from its JSON, written from this project's calls; not the real API.
package net.minecraft.client.renderer.block.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.client.model.ExtraFaceData;
import org.joml.Vector3f;

/**
 * Holds one model box and parses it from JSON, where the real parser does more checks.
 */
public class BlockElement {
    public final Vector3f from;
    public final Vector3f to;
    public final Map<Direction, BlockElementFace> faces;
    public final BlockElementRotation rotation;
    public final boolean shade;
    private final ExtraFaceData faceData;

    public BlockElement(Vector3f from, Vector3f to, Map<Direction, BlockElementFace> faces, BlockElementRotation rotation,
            boolean shade, ExtraFaceData faceData) {
        this.from = from;
        this.to = to;
        this.faces = faces;
        this.rotation = rotation;
        this.shade = shade;
        this.faceData = faceData;
    }

    public ExtraFaceData getFaceData() {
        return faceData;
    }

    /** Reads an element object: from, to, faces, an optional rotation (only the standard angles) and shade. */
    static BlockElement read(JsonObject json) {
        Map<Direction, BlockElementFace> faces = new EnumMap<>(Direction.class);
        // A missing or empty "faces" object is accepted here, while Minecraft requires one to six
        // faces; face "uv" and "rotation" are not read.
        if (json.has("faces")) {
            for (Map.Entry<String, com.google.gson.JsonElement> entry : json.getAsJsonObject("faces").entrySet()) {
                Direction side = Direction.byName(entry.getKey());
                if (side == null) {
                    throw new JsonParseException("Unknown face: " + entry.getKey());
                }
                JsonObject face = entry.getValue().getAsJsonObject();
                faces.put(side, new BlockElementFace(face.has("cullface") ? Direction.byName(face.get("cullface").getAsString()) : null,
                    face.has("tintindex") ? face.get("tintindex").getAsInt() : -1, face.get("texture").getAsString()));
            }
        }
        BlockElementRotation rotation = null;
        if (json.has("rotation")) {
            JsonObject rot = json.getAsJsonObject("rotation");
            float angle = rot.get("angle").getAsFloat();
            if (angle != 0.0F && Math.abs(angle) != 22.5F && Math.abs(angle) != 45.0F) {
                throw new JsonParseException("Invalid rotation " + angle + " found, only -45/-22.5/0/22.5/45 allowed");
            }
            Direction.Axis axis = Direction.Axis.byName(rot.get("axis").getAsString());
            Vector3f origin = vector(rot.getAsJsonArray("origin")).mul(0.0625F);
            rotation = new BlockElementRotation(origin, axis, angle, rot.has("rescale") && rot.get("rescale").getAsBoolean());
        }
        boolean shade = !json.has("shade") || json.get("shade").getAsBoolean();
        // Face data is always the default here, and "from"/"to" get no bounds check, unlike the
        // real parser.
        return new BlockElement(vector(json.getAsJsonArray("from")), vector(json.getAsJsonArray("to")), faces, rotation, shade,
            ExtraFaceData.DEFAULT);
    }

    private static Vector3f vector(JsonArray array) {
        if (array == null || array.size() != 3) {
            throw new JsonParseException("Expected 3 numbers, found: " + array);
        }
        return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }
}
