/*
 * Public string keys shared across the module, each equal to its own lowercase name.
 */
package dark.chen.com.imagestitcher.constant;

/**
 * 模块开放的各种常量
 *
 */

public class Constant {

    public static final String MODE_ID = "mode_id";
    public static final String NOT_FIRST_LAUNCH = "not_first_launch";
}
