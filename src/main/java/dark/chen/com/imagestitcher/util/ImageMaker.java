/*
 * Stitches a list of photos into one tall JPEG on a background AsyncTask, and reports progress,
 * the saved path or an error code through a callback. A single shared instance keeps the photos,
 * callback, accumulated image and row offset between calls. Starting a new stitch therefore
 * cancels the running task first, and only the current task may report a cancellation or clear
 * that state. In overlap mode each image is trimmed at the point matched against the next one,
 * while in directory mode the images are simply stacked. A success clears the shared state, but a
 * failure keeps the photos and callback, so stitchDir can rerun them in stacking mode.
 */
package dark.chen.com.imagestitcher.util;

import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.StringDef;
import android.util.Log;
import android.widget.Toast;

import dark.chen.com.imagestitcher.App;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.iwf.photopicker.entity.Photo;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class ImageMaker {

    /**
     * Result rows are appended here in order; push_back needs every piece to share a column count
     * and type, which the resize step keeps.
     */
    private Mat matContainer;
    private StitchCallBack callBack;
    /**
     * Top row from which the current query image is copied, taken from the previous match's y and
     * reset to 0 at the start of each run.
     */
    private int offset = 0;
    private List<Photo> photos;
    /**
     * True stacks whole images; false trims overlaps using the point returned by
     * Stitcher.getKeyPoint.
     */
    private boolean isDir;
    private AsyncTask<Void, Integer, String> task;

    /**
     * Every error code starts with "error", which is how onPostExecute tells an error from a file
     * path.
     */
    public static final String ERROR_CANCELLED = "error_cancel";
    public static final String ERROR_PHOTO_NULL = "error_photo_null";
    public static final String ERROR_PIC_DAMAGE = "error_pic_damage";
    public static final String ERROR_TASK_CANCELLING = "error_task_cancelling";
    public static final String ERROR_NO_SAME = "error_no_same";
    public static final String ERROR_PARAM_NULL = "error_param_null";
    public static final String ERROR_SAVE_FAILED = "error_save_failed";

    public static final String JPEG = ".jpg";
    public static final String PNG = ".png";

    /**
     * Lint limits annotated values to these codes, and SOURCE retention keeps the annotation out
     * of class files.
     */
    @StringDef({ERROR_CANCELLED, ERROR_PHOTO_NULL, ERROR_PIC_DAMAGE, ERROR_TASK_CANCELLING,
            ERROR_NO_SAME, ERROR_PARAM_NULL, ERROR_SAVE_FAILED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorCode {}

    public interface StitchCallBack {
        /**
         * 拼接进度
         */
        void success(int curr, int total);

        void finished(String path);

        /**
         * @param error 错误码
         */
        void failed(String error);
    }

    /**
     * The holder class is loaded, and the instance built, only on the first getInstance call.
     */
    private static class SingletonHolder {
        static final ImageMaker INSTANCE = new ImageMaker();
    }

    public static ImageMaker getInstance() {
        return ImageMaker.SingletonHolder.INSTANCE;
    }

    /**
     * OpenCV native code is loaded once here; if loading fails, only a toast is shown and the
     * instance is still created.
     */
    private ImageMaker() {
        if (OpenCVLoader.initDebug()) {
            Log.i("OpenCV", "OpenCV loaded successfully");
        } else {
            Toast.makeText(App.context, "load opencv failure", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or fewer than two photos only shows a toast, and the callback is never called.
     */
    public void stitchImages(List<Photo> photos, boolean isDir, StitchCallBack callBack) {
        if (photos != null && photos.size() >= 2) {
            this.callBack = callBack;
            this.photos = photos;
            this.isDir = isDir;
            AsyncStitch();
        } else {
            ToastUtils.show(App.context, "请添加图片");
        }
    }

    /**
     * 该方法免只对文件夹有效
     */
    public void stitchDir() {
        // Reuses the photos and callback left by an earlier call, which remain set after a failure
        // but are cleared after a success or a cancellation, and forces stacking mode.
        if (photos != null && photos.size() > 1 && callBack != null) {
            this.isDir = true;
            AsyncStitch();
        }
    }

    /**
     * Cancelling with interruption makes onCancelled run instead of onPostExecute, and it reports
     * ERROR_CANCELLED and clears state.
     */
    public void stopStitch() {
        if (task != null) {
            task.cancel(true);
        }
    }

    private void AsyncStitch() {
        // The old task is cancelled, and because task is replaced right after, its onCancelled
        // sees task != this and leaves the new run's state alone.
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }

        task = new AsyncTask<Void, Integer, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String path;
                Mat scanMat, queryMat;
                if (photos != null) {
                    matContainer = new Mat();
                    offset = 0;
                    // The first photo is the initial query, and a zero width or height, which
                    // imread gives for an unreadable file, ends the run with ERROR_PIC_DAMAGE.
                    queryMat = Imgcodecs.imread(photos.get(0).path, Imgcodecs.CV_LOAD_IMAGE_COLOR);
                    if (queryMat.width() == 0 || queryMat.height() == 0) {
                        Log.e("ImageStitch error", "pic " + 1 + " height or width is 0");
                        return ERROR_PIC_DAMAGE;
                    }
                    Mat queryGRAY = new Mat();
                    // Progress counts loaded images from 1 up to photos.size().
                    publishProgress(1);
                    if (isCancelled()) return ERROR_TASK_CANCELLING;
                    for (int i = 1; i < photos.size(); i++) {
                        if (isCancelled()) return ERROR_TASK_CANCELLING;
                        scanMat = Imgcodecs.imread(photos.get(i).path, Imgcodecs.CV_LOAD_IMAGE_COLOR);

                        if (scanMat.width() == 0 || scanMat.height() == 0) {
                            Log.e("ImageStitch error", "pic " + (i + 1) + " height or width is 0");
                            return ERROR_PIC_DAMAGE;
                        }

                        // Each next image is scaled to the query's width with its aspect ratio
                        // kept: a 720 by 1280 image under a 1080-wide query gets ratio 1.5 and
                        // becomes 1080 by 1920. The scaled image becomes the next query, so every
                        // image ends up at the first image's width.
                        if (queryMat.cols() != scanMat.cols()) {
                            double scalingRatio = (queryMat.width() + 0.0f) / scanMat.width();
                            Imgproc.resize(scanMat, scanMat,
                                    new Size(queryMat.width(), scanMat.height() * scalingRatio));
                        }
                        if (isCancelled()) return ERROR_TASK_CANCELLING;
                        if (!isDir) {
                            Mat scanGRAY = new Mat();
                            Imgproc.cvtColor(scanMat, scanGRAY, Imgproc.COLOR_BGR2GRAY);

                            if (isCancelled()) return ERROR_TASK_CANCELLING;
                            Point point;
                            // Only the first pair treats a (0, 0) match as no overlap and fails
                            // with ERROR_NO_SAME; later pairs use whatever point comes back.
                            if (i == 1) {
                                queryGRAY = new Mat();
                                Imgproc.cvtColor(queryMat, queryGRAY, Imgproc.COLOR_BGR2GRAY);
                                point = Stitcher.getKeyPoint(queryGRAY, scanGRAY);
                                queryGRAY.release();
                                if (point.x == 0 && point.y == 0) return ERROR_NO_SAME;
                            } else {
                                if (isCancelled()) return ERROR_TASK_CANCELLING;
                                point = Stitcher.getKeyPoint(queryGRAY, scanGRAY);
                                queryGRAY.release();
                            }

                            if (isCancelled()) return ERROR_TASK_CANCELLING;
                            // The query is copied from row offset down to just above its last
                            // point.x rows: with 1000 rows, offset 150 and point.x 200, the strip
                            // starts at row 150 and is 649 rows tall.
                            Rect rect = new Rect(0, offset, queryMat.cols(),
                                    queryMat.rows() - offset - (int) point.x - 1);
                            matContainer.push_back(queryMat.submat(rect));
                            if (i == photos.size() - 1) {
                                // The last image keeps every row from point.y down.
                                Rect r = new Rect(0, (int) point.y, scanMat.cols(), (int) (scanMat.rows() - point.y));
                                matContainer.push_back(scanMat.submat(r));
                            } else {
                                // Otherwise the scanned image and its gray copy become the next
                                // query, which will be copied from row point.y.
                                offset = (int) point.y;
                                queryMat = scanMat;
                                queryGRAY = scanGRAY;
                            }
                        } else {
                            // Stacking mode pushes the first image once and then each next image
                            // whole.
                            if (i == 1)
                                matContainer.push_back(queryMat);
                            matContainer.push_back(scanMat);
                        }

                        publishProgress(i + 1);
                    }
                    if (isCancelled()) return ERROR_TASK_CANCELLING;
                    path = saveImage();
                } else {
                    path = ERROR_PHOTO_NULL;
                }

                return path;
            }

            @Override
            protected void onPostExecute(String imagePath) {
                if (callBack != null) {
                    // A result starting with "error" goes to failed and keeps the state for
                    // stitchDir; a path goes to finished and clears the state.
                    if (imagePath.substring(0, 5).equals("error")) {
                        callBack.failed(imagePath);
                    } else {
                        callBack.finished(imagePath);
                        clearData();
                    }
                }
            }

            @Override
            protected void onCancelled(String s) {
                // A task replaced by a newer one leaves the shared fields to that one.
                if (task != this) return;
                // For the current task, the cancellation is reported and the shared state is
                // cleared.
                if (callBack != null) callBack.failed(ERROR_CANCELLED);
                clearData();
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // The total is read from photos at each update.
                if (callBack != null) callBack.success(values[0], photos.size());
            }
        };
        task.execute();
    }

    /**
     * Releases the stitched image's native buffer and drops all per-run state, including the task
     * reference.
     */
    private void clearData() {
        offset = 0;
        photos = null;
        callBack = null;
        task = null;
        if (matContainer != null) {
            matContainer.release();
            matContainer = null;
        }
    }

    /**
     * @return 文件路径，回调或图片为空或保存失败时返回错误码
     */
    private String saveImage() {
        String path;
        // Without a callback or an accumulated image nothing is written, and ERROR_PARAM_NULL is
        // returned.
        if (callBack == null || matContainer == null) {
            Log.e("ImageStitch error", "save image error callback or pic is null");
            path = ERROR_PARAM_NULL;
        } else {
            // A null path, returned when the folder cannot be created, counts as a failed write;
            // the image is saved as JPEG at quality 50.
            path = getFilePath(JPEG);
            boolean flag = path != null && Imgcodecs.imwrite(path, matContainer, new MatOfInt(Imgcodecs.CV_IMWRITE_JPEG_QUALITY,
                    50));
            // The scan is requested only when the write succeeded; otherwise the failure is reported.
            if (flag) BroadcastHelper.updateMediaFile(path);
            else path = ERROR_SAVE_FAILED;
        }
        return path;
    }

    /**
     * 自动命名
     */
    private String getFilePath(String suffix) {
        return getFilePath(null, suffix);
    }

    /**
     * Files go into a subfolder of the public Pictures directory, created on demand; without a
     * name, the file name is JPG_ followed by a yyyyMMdd_HHmmss timestamp and the suffix.
     */
    private String getFilePath(String name, String suffix) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment
                .DIRECTORY_PICTURES), "火拼图库");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("火拼图库", "failed to create directory");
                return null;
            }
        }

        if (name != null) {
            return mediaStorageDir.getPath() + File.separator + name + suffix;
        } else {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
            return mediaStorageDir.getPath() + File.separator + "JPG_" + timeStamp + suffix;
        }
    }
}
