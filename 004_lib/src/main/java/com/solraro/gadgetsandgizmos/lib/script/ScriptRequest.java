/*
 * Carries one script run request: session id, revision, source, input values, output map, whether
 * to start automatically, and named execution ports. The shorter constructors default autoStart to
 * true and derive the execution ports from the source.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record ScriptRequest(UUID id,long revision,String source,Map<String,GraphValue> inputs,Map<String,String> outputs,boolean autoStart,Set<String> execInputs,Set<String> execOutputs){
    public ScriptRequest(UUID id,long revision,String source,Map<String,GraphValue> inputs,Map<String,String> outputs){
        this(id,revision,source,inputs,outputs,true);
    }
    public ScriptRequest(UUID id,long revision,String source,Map<String,GraphValue> inputs,Map<String,String> outputs,boolean autoStart){
        // A null source is mapped to empty here too, because these arguments are evaluated before
        // the compact constructor normalises it.
        this(id,revision,source,inputs,outputs,autoStart,Set.copyOf(ScriptExecPorts.read(source==null?"":source).inputs()),Set.copyOf(ScriptExecPorts.read(source==null?"":source).outputs()));
    }
    public ScriptRequest{
        Objects.requireNonNull(id);
        source=source==null?"":source;
        if(source.length()>32768) throw new IllegalArgumentException("Script exceeds 32768 characters");
        inputs=Map.copyOf(inputs);outputs=Map.copyOf(outputs);
        execInputs=Set.copyOf(execInputs);execOutputs=Set.copyOf(execOutputs);
    }
    @Deprecated public boolean passive(){return false;}
}
