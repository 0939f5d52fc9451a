/*
 * Finds where two overlapping grayscale images join vertically, so a later step can stitch them.
 * initMode first writes the detector, extractor, matcher and threshold settings into the static
 * Mode fields, which every later call reads. getKeyPoint then runs over vertical column windows:
 * detectFeatures finds and describes key points in a window of each image's overlap band,
 * matchFeatures pairs and filters them, and the first pair whose image rows agree gives the
 * result.
 */
package dark.chen.com.imagestitcher.util;

import android.util.Log;

import dark.chen.com.imagestitcher.R;
import dark.chen.com.imagestitcher.model.Mode;

import java.util.LinkedList;

import org.opencv.core.Core;
import org.opencv.core.DMatch;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.features2d.DescriptorExtractor;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.FeatureDetector;
import org.opencv.imgproc.Imgproc;

public class Stitcher {

    /**
     * Picks one of three presets by view id; any id other than the two named ones gets the middle
     * preset. Each preset sets all seven mode-dependent fields, so no value from an earlier preset
     * survives.
     */
    public static void initMode(int whichMode) {
        switch (whichMode) {
            case R.id.stitch_fast:
                Mode.DETECTOR_TYPE = FeatureDetector.FAST;
                Mode.EXTRACTOR_TYPE = DescriptorExtractor.ORB;
                Mode.MATCH_WIDTH = 140;
                Mode.MATCH_HALF_WIDTH = 60;
                Mode.THRESHOLD_MAX = 10;
                Mode.DEVI_COUNT = 10;
                Mode.OFFSET_X = 3;
                Mode.MODE = 2;
                break;
            case R.id.stitch_great:
                Mode.DETECTOR_TYPE = FeatureDetector.DYNAMIC_GFTT;
                Mode.EXTRACTOR_TYPE = DescriptorExtractor.OPPONENT_ORB;
                Mode.MATCH_WIDTH = 180;
                Mode.MATCH_HALF_WIDTH = 80;
                Mode.THRESHOLD_MAX = 12;
                Mode.DEVI_COUNT = 35;
                Mode.OFFSET_X = 5;
                Mode.MODE = 4;
                break;
            default:
                Mode.DETECTOR_TYPE = FeatureDetector.FAST;
                Mode.EXTRACTOR_TYPE = DescriptorExtractor.OPPONENT_ORB;
                Mode.MATCH_WIDTH = 160;
                Mode.MATCH_HALF_WIDTH = 70;
                Mode.THRESHOLD_MAX = 15;
                Mode.DEVI_COUNT = 20;
                Mode.OFFSET_X = 4;
                Mode.MODE = 3;
                break;
        }
        // The matcher type and match distance are shared by all presets, so they are set after the
        // switch.
        Mode.MATCHER_TYPE = DescriptorMatcher.BRUTEFORCE_SL2;
        Mode.MATCH_DISTANCE = 15;
    }

    /**
     * Matches the bottom strip of the front image, half the behind image's height, against the top
     * half of the behind image. Returns (behind_end minus the front key point's strip y, the behind
     * key point's y) for the first match whose compared rows agree, or (0,0) if none does.
     */
    public static Point getKeyPoint(final Mat grayMatFront, final Mat grayMatBehind) {
        Mat descriptorFront = new Mat();
        Mat descriptorBehind = new Mat();

        int behind_start = 0;
        // Example: a 1000-row behind image and 1200-row front image give behind rows 0..499 and
        // front rows 700..1199.
        int behind_end = (grayMatBehind.rows() >> 1) - 1;
        int front_start = grayMatFront.rows() - (grayMatBehind.rows() >> 1);
        int front_end = grayMatFront.rows() - 1;

        // Number of column windows, rounded up and never below 1; 720 columns with MATCH_WIDTH 140
        // gives 5 + 1 = 6.
        int need_detect_times = Math.max(grayMatFront.cols() / Mode.MATCH_WIDTH + (grayMatFront.cols() % Mode.MATCH_WIDTH == 0 ? 0 : 1), 1);

        for (int i = 0; i < need_detect_times; i++)
        {
            Log.d("count time", i + "");
            MatOfKeyPoint points = detectFeatures(grayMatFront, descriptorFront, front_start, front_end, i);
            // descriptorFront and descriptorBehind are reused across windows; compute overwrites
            // them, so an empty result here skips only this window.
            if (descriptorFront.cols() <= 0) continue;

            MatOfKeyPoint pointsBehind = detectFeatures(grayMatBehind, descriptorBehind, behind_start, behind_end, i);
            if (descriptorBehind.cols() <= 0) continue;

            DMatch[] matches = matchFeatures(descriptorFront, descriptorBehind);

            for (DMatch d : matches)
            {
                if (d == null) continue;
                if (d.distance > Mode.MATCH_DISTANCE)
                    continue;
                // Key point x values are relative to the column window, and both images use the
                // same window for index i, so their x values can be compared directly.
                int offsetX = (int) Math.abs(points.toArray()[d.queryIdx].pt.x - pointsBehind.toArray()[d.trainIdx].pt.x);
                //判断偏移值
                if (offsetX > Mode.OFFSET_X)
                    continue;
                double frontLastAxisY = behind_end - points.toArray()[d.queryIdx].pt.y;
                double behindFirstAxisY = pointsBehind.toArray()[d.trainIdx].pt.y;

                Mat diffRow = new Mat();
                Rect rect1 = new Rect(0, (int)(grayMatFront.rows() - frontLastAxisY), grayMatFront.cols(), 1);
                Mat subRect1 = grayMatFront.submat(rect1);
                Rect rect2 = new Rect(0, (int)behindFirstAxisY + 1, grayMatBehind.cols(), 1);
                Mat subRect2 = grayMatBehind.submat(rect2);
                // absdiff needs both one-pixel rows to have the same size and type, so the two
                // images must share width and pixel type.
                Core.absdiff(subRect1, subRect2, diffRow);
                // Pixels differing by more than THRESHOLD_MAX become 255 and others 0, so
                // countNonZero gives the number of disagreeing pixels.
                Imgproc.threshold(diffRow, diffRow, Mode.THRESHOLD_MAX, 255.0d, Imgproc.THRESH_BINARY);
                int nonZeroCount = Core.countNonZero(diffRow);
                Log.d("nonZeroCount time", nonZeroCount + "");
                if (nonZeroCount <= Mode.DEVI_COUNT) {
                    return new Point(frontLastAxisY, behindFirstAxisY);
                }
            }
        }
        return new Point(0,0);
    }

