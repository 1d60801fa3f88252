package io.sentry.util;

import java.io.File;

/** Stand-in for Sentry's file utilities (not served). */
public final class c {
    /** Deletes file, with everything under it if it is a folder; true when it is gone. */
    public static boolean a(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                a(child);
            }
        }
        return file.delete() || !file.exists();
    }
}
