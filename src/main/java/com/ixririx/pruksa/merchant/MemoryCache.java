/*
 * Holds a synchronized bitmap map in access order (third constructor argument true) and a byte
 * limit that the constructor replaces with a quarter of the maximum heap.
 */
package com.ixririx.pruksa.merchant;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {
    private Map<String, Bitmap> cache= Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10,1.5f,true));
    private long size=0;
    private long limit=1000000;

    public MemoryCache(){
        //use 25% of available heap size
        setLimit(Runtime.getRuntime().maxMemory()/4);
    }

    /**
     * The limit is logged in megabytes; for example, 67108864 bytes prints as 64.0MB.
     */
    public void setLimit(long new_limit){
        this.limit=new_limit;
        Log.i("MemoryCache", "MemoryCache will use up to " + limit/1024.0/1024.0 + "MB");
    }

}
