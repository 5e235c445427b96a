package juz.amma.lengkap.juz.amma.lengkap;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's records, one per URL. It travels in intents (to {@link AudioCacheSaver}, from
 * {@link AudioCacheLoader}) as a Parcelable and is stored as a file by {@link #write}/{@link #read}.
 * A setter called for an unknown URL starts a record for it. The listener is not parcelled.
 */
public class AudioCacheMap implements CacheServiceProxy, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    private CacheItem record(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    private void notifyListener(String url, CacheItem.CacheState state) {
        if (listener != null) {
            listener.onStatusChanged(url, state);
        }
    }

    @Override
    public boolean isTracked(String url) {
        return items.containsKey(url);
    }

    @Override
    public boolean isCached(String url) {
        return getCacheItem(url).complete;
    }

    @Override
    public CacheItem.CacheState getStatus(String url) {
        return getCacheItem(url).state;
    }

    @Override
    public String getFilePath(String url) {
        return getCacheItem(url).path;
    }

    @Override
    public String getFileName(String url) {
        return new File(getFilePath(url)).getName();
    }

    @Override
    public String getCacheDirectory() {
        return Environment.getExternalStorageDirectory() + "/Android/data/juz.amma.lengkap.juz.amma.lengkap/cache/audio";
    }

    /** The same file for the same URL: a name-based UUID of the URL, with the URL's file extension. */
    @Override
    public String generateFilePath(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return getCacheDirectory() + "/" + UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8))
                + (extension.length() > 0 ? "." + extension : "");
    }

    @Override
    public CacheItem getCacheItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setProgress(String url, int progress) {
        record(url).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String url, int progress, CacheItem.CacheState status) {
        CacheItem item = record(url);
        item.progress = progress;
        item.state = status;
        notifyListener(url, status);
    }

    @Override
    public void setTargetPath(String url, String targetPath) {
        record(url).path = targetPath;
    }

    @Override
    public void setStatus(String url, CacheItem.CacheState status) {
        record(url).state = status;
        notifyListener(url, status);
    }

    @Override
    public void setComplete(String url, boolean complete) {
        record(url).complete = complete;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /** Writes every record to {@code out} (the cache file's format). */
    public void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.state.name());
            data.writeBoolean(item.complete);
            data.writeUTF(item.path);
            data.writeInt(item.progress);
        }
        data.flush();
    }

    /** Reads a map that {@link #write} wrote. */
    public static AudioCacheMap read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        AudioCacheMap map = new AudioCacheMap();
        for (int n = data.readInt(); n > 0; n--) {
            CacheItem item = map.record(data.readUTF());
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            item.complete = data.readBoolean();
            item.path = data.readUTF();
            item.progress = data.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.state.name());
            dest.writeInt(item.complete ? 1 : 0);
            dest.writeString(item.path);
            dest.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.record(in.readString());
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.complete = in.readInt() != 0;
                item.path = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
