package com.xs.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class AiUtil {
    public static File getFilesDir(Context context) {
        return context.getFilesDir();
    }

    /**
     * Megabytes free on the shared storage, where the offline resources are extracted.
     */
    public static long megabytesAvailable() {
        return Environment.getExternalStorageDirectory().getUsableSpace() / (1024 * 1024);
    }
}
