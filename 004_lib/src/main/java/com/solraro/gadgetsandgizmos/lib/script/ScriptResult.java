/*
 * Outcome of one script run, matched back to its request by id and revision. The shorter
 * constructors default executed to true, sequence to 0 and the input port to "exec".
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.util.Map;
import java.util.UUID;

public record ScriptResult(UUID id,long revision,Map<String,GraphValue> outputs,String error,boolean executed,long sequence,String inputPort){
    public ScriptResult(UUID id,long revision,Map<String,GraphValue> outputs,String error,boolean executed,long sequence){
        this(id,revision,outputs,error,executed,sequence,"exec");
    }
    public ScriptResult(UUID id,long revision,Map<String,GraphValue> outputs,String error){
        this(id,revision,outputs,error,true);
    }
    public ScriptResult(UUID id,long revision,Map<String,GraphValue> outputs,String error,boolean executed){
        this(id,revision,outputs,error,executed,0L);
    }
    public ScriptResult{
        // A null error becomes empty, which valid treats as success, and long errors are cut to
        // 2048 characters.
        outputs=Map.copyOf(outputs);error=error==null?"":error;
        if(error.length()>2048)error=error.substring(0,2048);
    }
    public boolean valid(){return error.isEmpty();}
    /**
     * validation marks the result as not executed, while failure counts as executed and
     * substitutes a default message for a blank error.
     */
    public static ScriptResult validation(ScriptRequest req,String error){return new ScriptResult(req.id(),req.revision(),Map.of(),error,false);}
    public static ScriptResult failure(ScriptRequest req,String error){return new ScriptResult(req.id(),req.revision(),Map.of(),error==null||error.isBlank()?"Script execution failed":error);}
}
