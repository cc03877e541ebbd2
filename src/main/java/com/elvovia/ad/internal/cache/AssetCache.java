package com.elvovia.ad.internal.cache;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import com.elvovia.ad.internal.Charsets;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.media_config.MediaConfig;

/** 広告サーバーから読み込んだ広告とメディア設定、ダウンロードしたリソースのファイルを持つ。 */
public class AssetCache {
    public final File dir;
    public volatile State state = new State(null, null, 0L);

    public AssetCache(File dir) {
        this.dir = dir;
    }

    public State currentState() {
        return this.state;
    }

    public void update(MediaConfig mediaConfig, List<Ad> ads, long loadedAt) {
        this.state = new State(mediaConfig, ads, loadedAt);
    }

    /** A resource's file is named from its URL and keeps the URL's extension, which gives the MIME type. */
    public File fileFor(String url) {
        String name = UUID.nameUUIDFromBytes(url.getBytes(Charsets.UTF_8)).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return new File(this.dir, extension.isEmpty() ? name : name + "." + extension);
    }

    public CachedFile store(String url, byte[] data) throws IOException {
        File file = fileFor(url);
        this.dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return new CachedFile(file);
    }

    /** The cached file of the URL, or null when it was never stored. */
    public CachedFile find(String url) {
        File file = fileFor(url);
        return file.isFile() ? new CachedFile(file) : null;
    }

    public static class State {
        public final MediaConfig mediaConfig;
        /** Null until the first load from the ad server. */
        public final List<Ad> ads;
        public final long loadedAt;

        public State(MediaConfig mediaConfig, List<Ad> ads, long loadedAt) {
            this.mediaConfig = mediaConfig;
            this.ads = ads;
            this.loadedAt = loadedAt;
        }
    }
}
