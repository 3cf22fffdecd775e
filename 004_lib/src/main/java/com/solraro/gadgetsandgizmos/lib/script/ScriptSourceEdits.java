/*
 * Each entry keeps base, the last text known to be stored, and source, the current edit; an entry
 * is dirty when they differ. submit hands out one Save for the first idle dirty entry and
 * acknowledge settles it. Edits made while a save is in flight stay dirty for the next submit.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Tracks edited script sources per id and their save requests, at most one in flight per id. */
public final class ScriptSourceEdits {
    public record Save(long requestId,String id,String previous,String source){}
    private final Map<String,Entry> entries=new LinkedHashMap<>();

    public void edit(String id,String previous,String source){
        if(previous.equals(source))return;
        if(source.length()>32768)throw new IllegalArgumentException("Script exceeds 32768 characters");
        var entry=entries.computeIfAbsent(id,ignored->new Entry(previous));
        // While the entry is clean and idle, base follows the caller's previous text, so the next
        // Save reports the latest stored text as previous.
        if(entry.request==null&&entry.source.equals(entry.base))entry.base=previous;
        entry.source=source;entry.failed=false;entry.error="";
    }

    public Save submit(long requestId){
        for(var pair:entries.entrySet()){
            // Entries are visited in insertion order, and failed entries are skipped until edit or
            // retry clears the flag.
            var entry=pair.getValue();if(entry.request!=null||entry.failed||entry.source.equals(entry.base))continue;
            entry.request=new Save(requestId,pair.getKey(),entry.base,entry.source);return entry.request;
        }
        return null;
    }

    public Save acknowledge(long requestId,boolean success){return acknowledge(requestId,success,null,"");}
    public Save acknowledge(long requestId,boolean success,String storedSource,String error){
        for(var entry:entries.values()){
            if(entry.request==null||entry.request.requestId()!=requestId)continue;
            var submitted=entry.request;entry.request=null;
            if(success)entry.base=submitted.source();else if(storedSource!=null)entry.base=storedSource;
            // An entry is marked failed only when its text is unchanged since submission and still
            // differs from base. Example: base "a", submitted "b", edited to "c" during the save.
            // On failure, source "c" differs from "b", so the entry is not failed and submit sends
            // "c" next.
            entry.failed=!success&&!entry.source.equals(entry.base)&&entry.source.equals(submitted.source());
            entry.error=entry.failed?(error==null||error.isBlank()?"Could not save code. Save again to retry.":error):"";
            return submitted;
        }
        return null;
    }

    public void retry(){entries.values().forEach(entry->{entry.failed=false;entry.error="";});}
    public void remove(String id){entries.remove(id);}
    public Map<String,String> pendingSources(){
        var sources=new LinkedHashMap<String,String>();
        // Includes entries with a save in flight even if their text matches base.
        entries.forEach((id,entry)->{if(entry.request!=null||!entry.source.equals(entry.base))sources.put(id,entry.source);});
        return Map.copyOf(sources);
    }
    public boolean pending(){return entries.values().stream().anyMatch(entry->entry.request==null&&!entry.failed&&!entry.base.equals(entry.source));}
    public boolean saving(){return entries.values().stream().anyMatch(entry->entry.request!=null);}
    public String status(String id){return status(entries.containsKey(id)?List.of(entries.get(id)):List.of());}
    public String error(String id){var entry=entries.get(id);return entry==null?"":entry.error;}

    public String status(){return status(entries.values());}

    private String status(Collection<Entry> values){
        // Priority is failure, then unsaved edits, then saving; an unknown id or no entries give
        // an empty string.
        if(values.stream().anyMatch(entry->entry.failed))return "Code save failed";
        if(values.stream().anyMatch(entry->entry.request==null&&!entry.base.equals(entry.source)))return "Unsaved code";
        if(values.stream().anyMatch(entry->entry.request!=null))return "Saving code...";
        return values.isEmpty()?"":"Code saved";
    }

    private static final class Entry {
        private String base;
        private String source;
        private Save request;
        private boolean failed;
        private String error="";

        private Entry(String base) {
            this.base = base;
            this.source = base;
        }
    }
}
