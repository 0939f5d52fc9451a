/*
 * Plain holder for one crop tag's settings: id, bitmap, shape code, center, width, height, stroke
 * width, angle and edit mode. The constructor is private, so instances come from the static create
 * methods, which fix the shape code and set the center and size. Setters may then change any
 * field, including the shape, and values are stored without range checks apart from the angle
 * wrap.
 */
package dark.chen.com.imagestitcher.subscaleview.tagview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * @ClassName: CropView
 * @Description: 标签信息
 */
public class CropView {

    // 标签唯一标记
    private int id;


    private Bitmap bitmap;

    // 标签形状 1.矩形 2：圆形

    private int shape;

    private int centerX;

    private int centerY;
    // 宽度 px
    private int width;
    // 高度 px
    private int height;
    // 线段宽度
    private int strokeWidth;

    // 旋转角度
    private int angle;

    // 当前tag所处状态
    private int mode;

    /**
     * Has no members and SOURCE retention, so it only labels setMode's argument; any int is
     * accepted, not just MODE_EDIT or MODE_SETTLE.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ViewMode {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ViewShape {
    }

    // 编辑状态标签
    public static final int MODE_EDIT = 0;
    // 已封装标签
    public static final int MODE_SETTLE = 1;

    // 点角为rc的四边形
    public static final int SHAPE_RECTANGLE = 1;
    // 以r为半径的圓
    public static final int SHAPE_CIRCLE = 2;
    // 以w为边的三角形
    public static final int SHAPE_TRIANGLE = 4;
    // 以w,h为直径的椭圆
    public static final int SHAPE_OVAL = 5;
    // 以w为边的正方形
    public static final int SHAPE_SQUARE = 0;
    // 以r为半径的正三角形
    public static final int SHAPE_REGULAR_TRIANGLE = 3;


    /**
     * Starts each tag with a stroke width of 1, the square shape code 0 and edit mode, before a
     * factory overrides the shape.
     */
    private CropView() {
        strokeWidth = 1;
        shape = SHAPE_SQUARE;
        mode = MODE_EDIT;
    }

    /**
     * 生成Circle标签
     *
     * @param centerX 中心点
     * @param centerY 中心点
     * @param radius  半径
     */
    public static CropView createCircleTagView(int centerX, int centerY, int radius) {
        CropView tagView = new CropView();
        tagView.shape = SHAPE_CIRCLE;
        tagView.centerX = centerX;
        tagView.centerY = centerY;
        // Width and height hold the diameter: radius 15 gives 30 x 30.
        tagView.width = radius << 1;
        tagView.height = radius << 1;

        return tagView;
    }

    /**
     * 生成正方形 标签
     *
     * @param centerX 中心点
     * @param centerY 中心点
     * @param width   宽度
     * @param height  高度
     */
    public static CropView createSquareTagView(int centerX, int centerY, int width, int height) {
        // Width and height are stored as given and are not forced equal, so the square shape code
        // can carry a non-square size.
        CropView tagView = new CropView();
        tagView.shape = SHAPE_SQUARE;
        tagView.centerX = centerX;
        tagView.centerY = centerY;
        tagView.width = width;
        tagView.height = height;
        return tagView;
    }

    /**
     * 生成矩形标签
     *
     * @param centerX 中心点
     * @param centerY 中心点
     * @param width   宽度
     * @param height  高度
     */
    public static CropView createRectangleTagView(int centerX, int centerY, int width, int height) {
        CropView tagView = new CropView();
        tagView.shape = SHAPE_RECTANGLE;
        tagView.centerX = centerX;
        tagView.centerY = centerY;
        tagView.width = width;
        tagView.height = height;
        return tagView;
    }

    /**
     * 生成椭圆标签
     *
     * @param centerX 中心点
     * @param centerY 中心点
     * @param width   宽度
     * @param height  高度
     */
    public static CropView createOvalTagView(int centerX, int centerY, int width, int height) {
        // Stores the same fields as the rectangle factory; only the shape code, 5, differs.
        CropView tagView = new CropView();
        tagView.shape = SHAPE_OVAL;
        tagView.centerX = centerX;
        tagView.centerY = centerY;
        tagView.width = width;
        tagView.height = height;
        return tagView;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setImagePath(String path) {
        // BitmapFactory.decodeFile returns null when the path cannot be decoded, and that null
        // replaces any bitmap held before.
        setBitmap(BitmapFactory.decodeFile(path));
    }

    public void setShape(int shape) {
        this.shape = shape;
    }

    public int getShape() {
        return this.shape;
    }

    public void setCenterPoint(int x, int y) {
        this.centerX = x;
        this.centerY = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        // Java's % keeps the sign of the dividend: 370 becomes 10, 360 becomes 0 and -390 becomes
        // -30, so negative angles stay negative.
        this.angle = angle % 360;
    }

    public void setStrokeWidth(int px) {
        this.strokeWidth = px;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setMode(@ViewMode int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return this.mode;
    }
}
