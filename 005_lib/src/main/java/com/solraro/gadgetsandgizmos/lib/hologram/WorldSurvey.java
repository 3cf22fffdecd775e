/*
 * Holds one tick's immutable view of surface columns, dynamic bodies and living entities in a
 * chunk region, and turns it into nested string-keyed maps for export. Height lookups treat a
 * chunk as missing once it is more than 40 ticks older than the survey. The map exports include
 * every stored chunk regardless of age.
 */
package com.solraro.gadgetsandgizmos.lib.hologram;

import com.solraro.gadgetsandgizmos.lib.util.LongKeySnapshot;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Immutable snapshot of surface chunks, dynamic bodies and entities. */
public record WorldSurvey(long tick, HologramRegion region, Map<Long, ColumnChunk> chunks,
                          Map<UUID, Body> sublevels, Map<UUID, Living> entities) {
    /** Surface sample of one column: height, block id and block state properties. */
    public record Surface(int y,String block,Map<String,String> properties){public Surface{properties=Map.copyOf(properties);}}
    public record ColumnChunk(int x,int z,long tick,List<Surface> columns){
        /**
         * Columns are indexed by local x*16+z, matching surface, terrainHeight and the exports;
         * any other count is rejected.
         */
        public ColumnChunk{columns=List.copyOf(columns);if(columns.size()!=256)throw new IllegalArgumentException("Expected 256 surface columns");}
    }
    public record Body(UUID id,String name,Vec3 position,Vec3 velocity,List<Double> orientation,AABB bounds){public Body{orientation=List.copyOf(orientation);}}
    public record Living(UUID id,String name,String type,Vec3 position,Vec3 velocity,double health){}

    public WorldSurvey{
        // Chunk keys are packed ChunkPos longs, so every lookup goes through ChunkPos.asLong.
        chunks=LongKeySnapshot.copyOf(chunks);
        sublevels=Map.copyOf(sublevels);
        entities=Map.copyOf(entities);
    }

    public Surface surface(int x,int z){
        var chunk=chunks.get(ChunkPos.asLong(x>>4,z>>4));
        // x>>4 and x&15 floor correctly for negative block coordinates; for example, x=-1 gives
        // chunk -1 and local column 15. Null means the chunk is absent or stale.
        return chunk==null||tick-chunk.tick()>40L?null:chunk.columns().get((x&15)*16+(z&15));
    }

    /** Returns the highest surface top (y + 1) under the box, or NaN outside the region or where chunk data is missing or stale. */
    public double terrainHeight(AABB box){
        // Region bounds are chunk indices. For example, region.maxX()=4 allows box.maxX only below
        // 80, and a box reaching 80 returns NaN even if that chunk is stored.
        if(box.minX<region.minX()*16||box.minZ<region.minZ()*16||box.maxX>=(region.maxX()+1)*16||box.maxZ>=(region.maxZ()+1)*16)return Double.NaN;
        double y=Double.NEGATIVE_INFINITY;
        int minX=(int)Math.floor(box.minX),maxX=(int)Math.floor(box.maxX),minZ=(int)Math.floor(box.minZ),maxZ=(int)Math.floor(box.maxZ);
        for(int cx=minX>>4;cx<=maxX>>4;cx++)for(int cz=minZ>>4;cz<=maxZ>>4;cz++){
            var chunk=chunks.get(ChunkPos.asLong(cx,cz));
            if(chunk==null||tick-chunk.tick()>40L)return Double.NaN;
            // Clamps the box to this chunk's block range so each chunk scans only the columns it
            // holds.
            int fx=Math.max(minX,cx*16),tx=Math.min(maxX,cx*16+15),fz=Math.max(minZ,cz*16),tz=Math.min(maxZ,cz*16+15);
            // Adds 1 so the result is the top face of the surface block rather than its y.
            for(int x=fx;x<=tx;x++)for(int z=fz;z<=tz;z++)y=Math.max(y,chunk.columns().get((x&15)*16+(z&15)).y()+1d);
        }
        return y;
    }

    public Map<String,Object> heightmap(){return columns(false);}
    public Map<String,Object> blockmap(){return columns(true);}

    private Map<String,Object> columns(boolean blocks){
        Map<String,Object> res=new LinkedHashMap<>();
        for(var chunk:chunks.values()){
            Map<String,Object>columns=new LinkedHashMap<>();
            for(int x=0;x<16;x++)for(int z=0;z<16;z++){
                var sample=chunk.columns().get(x*16+z);
                // Keys are world block coordinates "x,z"; values are the bare y for heightmaps, or
                // y, block id and properties for blockmaps.
                columns.put(chunk.x()*16+x+","+(chunk.z()*16+z),blocks?Map.of("y",sample.y(),"block",sample.block(),"properties",sample.properties()):sample.y());
            }
            res.put(chunk.x()+","+chunk.z(),Map.of("tick",chunk.tick(),"columns",columns));
        }
        return Map.copyOf(res);
    }

    public Map<String,Object> entityMap(){
        Map<String,Object> res=new LinkedHashMap<>();
        entities.forEach((id,b)->res.put(id.toString(),Map.of("id",id.toString(),"name",b.name(),"type",b.type(),
                "position",coordinates(b.position()),"velocity",coordinates(b.velocity()),"health",b.health())));
        return Map.copyOf(res);
    }

    public Map<String,Object> sublevelMap(){
        Map<String,Object> res=new LinkedHashMap<>();
        // Bounds are exported as min and max corner coordinate maps.
        sublevels.forEach((id,b)->res.put(id.toString(),Map.of("id",id.toString(),"name",b.name(),"position",coordinates(b.position()),
                "velocity",coordinates(b.velocity()),"orientation",b.orientation(),"bounds",Map.of("min",coordinates(new Vec3(b.bounds().minX,b.bounds().minY,b.bounds().minZ)),"max",coordinates(new Vec3(b.bounds().maxX,b.bounds().maxY,b.bounds().maxZ))))));
        return Map.copyOf(res);
    }

    public Map<String,Object> data(){
        // complete compares the stored chunk count with width squared, so width 3 needs 9 chunks;
        // their ticks are not checked.
        return Map.of("tick",tick,"chunkWidth",region.width(),"minChunkX",region.minX(),"minChunkZ",region.minZ(),
                "complete",chunks.size()==region.width()*region.width(),"Heightmap",heightmap(),"Blockmap",blockmap(),
                "Entities",entityMap(),"Sublevels",sublevelMap());
    }

    public Map<String,Object> chunkData(int x,int z){var ch=chunks.get(ChunkPos.asLong(x,z));if(ch==null)return Map.of("loaded",false,"chunkX",x,"chunkZ",z,"tick",tick);
        // Wraps the single chunk in its own survey so heightmap and blockmap emit just that chunk;
        // the reported tick is the chunk's own, not the survey's.
        var one=new WorldSurvey(tick,new HologramRegion(new ChunkPos(x,z),1),Map.of(ChunkPos.asLong(x,z),ch),Map.of(),Map.of());
        return Map.of("loaded",true,"chunkX",x,"chunkZ",z,"tick",ch.tick(),"Heightmap",one.heightmap(),"Blockmap",one.blockmap());}

    public static Map<String,Double> coordinates(Vec3 v){return Map.of("x",v.x,"y",v.y,"z",v.z);}
}
