/*
 * Resolves a node input port's default into an encoded compound with a "Type" string and a
 * "Payload" compound holding "Value". It looks first in the data's "Defaults" compound, keyed by
 * the port name. Otherwise it derives the default from a top-level property whose name is the port
 * name capitalized. booleanValue and text both go through configuredValue and return their
 * fallback when the payload lacks a value of the expected tag type. selectPort uses the same two
 * lookups to decide whether the preferred port has a value.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Resolves configured default values for node input ports. */
public final class GraphInputDefaults {
  private GraphInputDefaults() {}

  public static boolean booleanValue(CompoundTag data, String port, boolean fallback) {
    // A missing "Payload" reads as an empty compound, so an absent default yields the fallback
    // rather than an error.
    CompoundTag payload = configuredValue(data, port).getCompound("Payload");
    return payload.contains("Value", Tag.TAG_BYTE) ? payload.getBoolean("Value") : fallback;
  }

  public static String text(CompoundTag data, String port, String fallback) {
    CompoundTag val = configuredValue(data, port);
    return val.getCompound("Payload").contains("Value", Tag.TAG_STRING) ? val.getCompound("Payload").getString("Value") : fallback;
  }

  public static CompoundTag configuredValue(CompoundTag data, String port) {
    // An empty port name would make charAt(0) below throw, so it returns an empty compound
    // instead.
    if (port == null || port.isEmpty()) return new CompoundTag();
    CompoundTag defaults = data.getCompound("Defaults");
    // Returns a copy so callers can edit the result without changing the stored defaults.
    if (defaults.contains(port, Tag.TAG_COMPOUND)) return defaults.getCompound(port).copy();

    // Falls back to a top-level property named like the port with a capitalized first letter.
    String property = Character.toUpperCase(port.charAt(0)) + port.substring(1);
    CompoundTag encoded = new CompoundTag();
    CompoundTag payload = new CompoundTag();
    // Int, float and double properties all become "number" holding a double, so an int 3 yields
    // Value 3.0. Byte tags are tested afterwards and become "boolean".
    if (data.contains(property, Tag.TAG_INT) || data.contains(property, Tag.TAG_FLOAT) || data.contains(property, Tag.TAG_DOUBLE)) {
      encoded.putString("Type", "number");
      payload.putDouble("Value", data.getDouble(property));
    } else if (data.contains(property, Tag.TAG_BYTE)) {
      encoded.putString("Type", "boolean");
      payload.putBoolean("Value", data.getBoolean(property));
    } else if (data.contains(property, Tag.TAG_STRING)) {
      encoded.putString("Type", "string");
      payload.putString("Value", data.getString(property));
    } else return encoded;
    encoded.put("Payload", payload);
    return encoded;
  }

  /** Keeps the preferred port when it is connected or has a configured value; otherwise returns the fallback. */
  public static String selectPort(CompoundTag data, String preferred, String fallback, boolean connected) {
    // A connected port or an explicit entry in "Defaults" keeps the preferred port without
    // checking properties.
    if (connected || data.getCompound("Defaults").contains(preferred, Tag.TAG_COMPOUND)) return preferred;
    // An empty preferred name falls back here, because charAt(0) on the next line would throw.
    if (preferred.isEmpty()) return fallback;
    String property = Character.toUpperCase(preferred.charAt(0)) + preferred.substring(1);
    return data.contains(property, Tag.TAG_INT) || data.contains(property, Tag.TAG_FLOAT) || data.contains(property, Tag.TAG_DOUBLE)
        || data.contains(property, Tag.TAG_BYTE) || data.contains(property, Tag.TAG_STRING) ? preferred : fallback;
  }
}
