/*
 * Pushes packed quad vertex data straight into a Sodium VertexBufferWriter in one call instead of
 * vertex by vertex. supports checks that the buffer is in quad mode, holds only whole quads, uses
 * a format handled here (vanilla entity or block, or an Iris format that IrisVertexSubmission
 * accepts) and that the writer can use intrinsics. push then sends Iris formats to
 * IrisVertexSubmission and everything else through the writer. The writer methods are looked up
 * once as method handles, trying the current name and then the older one. If neither resolves,
 * supports is false, so callers must check supports before calling push.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.solraro.gadgetsandgizmos.lib.compat.MixinCompatibility;
import com.solraro.gadgetsandgizmos.lib.mixin.BufferBuilderBatchAccess;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;

import org.lwjgl.system.MemoryStack;

final class SodiumVertexSubmission {

  /**
   * Null when either writer method cannot be found; supports then returns false, and push throws.
   */
  private static final WriterHooks WRITER = writerHooks();
  /**
   * Both Iris formats are null when Iris is not loaded, so those comparisons never match.
   */
  private static final VertexFormat IRIS_ENTITY = irisFormat("ENTITY");
  private static final VertexFormat IRIS_TERRAIN = irisFormat("TERRAIN");

  private SodiumVertexSubmission() {}

  static boolean supports(VertexConsumer vertices) {
    if (!(vertices instanceof BufferBuilderBatchAccess batch)
        || batch.gadgetsngizmos$mode() != VertexFormat.Mode.QUADS
        || (batch.gadgetsngizmos$vertices() & 3) != 0) {
      return false;
    }
    var format = batch.gadgetsngizmos$format();
    // Since && binds tighter than ||, IrisVertexSubmission is consulted only for the two Iris
    // formats. The writer checks then apply to every accepted format.
    return (format == DefaultVertexFormat.NEW_ENTITY
        || format == DefaultVertexFormat.BLOCK
        || (format == IRIS_ENTITY || format == IRIS_TERRAIN)
        && IrisVertexSubmission.supports(vertices, format))
        && vertices instanceof VertexBufferWriter
        && canUseIntrinsics(vertices);
  }

  static void push(VertexConsumer vertices, long data, int vertexCount) {
    // The stack frame gives the writer scratch memory and is popped when the try block ends.
    try (var stack = MemoryStack.stackPush()) {
      var format = ((BufferBuilderBatchAccess) vertices).gadgetsngizmos$format();
      if (format == IRIS_ENTITY || format == IRIS_TERRAIN) {
        IrisVertexSubmission.push(vertices, stack, data, vertexCount, format);
      } else {
        // Every format that is not an Iris format, BLOCK included, is pushed declaring NEW_ENTITY
        // as the source format.
        push(vertices, stack, data, vertexCount, DefaultVertexFormat.NEW_ENTITY);
      }
    }
  }

  private static WriterHooks writerHooks() {
    try {
      return new WriterHooks(
          writerMethod(
              "sodium$canUseIntrinsics",
              "canUseIntrinsics",
              MethodType.methodType(boolean.class)
          ),
          writerMethod(
              "sodium$push",
              "push",
              MethodType.methodType(void.class, MemoryStack.class, long.class, int.class,
                  VertexFormat.class)
          )
      );
    } catch (ReflectiveOperationException | LinkageError ignored) {
      return null;
    }
  }

  /**
   * publicLookup sees only public members. Only a missing current name falls back to the legacy
   * name; any other lookup failure propagates to writerHooks, which returns null.
   */
  private static MethodHandle writerMethod(
      String current,
      String legacy,
      MethodType type
  ) throws ReflectiveOperationException {
    var lookup = MethodHandles.publicLookup();
    try {
      return lookup.findVirtual(VertexBufferWriter.class, current, type);
    } catch (NoSuchMethodException ignored) {
      return lookup.findVirtual(VertexBufferWriter.class, legacy, type);
    }
  }

  private static boolean canUseIntrinsics(VertexConsumer vertices) {
    if (WRITER == null) return false;
    try {
      // invokeExact requires the exact static types, so the receiver cast and the boolean cast
      // must match the looked-up method type.
      return (boolean) WRITER.supports.invokeExact((VertexBufferWriter) vertices);
    } catch (Throwable error) {
      throw new IllegalStateException("Cannot query Sodium vertex writer support", error);
    }
  }

  static void push(
      VertexConsumer vertices,
      MemoryStack stack,
      long data,
      int vertexCount,
      VertexFormat format
  ) {
    if (WRITER == null) throw new IllegalStateException("Sodium vertex writer API is unavailable");
    try {
      // The argument types and the void call site must match the method type exactly, or
      // invokeExact throws.
      WRITER.push.invokeExact((VertexBufferWriter) vertices, stack, data, vertexCount, format);
    } catch (Throwable error) {
      throw new IllegalStateException("Cannot submit Sodium packed vertices", error);
    }
  }

  private record WriterHooks(MethodHandle supports, MethodHandle push) {}

  /**
   * Reads a static field of IrisVertexFormats reflectively. It returns null if Iris is not loaded
   * or the class or field cannot be resolved.
   */
  static VertexFormat irisFormat(String field) {
    if (!MixinCompatibility.isModLoaded("iris")) return null;
    try {
      return (VertexFormat) Class.forName("net.irisshaders.iris.vertices.IrisVertexFormats")
          .getField(field).get(null);
    } catch (ReflectiveOperationException | LinkageError ignored) {
      return null;
    }
  }

}
