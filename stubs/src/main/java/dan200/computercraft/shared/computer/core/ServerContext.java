// Stand-in for CC: Tweaked: the computer state of one server (here, the method suppliers), written from this project's calls; not the real API.
package dan200.computercraft.shared.computer.core;

import dan200.computercraft.core.methods.MethodSupplier;
import dan200.computercraft.core.methods.PeripheralMethod;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.server.MinecraftServer;

public final class ServerContext {
    private static final Map<MinecraftServer, ServerContext> CONTEXTS = new WeakHashMap<>();
    /** The stand-in finds a peripheral's own @LuaFunction methods (no generic sources). */
    private final MethodSupplier<PeripheralMethod> peripheralMethods = (object, consumer) -> {
        boolean any = false;
        for (java.lang.reflect.Method method : object.getClass().getMethods()) {
            dan200.computercraft.api.lua.LuaFunction function = method.getAnnotation(dan200.computercraft.api.lua.LuaFunction.class);
            if (function == null) continue;
            PeripheralMethod call = (target, context, computer, args) -> {
                Object[] values = new Object[args.count()];
                for (int i = 0; i < values.length; i++) values[i] = args.get(i);
                try {
                    // The method is invoked either with no arguments or with a single Object[]
                    // holding every Lua argument. CC: Tweaked instead converts each Lua argument
                    // to the method's declared parameter type and can also pass the context or
                    // computer.
                    Object result = method.getParameterCount() == 0 ? method.invoke(target) : method.invoke(target, (Object) values);
                    return result instanceof dan200.computercraft.api.lua.MethodResult methodResult ? methodResult
                            : dan200.computercraft.api.lua.MethodResult.of(result instanceof Object[] array ? array : new Object[] {result});
                } catch (ReflectiveOperationException error) {
                    Throwable cause = error.getCause() == null ? error : error.getCause();
                    throw new dan200.computercraft.api.lua.LuaException(String.valueOf(cause.getMessage()));
                }
            };
            String[] names = function.value().length == 0 ? new String[] {method.getName()} : function.value();
            for (String name : names) {
                consumer.accept(object, name, call, new dan200.computercraft.core.methods.NamedMethod<>(name, call, false, null));
                any = true;
            }
        }
        return any;
    };

    private ServerContext() {
    }

    public static synchronized ServerContext get(MinecraftServer server) {
        return CONTEXTS.computeIfAbsent(server, ignored -> new ServerContext());
    }

    public MethodSupplier<PeripheralMethod> peripheralMethods() {
        return peripheralMethods;
    }
}
