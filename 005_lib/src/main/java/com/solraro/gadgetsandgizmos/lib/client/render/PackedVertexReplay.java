/*
 * Reads vertices back from native memory using the element offsets of a vanilla VertexFormat. Each
 * attribute the format contains is fed to an ordinary VertexConsumer, with color bytes, short
 * pairs and normal bytes unpacked into the forms the setters take.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import org.lwjgl.system.MemoryUtil;

/** Reads native packed vertices through the caller's vanilla format as a complete fallback for partial batches. */
public final class PackedVertexReplay {
	private PackedVertexReplay() {
	}

	public static void replay(VertexConsumer target, long ptr, int count, VertexFormat format) {
		// Does nothing for a null target, a count of zero or less, or a format without position.
		if (target == null || count <= 0 || !format.contains(VertexFormatElement.POSITION))
			return;
		int stride = format.getVertexSize();
		int position = format.getOffset(VertexFormatElement.POSITION);
		// Elements missing from the format get -1, so their setters are skipped for every vertex.
		int color = offset(format, VertexFormatElement.COLOR);
		int uv = offset(format, VertexFormatElement.UV0);
		int overlay = offset(format, VertexFormatElement.UV1);
		int light = offset(format, VertexFormatElement.UV2);
		int normal = offset(format, VertexFormatElement.NORMAL);
		for (int i = 0; i < count; i++) {
			long base = ptr + (long)i * stride;
			target.addVertex(
				MemoryUtil.memGetFloat(base + position),
				MemoryUtil.memGetFloat(base + position + 4),
				MemoryUtil.memGetFloat(base + position + 8));
			if (color >= 0) {
				int rgba = MemoryUtil.memGetInt(base + color);
				// The lowest byte is red and the highest is alpha, the same order
				// PackedVertexBatch writes.
				target.setColor(rgba & 0xff, (rgba >>> 8) & 0xff, (rgba >>> 16) & 0xff, rgba >>> 24);
			}
			if (uv >= 0)
				target.setUv(MemoryUtil.memGetFloat(base + uv), MemoryUtil.memGetFloat(base + uv + 4));
			if (overlay >= 0)
				target.setUv1(MemoryUtil.memGetShort(base + overlay), MemoryUtil.memGetShort(base + overlay + 2));
			if (light >= 0)
				target.setUv2(MemoryUtil.memGetShort(base + light), MemoryUtil.memGetShort(base + light + 2));
			if (normal >= 0)
				target.setNormal(MemoryUtil.memGetByte(base + normal) / 127f,
					MemoryUtil.memGetByte(base + normal + 1) / 127f,
					MemoryUtil.memGetByte(base + normal + 2) / 127f);
		}
	}

	private static int offset(VertexFormat format, VertexFormatElement element) {
		return format.contains(element) ? format.getOffset(element) : -1;
	}
}