    private static MatOfKeyPoint detectFeatures(Mat gray, Mat descriptor, int top, int bottom, int times) {
        int start, end;
        // An image no wider than MATCH_WIDTH is searched across its full width on every call.
        if (gray.cols() <= Mode.MATCH_WIDTH) {
            start = 0;
            end = gray.cols() - 1;
        } else {
            int center = gray.cols() >> 1;
            // Even calls move right from the center and odd calls move left. With 720 columns,
            // width 140 and half 60 (center 360): call 0 gives 300..420, call 1 gives 160..280,
            // call 2 gives 440..560.
            if (times % 2 == 0) {
                start = times / 2 * Mode.MATCH_WIDTH + center - Mode.MATCH_HALF_WIDTH;
                end = Math.min(times / 2 * Mode.MATCH_WIDTH + center + Mode.MATCH_HALF_WIDTH, gray.cols());
            } else {
                start = Math.max(center - (times / 2 + 1) * Mode.MATCH_WIDTH - Mode.MATCH_HALF_WIDTH, 0);
                end = center - (times / 2 + 1) * Mode.MATCH_WIDTH + Mode.MATCH_HALF_WIDTH;
            }
        }
        MatOfKeyPoint points = new MatOfKeyPoint();
        long time = System.currentTimeMillis();
        // Detector and extractor are built on each call from the current Mode settings, so
        // initMode must run before this.
        FeatureDetector featureDetector = FeatureDetector.create(Mode.DETECTOR_TYPE);
        featureDetector.detect(
                gray.submat(top, bottom, start, end),
                points
        );
        Log.d("feature detector e time", (System.currentTimeMillis() - time) + "");
        time = System.currentTimeMillis();
        DescriptorExtractor descriptorExtractor = DescriptorExtractor.create(Mode.EXTRACTOR_TYPE);
        descriptorExtractor.compute(
                gray.submat(top, bottom, start, end),
                points,
                descriptor
        );
        Log.d("extract e time", (System.currentTimeMillis() - time) + "");
        return points;
    }

    private static DMatch[] matchFeatures(Mat descriptorFront, Mat descriptorBehind) {
        MatOfDMatch matches = new MatOfDMatch();

        long time = System.currentTimeMillis();
        //计算相似程度
        DescriptorMatcher descriptorMatcher = DescriptorMatcher.create(Mode.MATCHER_TYPE);
        // Brute-force matching returns one best match in descriptorBehind for each descriptor in
        // descriptorFront.
        descriptorMatcher.match(descriptorFront, descriptorBehind, matches);
        Log.d("matcher e time", (System.currentTimeMillis() - time) + "");

        DMatch[] matchesArray = matches.toArray();
        double minDistance = Double.MAX_VALUE;

        LinkedList<DMatch> m = new LinkedList<>();
        int maxidx = 0;
        for (int i = 0; i < matchesArray.length; i++) {
            // An exact match is kept only if its query index is above every earlier kept exact
            // match's index, and goes to the head of the list, so the highest index is tried
            // first. It also sets minDistance to 0.
            if (matchesArray[i].distance == 0) {
                if (matchesArray[i].queryIdx > maxidx) {
                    maxidx = matchesArray[i].queryIdx;
                    m.add(0, matchesArray[i]);
                }
                minDistance = 0;
                continue;
            }
            // In MODE 4, only matches with strictly falling distances are appended; distances 8,
            // 5, 6, 3 keep 8, 5 and 3. In other modes, a nonzero match is kept only if it is the
            // last one and below 15.
            if (matchesArray[i].distance < (Mode.MODE == 4 ? minDistance : 15.0))
            {
                minDistance = matchesArray[i].distance;
                if (i == matchesArray.length - 1) {
                    m.add(matchesArray[i]);
                } else if (Mode.MODE == 4)
                    m.add(matchesArray[i]);
            }
        }

        return m.toArray(new DMatch[m.size()]);
    }
}
