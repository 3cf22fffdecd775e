/*
 * Keeps one script session per string key, created lazily from the factory with a fresh random id
 * per entry, and tracks revision counters so that only results and events from the current source
 * are delivered. register, submit and pulse each issue a new request with a higher revision, and
 * tick drains every session's queues and passes accepted items to the callbacks. busy is set when
 * work is issued and cleared by tick when the matching result arrives.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

public final class ScriptSessions implements AutoCloseable{
    private final Function<UUID,ScriptSession> factory;
    private final Map<String,Entry> entries=new HashMap<>();
    public ScriptSessions(Function<UUID,ScriptSession> factory){this.factory=factory;}
    public boolean register(String key,String source,Map<String,GraphValue> inputs,Map<String,String> outputs){
        var ports=ScriptExecPorts.read(source);
        return register(key,source,inputs,outputs,true,Set.copyOf(ports.inputs()),Set.copyOf(ports.outputs()));
    }
    public boolean register(String key,String source,Map<String,GraphValue> inputs,Map<String,String> outputs,boolean autoStart){
        var ports=ScriptExecPorts.read(source);
        return register(key,source,inputs,outputs,autoStart,Set.copyOf(ports.inputs()),Set.copyOf(ports.outputs()));
    }
    public boolean register(String key,String source,Map<String,GraphValue> inputs,Map<String,String> outputs,boolean autoStart,Set<String> execInputs,Set<String> execOutputs){
        var entry=entries.computeIfAbsent(key,ignored->new Entry());
        var prev=entry.req;
        // Identical requests return false without bumping the revision or notifying the session.
        if(prev!=null&&prev.source().equals(source)&&prev.inputs().equals(inputs)&&prev.outputs().equals(outputs)&&prev.autoStart()==autoStart&&prev.execInputs().equals(execInputs)&&prev.execOutputs().equals(execOutputs))return false;
        // Only a source or autoStart change starts a new source generation; input, output or
        // execution-port changes reuse it, so older pending results stay acceptable.
        boolean changed=prev==null||!prev.source().equals(source)||prev.autoStart()!=autoStart;
        entry.req=new ScriptRequest(entry.id,++entry.revision,source,inputs,outputs,autoStart,execInputs,execOutputs);
        // pulsed lets tick clear busy on an executed result for runningRevision, not only on the
        // latest revision.
        entry.pulsed=true;
        if(changed){entry.sourceRevision=entry.revision;entry.runningRevision=entry.revision;entry.busy=autoStart;}
        if(entry.session==null)entry.session=factory.apply(entry.id);
        entry.session.register(entry.req);return true;
    }
    public boolean pulse(String key){return pulse(key,"exec");}
    public boolean pulse(String key,String input){
        var entry=entries.get(key);
        // Returns false for unknown or never-registered keys and when the session refuses this
        // input; the new revision leaves sourceRevision unchanged.
        if(entry==null||entry.req==null||!entry.session.acceptsPulse(input))return false;
        var prev=entry.req;entry.req=new ScriptRequest(entry.id,++entry.revision,prev.source(),prev.inputs(),prev.outputs(),prev.autoStart(),prev.execInputs(),prev.execOutputs());entry.runningRevision=entry.revision;entry.busy=true;
        entry.session.submit(entry.req,input);return true;
    }
    public boolean submit(String key,String source,Map<String,GraphValue> inputs,Map<String,String> outputs,boolean force){
        var entry=entries.computeIfAbsent(key,ignored->new Entry());var prev=entry.req;
        boolean same=prev!=null&&prev.source().equals(source)&&prev.inputs().equals(inputs)&&prev.outputs().equals(outputs);
        // An unchanged request is resent only when forced and not already busy.
        if(same&&(!force||entry.busy))return false;
        // Unlike register, a change of outputs also starts a new source generation here. The
        // request uses the default autoStart of true and execution ports read from the source.
        boolean changed=prev==null||!prev.source().equals(source)||!prev.outputs().equals(outputs);
        entry.req=new ScriptRequest(entry.id,++entry.revision,source,inputs,outputs);
        if(changed)entry.sourceRevision=entry.revision;
        entry.busy=true;
        if(entry.session==null)entry.session=factory.apply(entry.id);
        entry.session.submit(entry.req);return true;
    }
    public void tick(BiConsumer<String,ScriptResult> completed){tick(completed,(key,pulse)->{});}
    public void tick(BiConsumer<String,ScriptResult> completed,BiConsumer<String,ScriptExecPulse> pulsed){tick(completed,pulsed,(key,port)->{},(key,output)->{});}
    public void tick(BiConsumer<String,ScriptResult> completed,BiConsumer<String,ScriptExecPulse> pulsed,BiConsumer<String,ScriptPortChange> ports,BiConsumer<String,ScriptOutputChange> outputs){
        entries.forEach((key,entry)->{
            if(entry.session==null)return;entry.session.tick();
            // Port and output changes are dropped when they carry another id or a revision older
            // than sourceRevision; pulses must also not exceed the current revision.
            ScriptPortChange port;while((port=entry.session.pollPort())!=null)if(port.id().equals(entry.id)&&port.revision()>=entry.sourceRevision)ports.accept(key,port);
            ScriptOutputChange output;while((output=entry.session.pollOutput())!=null)if(output.id().equals(entry.id)&&output.revision()>=entry.sourceRevision)outputs.accept(key,output);
            ScriptExecPulse pulse;while((pulse=entry.session.pollExec())!=null)if(pulse.id().equals(entry.id)&&pulse.revision()>=entry.sourceRevision&&pulse.revision()<=entry.revision)pulsed.accept(key,pulse);
            // Results must be newer than the last completed one, by revision and then by sequence.
            // Example: sourceRevision 3, revision 5, last completed (4,2): (4,2) is dropped; (4,3)
            // is delivered but clears busy only in pulsed mode with runningRevision 4; (5,0) is
            // delivered and clears busy.
            ScriptResult res;while((res=entry.session.poll())!=null)if(res.id().equals(entry.id)&&res.revision()>=entry.sourceRevision&&res.revision()<=entry.revision&&(res.revision()>entry.completedRevision||res.revision()==entry.completedRevision&&res.sequence()>entry.completedSequence)){entry.completedRevision=res.revision();entry.completedSequence=res.sequence();if(res.revision()==entry.revision||(entry.pulsed&&res.executed()&&res.revision()==entry.runningRevision))entry.busy=false;completed.accept(key,res);}
        });
    }
    /**
     * Busy while a request is outstanding or while the session reports that it is still running.
     */
    public boolean busy(String key){var entry=entries.get(key);return entry!=null&&(entry.busy||entry.session!=null&&entry.session.running());}
    public ScriptRequest request(String key){var entry=entries.get(key);return entry==null?null:entry.req;}
    public ScriptTerminal terminal(String key){var entry=entries.get(key);return entry!=null&&entry.session!=null?entry.session.terminal():null;}
    public GraphValue reference(String key){var entry=entries.get(key);return entry!=null&&entry.session!=null?entry.session.reference():null;}
    public void remove(String key){var entry=entries.remove(key);if(entry!=null&&entry.session!=null)entry.session.close();}
    /**
     * Closes the session of every entry whose key is not kept, then drops the entry; close uses
     * this with an empty set.
     */
    public void retain(Set<String> keys){entries.entrySet().removeIf(e->{if(keys.contains(e.getKey()))return false;if(e.getValue().session!=null)e.getValue().session.close();return true;});}
    public void namedEvent(String name,GraphValue data){entries.values().forEach(entry->{if(entry.session!=null)entry.session.namedEvent(name,data);});}
    /**
     * Only autoStart entries receive rednet messages, while named events go to every entry with a
     * session.
     */
    public void rednetMessage(int sender,String protocol,GraphValue message){entries.values().forEach(entry->{if(entry.session!=null&&entry.req!=null&&entry.req.autoStart())entry.session.rednetMessage(sender,protocol,message);});}
    public GraphValue output(String key,String port){var entry=entries.get(key);return entry!=null&&entry.session!=null?entry.session.output(port):null;}
    @Override public void close(){retain(Set.of());}

    private static final class Entry{
        /**
         * revision counts every request issued, and sourceRevision marks the start of the current
         * source generation. completedRevision and completedSequence mark the last delivered
         * result, and runningRevision is the request whose executed result may clear busy in
         * pulsed mode.
         */
        private final UUID id=UUID.randomUUID();private long revision;private long sourceRevision,completedRevision,completedSequence,runningRevision;private boolean pulsed;private ScriptRequest req;private ScriptSession session;private boolean busy;
    }
}
