/*
 * Exercises the asset cache: files adopted under names derived from their URLs, trimming of the
 * least recently used files once the total passes 150 MB, re-creation of a deleted cache
 * directory, and the suffix taken from a URL.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FenreriaAssetCacheTest {
    private static final long MB16 = 16L * 1024 * 1024;

    private static String url(int i) {
        return "https://cdn.example/assets/pack" + i + ".png?v=3";
    }

    @Test
    public void adoptedFilesAreFoundAndTheOldestTrimmedPast150Mb() throws Exception {
        FenreriaAssetCache cache = FenreriaAssetCache.getInstance(RuntimeEnvironment.getApplication());
        File downloads = RuntimeEnvironment.getApplication().getFilesDir();
        // Timestamps start 100 s in the past and rise 1 s per file, so pack0 is the oldest and
        // pack9 the newest until a look-up touches one.
        long time = System.currentTimeMillis() - 100_000;
        for (int i = 0; i < 10; i++) {
            File file = new File(downloads, "download" + i);
            try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
                data.setLength(MB16);
            }
            file.setLastModified(time + i * 1000);
            File adopted = cache.adoptFile(url(i), file);
            if (i == 0) {
                // The name is the hex of the URL's String.hashCode plus the .png suffix; the ?v=3
                // query never reaches the name.
                assertEquals(Integer.toHexString(url(0).hashCode()) + ".png", adopted.getName());
            }
            if (i == 8) {
                // nine files are 144 MB: nothing trimmed; a look-up marks pack0 as just used
                assertNotNull(cache.getCachedFile(url(0)));
            }
        }
        // ten files are 160 MB: the oldest 40 % + 1 go, and pack0 is no longer among them
        assertNotNull(cache.getCachedFile(url(0)));
        // Trace: 40 % of 10 files is 4, plus 1 makes 5. Because pack0 was touched, the five oldest
        // are pack1 to pack5.
        for (int i = 1; i <= 5; i++) {
            assertNull(cache.getCachedFile(url(i)));
        }
        for (int i = 6; i < 10; i++) {
            assertNotNull(cache.getCachedFile(url(i)));
        }
    }

    @Test
    public void cacheDirIsMadeAgainWhenRemoved() {
        FenreriaAssetCache cache = FenreriaAssetCache.getInstance(RuntimeEnvironment.getApplication());
        File dir = new File(cache.getCacheDirPath());
        // File.delete removes only an empty directory, so the files go first.
        for (File file : dir.listFiles()) {
            file.delete();
        }
        assertTrue(dir.delete());
        assertTrue(new File(cache.getCacheDirPath()).isDirectory());
    }

    @Test
    public void suffixIsTheFileNamesOwn() {
        assertEquals(".png", FileNameDigest.getFileSuffix("https://cdn.example/a/b.png?v=1.2"));
        // The dot in the v1.2 directory is not a suffix, just as the 1.2 in the query above is
        // ignored.
        assertEquals("", FileNameDigest.getFileSuffix("https://cdn.example/v1.2/asset"));
    }
}
