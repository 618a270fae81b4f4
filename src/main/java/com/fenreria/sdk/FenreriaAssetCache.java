/*
 * Keeps a size-capped file cache in an "adflyassets" folder, named by a hash of each source URL.
 * Files are moved in with adoptFile, which then trims the folder. getCachedFile looks a file up
 * and refreshes its modification time. trimCache deletes the least recently touched files first,
 * so frequently read files stay longest. The folder is held in a static field set by the single
 * instance's constructor.
 */
package com.fenreria.sdk;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class FenreriaAssetCache {
    private static FenreriaAssetCache instance = null;
    private static File cacheDir;


    // 150 MB
    private static long cacheMaxSize = 1024*1024*150;


    /**
     * The method is synchronized and also checks again inside a class lock. The first Context
     * passed fixes the cache folder; later contexts are ignored.
     */
    public static synchronized FenreriaAssetCache getInstance(Context context){

        if(instance == null){

            synchronized (FenreriaAssetCache.class){
                if(instance == null){
                    instance = new FenreriaAssetCache(context);
                }
            }
        }


        return instance;
    }

    private FenreriaAssetCache(Context context){
        super();

         // Prefers the internal cache directory and falls back to external cache storage only when
         // getCacheDir returns null.
         cacheDir = context.getCacheDir()==null?  new File(context.getExternalCacheDir(),"adflyassets") :new File(context.getCacheDir(), "adflyassets");

        if(cacheDir.getParentFile()!=null && !cacheDir.getParentFile().exists()){
            cacheDir.getParentFile().mkdir();
        }

        if(!cacheDir.exists()){
            cacheDir.mkdir();
        }


    }


    /**
     * Hex of the URL's hashCode plus the suffix from FileNameDigest; a hashCode of -1 gives
     * "ffffffff". URLs with equal hash codes and suffixes map to the same file.
     */
    public static String buildCacheFileName(String url){

        return Integer.toHexString(url.hashCode()) + FileNameDigest.getFileSuffix(url);
    }


    /**
     * Marks the file as just used, which moves it to the end of the trim order.
     */
    private synchronized void touch(File file){
        file.setLastModified(System.currentTimeMillis());
    }


    /**
     * Replaces any existing entry for the URL. It returns null when renameTo fails, for example
     * across file systems, and leaves the source file in place.
     */
    public File adoptFile(String url, File file){
        String fileName = buildCacheFileName(url);
        String localFenreriaPath = cacheDir + File.separator+fileName;
        File target = new File( localFenreriaPath);
        if(target.exists()) target.delete();
        if(file.renameTo(target)){
            trimCache();
            return target;
        }else return null;
    }



    public void trimCache(){
        synchronized (this){

            if(!cacheDir.exists()){
                return;
            }
            File[] files = cacheDir.listFiles();
            if(files == null) return;

            int dirSize = 0;

            for(int i=0;i < files.length; i++){
                dirSize+=files[i].length();
            }


            // Over 150 MB, it removes floor(0.4 × count) + 1 files: 10 files lose 5, and 1 file
            // loses 1, so the count never exceeds the array.
            if(dirSize > cacheMaxSize){
                // drop the oldest 40% of the files
                int removeCount = (int) ((0.4*files.length) + 1);
                // Sorts oldest modification time first, so the deletions hit the least recently
                // touched files.
                Arrays.sort(files, new CacheFileAgeComparator());
                for (int i = 0; i < removeCount; i++) {
                    files[i].delete();
                }

            }
        }

    }

    public File getCachedFile(String url){

        String fileName = buildCacheFileName(url);
        String localFenreriaPath = cacheDir + File.separator+fileName;
        File file = new File(localFenreriaPath);
        // A hit refreshes the timestamp so the file survives the next trim longer. A miss returns
        // null.
        if(file.exists()){
            touch(file);
            return file;
        }

        return null;
    }


    /**
     * Recreates the folder if it was removed since construction, then returns its absolute path.
     */
    public String getCacheDirPath(){
        if(cacheDir.getParentFile()!=null && !cacheDir.getParentFile().exists()){
            cacheDir.getParentFile().mkdir();
        }

        if(!cacheDir.exists()){
            cacheDir.mkdir();
        }

        return cacheDir.getAbsolutePath();
    }

    /**
     * Orders files by ascending lastModified; equal times compare as 0.
     */
    private static class CacheFileAgeComparator implements Comparator<File>{

        @Override
        public int compare(File file1, File file2) {
            if(file1.lastModified() > file2.lastModified()){
                return 1;
            }else if (file1.lastModified() == file2.lastModified()) {
                return 0;
            }

            return -1;
        }
    }


}
