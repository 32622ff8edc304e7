/*
 * Chooses and creates a directory for cached images: a TTImages_cache folder on external storage
 * when that storage is mounted, otherwise the app's own cache directory.
 */
package com.ixririx.pruksa.merchant;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileCache {

    private File cacheDir;

    public FileCache(Context context){
        //Find the dir to save cached images
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            cacheDir=new File(Environment.getExternalStorageDirectory(),"TTImages_cache");
        else
            cacheDir = context.getCacheDir();
        if(!cacheDir.exists())
            cacheDir.mkdirs();
    }



}
