/*
 * Holds a single compile-time flag, DEBUG_MODE, which is fixed at true.
 */
package dark.chen.com.imagestitcher.constant;

/**
 * 模块开放的各种常量
 *
 */

public class Preference {

    public static final boolean DEBUG_MODE = true;
}
