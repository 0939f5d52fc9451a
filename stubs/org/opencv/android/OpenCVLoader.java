package org.opencv.android;

import nu.pattern.OpenCV;

/**
 * Stand-in for the loader of OpenCV's Android SDK: loads the native library that the
 * org.openpnp:opencv jar ships for this machine.
 */
public class OpenCVLoader {

    /**
     * @return whether the native library loaded
     */
    public static boolean initDebug() {
        try {
            OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
