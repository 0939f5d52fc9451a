/*
 * Runs ImageMaker on overlapping shots and records what comes back through a callback. success
 * calls add "curr/total" to progress, and finished or failed sets result to the path or the error
 * code. stitch clears both, starts a run and idles the main looper until result is set. The tests
 * cover each stitch mode, the saved picture's folder, height and media-scan broadcast, the error
 * codes, a failed save, and a second run started over a running one.
 */
package dark.chen.com.imagestitcher.util;

import static dark.chen.com.imagestitcher.Pictures.cut;
import static dark.chen.com.imagestitcher.Pictures.idleUntil;
import static dark.chen.com.imagestitcher.Pictures.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;


import dark.chen.com.imagestitcher.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.iwf.photopicker.entity.Photo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageMakerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> progress = new ArrayList<>();
    private String result;

    private final ImageMaker.StitchCallBack callBack = new ImageMaker.StitchCallBack() {
        @Override
        public void success(int curr, int total) {
            progress.add(curr + "/" + total);
        }

        @Override
        public void finished(String path) {
            result = path;
        }

        @Override
        public void failed(String error) {
            result = error;
        }
    };

    private String stitch(List<Photo> photos) throws Exception {
        result = null;
        progress.clear();
        ImageMaker.getInstance().stitchImages(photos, false, callBack);
        idleUntil(() -> result != null);
        return result;
    }

    @Test
    public void eachModeFindsTheOverlapsAndSavesOneJpeg() throws Exception {
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "火拼图库");
        // Shots at 0, 150 and 300 overlap by 250 rows each, so every mode should find those
        // overlaps and save about 700 rows.
        for (int mode : new int[]{R.id.stitch_fast, R.id.stitch_great, R.id.stitch_normal}) {
            Stitcher.initMode(mode);
            String path = stitch(cut(tmp.getRoot(), 0, 150, 300));

            // The picture lands as a .jpg in the album folder under the public Pictures directory.
            assertEquals(album.getPath(), new File(path).getParent());
            assertTrue(path.endsWith(".jpg"));
            int height = rows(path);
            assertTrue("mode " + mode + " gave " + height + " rows", Math.abs(height - 700) <= 3);
            // One progress call per picture, counting from 1 to the total.
            assertEquals(List.of("1/3", "2/3", "3/3"), progress);
            // The latest broadcast asks the media scanner to index the saved file.
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            Intent scan = sent.get(sent.size() - 1);
            assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
            assertEquals(Uri.fromFile(new File(path)), scan.getData());
        }
    }

    @Test
    public void errors() throws Exception {
        // A single picture is refused before any run: a toast is shown and no callback fires.
        ImageMaker.getInstance().stitchImages(cut(tmp.getRoot(), 0), false, callBack);
        assertEquals("请添加图片", ShadowToast.getTextOfLatestToast());
        assertNull(result);

        List<Photo> damaged = cut(tmp.getRoot(), 0, 200, 400);
        // An empty file in place of the third shot cannot be decoded, so the run fails with
        // ERROR_PIC_DAMAGE.
        damaged.get(2).path = tmp.newFile("broken.png").getPath();
        assertEquals(ImageMaker.ERROR_PIC_DAMAGE, stitch(damaged));

        // Shots that share no rows give ERROR_NO_SAME.
        assertEquals(ImageMaker.ERROR_NO_SAME, stitch(cut(tmp.getRoot(), 400, 0)));
        // The failed runs leave no offset behind for the next one.
        assertEquals(600, rows(stitch(cut(tmp.getRoot(), 0, 200))), 3);
    }

    @Test
    public void aFailedSaveIsAnError() throws Exception {
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "火拼图库");
        // A file where the album goes: the picture cannot be written into it.
        assertTrue(album.createNewFile());
        assertEquals(ImageMaker.ERROR_SAVE_FAILED, stitch(cut(tmp.getRoot(), 0, 200)));
    }

    @Test
    public void aNewStitchReplacesTheRunningOne() throws Exception {
        // The first run is started without waiting; the second, with shots at 0 and 200, must
        // still report its own picture of 400 + 200 = 600 rows.
        ImageMaker.getInstance().stitchImages(cut(tmp.getRoot(), 0, 150, 300), false, callBack);
        assertEquals(600, rows(stitch(cut(tmp.getRoot(), 0, 200))), 3);
    }
}
