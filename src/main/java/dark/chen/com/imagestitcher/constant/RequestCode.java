/*
 * Four distinct request codes numbered 0 to 3; a new code needs a value not already used.
 */
package dark.chen.com.imagestitcher.constant;

/**
 * 定义页面跳转请求码
 *
 */

public class RequestCode {

    public static final int IMAGE_ONE = 0;
    public static final int IMAGE_TWO = 1;
    public static final int GIF_VIEWER = 2;
    public static final int FETCH_IMAGE = 3;
}
