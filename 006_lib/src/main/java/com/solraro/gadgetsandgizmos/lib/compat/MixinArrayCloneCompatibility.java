/*
 * register finds the active Mixin transformer and adds an extension bound to one target class and
 * one mixin class. Before mixins are applied to that target, the extension reads the target
 * context's mixins list by reflection and finds the named mixin. It then runs replaceArrayClones
 * over that mixin's class node. If any call was rewritten, it writes the node back into the
 * mixin's state object so that application uses the rewritten bytecode. replaceArrayClones also
 * works on its own over any ClassNode and reports whether it changed anything.
 */
package com.solraro.gadgetsandgizmos.lib.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.ext.Extensions;
import org.spongepowered.asm.mixin.transformer.ext.IExtension;
import org.spongepowered.asm.mixin.transformer.ext.ITargetClassContext;

/** Rewrites array clone() calls in a mixin class to Arrays.copyOf before the mixin is applied. */
public final class MixinArrayCloneCompatibility {
  private MixinArrayCloneCompatibility() {}

  public static void register(String targetClassName, String mixinClassName) {
    // Throws unless a Mixin transformer is already active when register is called.
    if (!(MixinEnvironment.getDefaultEnvironment().getActiveTransformer()
        instanceof IMixinTransformer transformer)) {
      throw new IllegalStateException("Mixin transformer is unavailable");
    }
    // The cast relies on the transformer's extensions object being the concrete Extensions class,
    // which provides add.
    Extensions extensions = (Extensions) transformer.getExtensions();
    extensions.add(
        new ArrayCloneExtension(targetClassName.replace('.', '/'), mixinClassName));
  }

  public static boolean replaceArrayClones(ClassNode classNode) {
    boolean changed = false;
    for (MethodNode method : classNode.methods) {
      boolean changedMethod = false;
      // Iterating over a snapshot array lets calls be replaced in the live list during the loop.
      for (AbstractInsnNode instruction : method.instructions.toArray()) {
        if (!(instruction instanceof MethodInsnNode call)) continue;
        if (call.getOpcode() != Opcodes.INVOKEVIRTUAL
            || !call.owner.startsWith("[")
            || !call.name.equals("clone")
            || !call.desc.equals("()Ljava/lang/Object;")) {
          continue;
        }
        // A two-character owner such as "[I" is a primitive array with its own copyOf overload,
        // giving ([II)[I. Every other array, including multi-dimensional ones, uses the Object[]
        // overload, whose Object result matches what clone returned.
        String arrayType = call.owner.length() == 2 ? call.owner : "[Ljava/lang/Object;";
        InsnList replacement = new InsnList();
        // DUP then ARRAYLENGTH turn the array reference into (array, length), which are exactly
        // the arguments copyOf needs to make a full copy.
        replacement.add(new InsnNode(Opcodes.DUP));
        replacement.add(new InsnNode(Opcodes.ARRAYLENGTH));
        method.instructions.insertBefore(call, replacement);
        method.instructions.set(
            call, new MethodInsnNode(Opcodes.INVOKESTATIC, "java/util/Arrays", "copyOf", "(" + arrayType + "I)" + arrayType, false));
        changedMethod = true;
      }
      if (changedMethod) {
        // The DUP adds one stack slot at each rewritten site, so raising the method's maximum
        // stack by one covers them all.
        method.maxStack++;
        changed = true;
      }
    }
    return changed;
  }

  private static final class ArrayCloneExtension implements IExtension {
    private final String target;
    private final String mixin;

    private ArrayCloneExtension(String target, String mixin) {
      this.target = target;
      this.mixin = mixin;
    }

    @Override
    public boolean checkActive(MixinEnvironment environment) {
      return true;
    }

    @Override
    public void preApply(ITargetClassContext context) {
      // Leaves every class except the registered target untouched.
      if (!context.getClassNode().name.equals(target)) return;
      try {
        // The mixins list is read reflectively, and findField also searches superclasses of the
        // context.
        Field mixinsField = findField(context.getClass(), "mixins");
        Iterable<?> mixins = (Iterable<?>) mixinsField.get(context);
        for (Object object : mixins) {
          if (!(object instanceof IMixinInfo info)) continue;
          if (!info.getClassName().equals(mixin)) continue;
          ClassNode classNode = info.getClassNode(0);
          // The state object is updated only for mixins whose bytecode actually changed.
          if (!replaceArrayClones(classNode)) continue;
          Method getState = info.getClass().getDeclaredMethod("getState");
          getState.setAccessible(true);
          Object state = getState.invoke(info);
          // Stores the rewritten node in the state's classNode field so that mixin application
          // reads the changed version.
          findField(state.getClass(), "classNode").set(state, classNode);
        }
      } catch (ReflectiveOperationException error) {
        throw new IllegalStateException("Cannot prepare array cloning in " + mixin, error);
      }
    }

    @Override
    public void postApply(ITargetClassContext context) {}

    @Override
    public void export(MixinEnvironment environment, String name, boolean force, ClassNode classNode) {}

    /**
     * Searches the type and then each superclass, makes the first matching field accessible, and
     * throws NoSuchFieldException if none declares it.
     */
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
      Class<?> current = type;
      while (current != null) {
        try {
          Field field = current.getDeclaredField(name);
          field.setAccessible(true);
          return field;
        } catch (NoSuchFieldException ignored) {
          current = current.getSuperclass();
        }
      }
      throw new NoSuchFieldException(name);
    }
  }
}
