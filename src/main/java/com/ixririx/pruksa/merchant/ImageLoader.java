/*
 * Sets up image loading resources: a MemoryCache capped at a quarter of the heap, a FileCache
 * directory, a synchronized weak map from ImageView to requested URL, and a five-thread executor
 * pool.
 */
package com.ixririx.pruksa.merchant;

import android.content.Context;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    MemoryCache memoryCache=new MemoryCache();
    FileCache fileCache;
    private Map<ImageView, String> imageViewUrls=Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    ExecutorService executorService;


    public ImageLoader(Context context) {
        this.fileCache = new FileCache(context);
        executorService=Executors.newFixedThreadPool(5);
    }

}
