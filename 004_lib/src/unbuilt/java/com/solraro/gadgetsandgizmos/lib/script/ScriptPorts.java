/*
 * Maintains script-declared ports in a node tag: four port compounds, the input and output order
 * lists, and an ownership record that maps each owned port to the declaration it came from. change
 * adds or removes one port and keeps that side's order list in step. programmatic also updates
 * ownership, and reconcile removes owned ports that the new source no longer declares. snapshot
 * and apply touch exactly the KEYS entries.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.solraro.gadgetsandgizmos.lib.graph.GraphPortOrder;
import com.solraro.gadgetsandgizmos.lib.graph.LuaGraphNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;

public final class ScriptPorts {
    public static final String EXEC_INPUTS="LuaExecInputs",EXEC_OUTPUTS="LuaExecOutputs",PORT="__lua_ports";
    public static final String OWNED="LuaDeclaredPorts",TRACKED="LuaPortOwnershipTracked";
    public static final List<String> KEYS=List.of("DynamicInputs","DynamicOutputs",EXEC_INPUTS,EXEC_OUTPUTS,
        "InputOrder","OutputOrder",OWNED,TRACKED);
    private ScriptPorts(){}

    /**
     * Returns change's result. On add, the declaration is stored only when a port was created or
     * the name was already owned, so a matching port that already existed and was not owned stays
     * unowned.
     */
    public static boolean programmatic(CompoundTag data,String name,boolean output,boolean execution,boolean remove,String declaration){
        boolean changed=change(data,name,output,execution,remove);
        var key=key(output,execution);
        var owned=data.getCompound(OWNED);
        var ports=owned.getCompound(key);
        if(remove)ports.remove(name);
        else if(changed||ports.contains(name))ports.putString(name,declaration);
        // Empty compounds are removed rather than stored, so a tag that owns nothing has no OWNED
        // key at all.
        if(ports.isEmpty())owned.remove(key);else owned.put(key,ports);
        if(owned.isEmpty())data.remove(OWNED);else data.put(OWNED,owned);
        return changed;
    }

    // Only ports recorded as owned by the script are removed once no declaration in the new source matches them.
    // Until ownership is tracked, existing ports matching the previous declarations are adopted; execution ports
    // are always adopted.
    public static boolean reconcile(CompoundTag data,String previous,String source){
        var before=snapshot(data);
        var owned=data.getCompound(OWNED);
        var old=ScriptPortDeclarations.read(previous);
        var next=ScriptPortDeclarations.read(source);
        boolean changed=false;
        for(boolean output:List.of(false,true))for(boolean execution:List.of(false,true)){
            var key=key(output,execution);var ports=data.getCompound(key);var names=owned.getCompound(key);
            for(var declaration:old)if(!data.getBoolean(TRACKED)&&declaration.output()==output&&declaration.execution()==execution&&
                    !declaration.name().isBlank()&&ports.contains(declaration.name())&&!names.contains(declaration.name()))
                names.putString(declaration.name(),declaration.key());
            // Adopted execution ports get an empty declaration, so they survive only through a
            // same-name match, unless a new declaration's key is also empty.
            if(execution)for(var name:ports.getAllKeys())if(!names.contains(name))names.putString(name,"");
            // Iterates a copy because non-matching names are removed from the compound inside the
            // loop. Example: owned input "a" with declaration "x" stays if any new non-execution
            // input declaration has key "x" or name "a"; otherwise the port is deleted and
            // unowned.
            for(var name:List.copyOf(names.getAllKeys())){
                var declaration=names.getString(name);
                boolean retain=next.stream().anyMatch(value->value.output()==output&&value.execution()==execution&&
                    (value.key().equals(declaration)||value.name().equals(name)));
                if(!retain){
                    changed|=change(data,name,output,execution,true);
                    names.remove(name);
                }
            }
            if(names.isEmpty())owned.remove(key);else owned.put(key,names);
        }
        if(owned.isEmpty())data.remove(OWNED);else data.put(OWNED,owned);
        data.putBoolean(TRACKED,true);
        // Also true when only ownership bookkeeping changed, such as the first call setting
        // TRACKED.
        return changed||!before.equals(snapshot(data));
    }
    private static String key(boolean output,boolean execution){return execution?output?EXEC_OUTPUTS:EXEC_INPUTS:output?"DynamicOutputs":"DynamicInputs";}

    public static boolean change(CompoundTag data,String name,boolean output,boolean execution,boolean remove){
        // Names must be non-blank, at most 64 characters and free of control characters, and each
        // side's built-in names are refused; both checks also apply to removals.
        if(name==null||name.isBlank()||name.length()>64||name.chars().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("Invalid script port name");
        var fixed=output?Set.of("valid","error","busy","cc_tweaked_instance"):Set.of("name");
        if(fixed.contains(name))throw new IllegalArgumentException("Reserved script port name");

        var key=execution?output?ScriptPorts.EXEC_OUTPUTS:ScriptPorts.EXEC_INPUTS:output?"DynamicOutputs":"DynamicInputs";
        var ports=data.getCompound(key);
        if(remove){
            // Removing an absent name is a no-op that returns false; otherwise the name is also
            // filtered out of that side's order list.
            if(!ports.contains(name))return false;
            ports.remove(name);data.put(key,ports);
            var orderKey=output?"OutputOrder":"InputOrder";
            GraphPortOrder.write(data,orderKey,GraphPortOrder.read(data,orderKey).stream().filter(port->!name.equals(port)).toList());
            return true;
        }

        // Looks up all ports on this side, not only script ones: the same type means nothing to
        // do, another type is a conflict, and a side already holding 64 ports refuses more.
        var existing=LuaGraphNode.ports(data,output).get(name);
        var type=execution?"exec":"any";
        if(existing!=null){
            if(existing.equals(type))return false;
            throw new IllegalArgumentException("Script port name conflicts with another port");
        }
        if(LuaGraphNode.ports(data,output).size()>=64)throw new IllegalArgumentException("Scripts support at most 64 ports per side");

        ports.putString(name,type);data.put(key,ports);
        var orderKey=output?"OutputOrder":"InputOrder";
        var order=new ArrayList<String>(GraphPortOrder.read(data,orderKey));order.add(name);
        GraphPortOrder.write(data,orderKey,order);
        return true;
    }
    public static CompoundTag snapshot(CompoundTag data){
        var tag=new CompoundTag();
        for(var key:KEYS)if(data.contains(key))tag.put(key,data.get(key).copy());
        return tag;
    }
    public static void apply(CompoundTag target,CompoundTag schema){
        // Keys missing from the schema are deleted from the target, so the target ends up with
        // exactly the schema's port state.
        for(var key:KEYS)if(schema.contains(key))target.put(key,schema.get(key).copy());else target.remove(key);
    }
}
