/*
 * Collects vertices in a pooled native buffer when Sodium is loaded and accepts the target.
 * Complete quads are sent through SodiumVertexSubmission, and leftover vertices are replayed one
 * by one through PackedVertexReplay. Callers acquire a batch, write each vertex with addVertex
 * followed by attribute setters, then close it to flush and return it to a per-thread pool.
 * acquire returns null when this path is unavailable, so callers must be ready to write to the
 * target directly.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solraro.gadgetsandgizmos.lib.compat.MixinCompatibility;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import org.lwjgl.system.MemoryUtil;

/** Packs vertices into a native 36-byte-stride buffer for Sodium and replays vertices that don't fill a whole quad. */
public final class PackedVertexBatch implements VertexConsumer, AutoCloseable {
	/**
	 * Per-vertex layout: position floats at bytes 0 to 11, packed color at 12, UV at 16 to 23,
	 * overlay at 24, light at 28, normal bytes at 32 to 34, then one pad byte.
	 */
	private static final int STRIDE = 36;
	private static final int CAPACITY = 256;
	private static final ThreadLocal<ArrayDeque<PackedVertexBatch>> POOL = ThreadLocal.withInitial(ArrayDeque::new);
	private final ByteBuffer memory = MemoryUtil.memAlloc(CAPACITY * STRIDE);
	private final long address = MemoryUtil.memAddress(memory);
	private VertexConsumer target;
	private int count;
	private long vertex;

	private PackedVertexBatch() {
	}

	public static PackedVertexBatch acquire(VertexConsumer target) {
		if (!MixinCompatibility.isModLoaded("sodium") || !SodiumVertexSubmission.supports(target))
			return null;
		PackedVertexBatch batch = POOL.get().pollFirst();
		if (batch == null)
			batch = new PackedVertexBatch();
		batch.target = target;
		batch.count = 0;
		return batch;
	}

	@Override
	public VertexConsumer addVertex(float x, float y, float z) {
		// A full buffer is flushed first; 256 is a multiple of four, so a mid-stream flush sends
		// only whole quads.
		if (count == CAPACITY) flush();
		vertex = address + count++ * (long)STRIDE;
		// Zeroing clears the slot's old bytes, and the color defaults to opaque white (-1) until
		// setColor overwrites it; every setter writes into this latest vertex.
		MemoryUtil.memSet(vertex, 0, STRIDE);
		MemoryUtil.memPutFloat(vertex, x);
		MemoryUtil.memPutFloat(vertex + 4, y);
		MemoryUtil.memPutFloat(vertex + 8, z);
		MemoryUtil.memPutInt(vertex + 12, -1);
		return this;
	}

	@Override
	public VertexConsumer setColor(int r, int g, int b, int a) {
		// Red goes in the lowest byte and alpha in the highest.
		MemoryUtil.memPutInt(vertex + 12, (r & 0xff) | ((g & 0xff) << 8) | ((b & 0xff) << 16) | ((a & 0xff) << 24));
		return this;
	}

	@Override
	public VertexConsumer setUv(float u, float v) {
		MemoryUtil.memPutFloat(vertex + 16, u);
		MemoryUtil.memPutFloat(vertex + 20, v);
		return this;
	}

	@Override
	public VertexConsumer setUv1(int u, int v) {
		// u keeps its low 16 bits and v is shifted into the high half; setUv2 uses the same
		// packing.
		MemoryUtil.memPutInt(vertex + 24, (u & 0xffff) | (v << 16));
		return this;
	}

	@Override
	public VertexConsumer setUv2(int u, int v) {
		MemoryUtil.memPutInt(vertex + 28, (u & 0xffff) | (v << 16));
		return this;
	}

	@Override
	public VertexConsumer setNormal(float x, float y, float z) {
		MemoryUtil.memPutByte(vertex + 32, normal(x));
		MemoryUtil.memPutByte(vertex + 33, normal(y));
		MemoryUtil.memPutByte(vertex + 34, normal(z));
		return this;
	}

	public void flush() {
		if (count == 0) return;
		// Rounds down to a multiple of four. With 10 vertices, 8 go out as two quads and the last
		// 2 are replayed using the NEW_ENTITY layout.
		int complete = count & ~3;
		if (complete > 0) SodiumVertexSubmission.push(target, address, complete);
		if (complete < count) PackedVertexReplay.replay(target, address + complete * (long)STRIDE, count - complete, DefaultVertexFormat.NEW_ENTITY);
		count = 0;
	}

	@Override
	public void close() {
		// A second close does nothing because the first one clears target.
		if (target == null) return;
		try { flush(); } finally {
			target = null;
			count = 0;
			ArrayDeque<PackedVertexBatch> pool = POOL.get();
			// Each thread keeps at most four batches; any extra batch frees its native memory.
			if (pool.size() < 4) pool.addFirst(this);
			else MemoryUtil.memFree(memory);
		}
	}

	private static byte normal(float value) {
		// Maps -1..1 to -127..127 as a signed byte; for example, 0.5 becomes 63.
		return (byte)((int)(Math.clamp(value, -1f, 1f) * 127f) & 0xff);
	}
}
