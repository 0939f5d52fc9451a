/*
 * Asks the system media scanner, through a broadcast sent with the application context, to scan
 * one file path so the file appears in media listings.
 */
package dark.chen.com.imagestitcher.util;

import android.content.Intent;
import android.net.Uri;

import dark.chen.com.imagestitcher.App;

import java.io.File;

public class BroadcastHelper {
    /**
     * 文件读取广播
     */
    public static void updateMediaFile(String filename) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(filename);
        Uri contentUri = Uri.fromFile(file);
        intent.setData(contentUri);
        App.context.sendBroadcast(intent);
    }
}
