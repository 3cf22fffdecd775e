/*
 * Caches surface heights for one chunk's 256 columns and returns the highest top over a rectangle
 * of local columns. Columns are filled lazily in 4x4 tiles through caller callbacks, and a bit
 * mask marks filled tiles until invalidate clears them.
 */
package com.solraro.gadgetsandgizmos.lib.hologram;

import java.util.function.BooleanSupplier;
import java.util.function.IntBinaryOperator;

/**
 * Small cache of column heights for one chunk, grouped in 4x4 tiles with a per-tile maximum so that
 * height queries only scan single columns of tiles the query range covers partly.
 */
final class TerrainColumnHeights {
    private final int[] columns = new int[256], maxima = new int[16];
    private int available;

    /**
     * Any negative coordinate drops every tile; otherwise only the tile holding (x&15, z&15) is
     * dropped.
     */
    void invalidate(int x,int z){if(x<0||z<0)available=0;else available&=~(1<<tile(x&15,z&15));}

    double height(int fx,int fz,int tx,int tz,BooleanSupplier load,IntBinaryOperator sample){
        int top=Integer.MIN_VALUE;
        for(int sx=fx&~3;sx<=tx;sx+=4)for(int sz=fz&~3;sz<=tz;sz+=4){
            int tile=tile(sx,sz);
            if((available&(1<<tile))==0){
                // A false load aborts the whole query with NaN, leaving this tile unfilled.
                if(!load.getAsBoolean())return Double.NaN;
                int max=Integer.MIN_VALUE;
                for(int x=sx;x<sx+4;x++)for(int z=sz;z<sz+4;z++){int y=sample.applyAsInt(x,z);columns[x*16+z]=y;max=Math.max(max,y);}
                maxima[tile]=max;
                available|=1<<tile;
            }
            if(maxima[tile]<=top)continue;
            // A tile lying wholly inside the range uses its stored maximum. For example, fx=1
            // makes the tile at sx=0 partial, so only columns 1..3 are scanned.
            if(sx>=fx&&sz>=fz&&sx+3<=tx&&sz+3<=tz)top=maxima[tile];
            else for(int x=Math.max(fx,sx);x<=Math.min(tx,sx+3);x++)
                for(int z=Math.max(fz,sz);z<=Math.min(tz,sz+3);z++)top=Math.max(top,columns[x*16+z]);
        }
        return top+1d;
    }

    private static int tile(int x,int z){return (x>>2)*4+(z>>2);}
}
