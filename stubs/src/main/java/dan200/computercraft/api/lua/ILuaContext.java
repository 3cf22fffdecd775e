// Stand-in for CC: Tweaked: the context a Lua call runs in, written from this project's calls; not the real API.
package dan200.computercraft.api.lua;

public interface ILuaContext {
    /** Queues the task for the server's main thread and returns its id (the completion comes as an event). */
    long issueMainThreadTask(ILuaTask task) throws LuaException;

    /**
     * Runs the task on the main thread and returns its values. The stand-in has no coroutine to
     * suspend: it issues the task and returns the task's own result.
     */
    default MethodResult executeMainThreadTask(ILuaTask task) throws LuaException {
        issueMainThreadTask(task);
        return MethodResult.of(task.execute());
    }
}
