/*
 * Points at a resource's file in the cache; getLocalPath gives the file's absolute path.
 */
package com.elvovia.ad.internal.cache;

import java.io.File;

/** キャッシュに保存されたリソースのファイル。 */
public class CachedFile {
    public final File file;

    public CachedFile(File file) {
        this.file = file;
    }

    public String getLocalPath() {
        return this.file.getAbsolutePath();
    }
}
