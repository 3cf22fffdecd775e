/*
 * Contract for one script runtime: requests go in through register or submit, tick advances it,
 * and the poll methods return queued results and events, or null once empty. Only submit, tick,
 * poll and close must be implemented; the other defaults report nothing or refuse.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

public interface ScriptSession extends AutoCloseable{
    default void register(ScriptRequest request){}
    void submit(ScriptRequest request);
    default void submit(ScriptRequest request,String input){
        // By default only the plain "exec" input is accepted; any other name throws.
        if(!"exec".equals(input))throw new IllegalArgumentException("Named execution inputs are unavailable");
        submit(request);
    }
    void tick();
    ScriptResult poll();
    default ScriptExecPulse pollExec(){return null;}
    default ScriptTerminal terminal(){return null;}
    default GraphValue reference(){return null;}
    default GraphValue output(String name){return null;}
    default ScriptPortChange pollPort(){return null;}
    default ScriptOutputChange pollOutput(){return null;}
    default boolean running(){return false;}
    default boolean input(ScriptInput input){return false;}
    default boolean monitorInput(String uid,ScriptInput input){return false;}
    default boolean acceptsPulse(String input){return false;}
    default void namedEvent(String name,GraphValue value){}
    default void rednetMessage(int sender,String protocol,GraphValue message){}
    @Override void close();
}
