/*
 * Global stitching settings: the OpenCV feature detector, descriptor extractor and matcher type
 * codes, plus numeric tuning values. Every field is static and not final, so any code can change
 * them at runtime.
 */
package dark.chen.com.imagestitcher.model;

import org.opencv.features2d.DescriptorExtractor;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.FeatureDetector;

/**
 * 图像拼接模式
 *
 */

public class Mode {

    public static int MODE = 3;
    public static int DETECTOR_TYPE = FeatureDetector.FAST;
    public static int EXTRACTOR_TYPE = DescriptorExtractor.OPPONENT_ORB;
    public static int MATCHER_TYPE = DescriptorMatcher.BRUTEFORCE_SL2;

    public static int MATCH_WIDTH = 140;
    /**
     * Computed once when the class loads (140 >> 1 = 70); assigning MATCH_WIDTH later does not
     * update it.
     */
    public static int MATCH_HALF_WIDTH = MATCH_WIDTH >> 1;
    public static int MATCH_DISTANCE = 15;
    public static int THRESHOLD_MAX = 15;
    public static int DEVI_COUNT = 20;
    public static int OFFSET_X = 4;
}
