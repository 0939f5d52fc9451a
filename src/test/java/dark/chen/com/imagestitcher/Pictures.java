package dark.chen.com.imagestitcher;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import dark.chen.com.imagestitcher.util.ImageMaker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.IntStream;

import me.iwf.photopicker.entity.Photo;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/** Test pictures: a blurred-noise texture cut into overlapping screenshots. */
public class Pictures {

    /** Writes rows [from, from + 400) of a fresh 400-wide texture per start into dir. */
    public static List<Photo> cut(File dir, int... starts) {
        ImageMaker.getInstance(); // loads OpenCV
        Mat texture = new Mat(IntStream.of(starts).max().getAsInt() + 400, 400, CvType.CV_8UC3);
        Core.randu(texture, 0, 256);
        Imgproc.GaussianBlur(texture, texture, new Size(3, 3), 0);
        List<Photo> photos = new ArrayList<>();
        for (int i = 0; i < starts.length; i++) {
            String path = new File(dir, "shot" + i + "_" + System.nanoTime() + ".png").getPath();
            Imgcodecs.imwrite(path, texture.rowRange(starts[i], starts[i] + 400));
            photos.add(new Photo(i + 1, path, i));
        }
        return photos;
    }

    public static int rows(String path) {
        return Imgcodecs.imread(path).rows();
    }

    /** Idles the main looper, where AsyncTask results arrive, until done says so (60 s at most). */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
