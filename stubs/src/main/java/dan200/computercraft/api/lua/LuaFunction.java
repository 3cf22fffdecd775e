// Stand-in for CC: Tweaked: marks a method callable from Lua, written from this project's calls; not the real API.
package dan200.computercraft.api.lua;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LuaFunction {
    /** Lua names of the function; the method name when empty. */
    String[] value() default {};

    /** Whether the call runs on the server's main thread. */
    boolean mainThread() default false;

    /** Whether the function may be called without access checks. */
    boolean unsafe() default false;
}
