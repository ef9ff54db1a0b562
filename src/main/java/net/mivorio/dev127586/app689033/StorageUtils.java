package net.mivorio.dev127586.app689033;

import android.os.Environment;

public final class StorageUtils {
    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isWritable() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it counts as not writable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
