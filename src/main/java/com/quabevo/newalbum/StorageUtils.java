package com.quabevo.newalbum;

import android.os.Environment;

final class StorageUtils {
    private StorageUtils() {
    }

    // True when external storage, which holds the downloaded audio, is mounted.
    static boolean isStorageAvailable() {
        // Read-only storage, MEDIA_MOUNTED_READ_ONLY, counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
