/*
 * Holds one tag image as an original bitmap plus a display bitmap derived from it, on top of the
 * rect geometry kept by BaseRectView. setBitmap or setPath installs the original and sizes the
 * rects to it. reverse, the grow methods and outside callers set dirty flags, and getSBitmap
 * rebuilds the display bitmap by scaling and mirroring the original only when a flag is set.
 * rotate keeps radian within [0, 2π) and resizes the S rect to the rotated bounding box, while the
 * grow overrides route an edge drag to the base-class edge that faces that way at the current
 * angle. clear recycles and drops both bitmaps.
 */
package dark.chen.com.imagestitcher.subscaleview.tagview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.view.View;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Description:
 * 主要用于标签显示，可进行旋转，缩放，基于矩形操作
 * --------------------------< 标签类 >--------------------------
 *
 */

public class TagView extends BaseRectView {

    /**
     * restoreTag puts viewMode back to MODE_EDIT, the default.
     */
    public static final int MODE_EDIT = 0;
    public static final int MODE_SETTLE = 1;

    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_MIX = 1;
    public static final int TYPE_BLUR = 2;

    /**
     * A mirror state is a pair of flips: MIRROR_TL_TO_BR means both the horizontal and the
     * vertical flip are applied, which is how reverse composes them.
     */
    public static final int MIRROR_NONE = 0;
    public static final int MIRROR_L_TO_R = 1;
    public static final int MIRROR_T_TO_B = 2;
    public static final int MIRROR_TL_TO_BR = 3;  //左上角到右下角（对角线）

    public static final int ALIGN_CENTER_CENTER = 0;
    public static final int ALIGN_CENTER_TOP = 1;
    public static final int ALIGN_CENTER_BOTTOM = 2;
    public static final int ALIGN_LEFT_CENTER = 3;
    public static final int ALIGN_LEFT_TOP = 4;
    public static final int ALIGN_LEFT_BOTTOM= 5;
    public static final int ALIGN_RIGHT_CENTER = 6;
    public static final int ALIGN_RIGHT_TOP = 7;
    public static final int ALIGN_RIGHT_BOTTOM = 8;

    /*
     *   0 <= radian < 2*PI
     */
    public double radian = 0;   //text旋转角度
    public int alpha = 255;

    /**
     * Never altered by this class; every display bitmap is rebuilt from it, so mirroring and
     * resizing don't lose detail across repeated edits.
     */
    private Bitmap oBitmap;   //原始bitmap

    private Bitmap sBitmap;  //显示bitmap（该bitmap由oBitmap缩放/镜像处理而来）
    /**
     * sBitmap大小变化/文字改变/原始bitmap改变 都影响sBitmap
     */
    public boolean isSBitmapSizeChanged = false;
    /**
     * Any one of the three flags set makes the next getSBitmap call rebuild sBitmap, and that call
     * clears all three.
     */
    public boolean isSBitmapTextChanged = false;
    public boolean isSBitmapOriChanged = false;

    public String path;
    View parent;
    /**
     * Set by startDegree and overwritten by rotate with its last argument.
     */
    public double startRadian;

    private int viewMode = MODE_EDIT;  // 默认为编辑mode
    private int oBitmapMirrorMode = MIRROR_NONE; //默认为不镜像
    private int type = TYPE_IMAGE;  //默认为图片类型

    /**
     * 枚举常量（标签类型）
     */
    @IntDef({TYPE_IMAGE, TYPE_MIX,TYPE_BLUR})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ViewType {
    }

    /**
     * 枚举常量（标签模式）
     */
    @IntDef({MODE_EDIT, MODE_SETTLE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ViewMode {
    }


    /**
     * 枚举常量（对齐类型）
     */
    @IntDef({ALIGN_CENTER_CENTER, ALIGN_CENTER_TOP, ALIGN_CENTER_BOTTOM,
            ALIGN_LEFT_TOP,ALIGN_LEFT_BOTTOM,ALIGN_LEFT_CENTER,
            ALIGN_RIGHT_TOP,ALIGN_RIGHT_BOTTOM,ALIGN_RIGHT_CENTER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AlignType {
    }

    /**
     * 枚举常量（镜像类型）
     */
    @IntDef({MIRROR_NONE, MIRROR_L_TO_R, MIRROR_T_TO_B,MIRROR_TL_TO_BR,})
    @Retention(RetentionPolicy.SOURCE)
    public @interface MirrorMode {
    }

    /**
     * parent must be non-null, since most setters call parent.invalidate; the bitmaps stay null
     * until setBitmap or setPath runs.
     */
    public TagView(View parent) {
        this.parent = parent;
    }

    public TagView(View parent, Bitmap bitmap) {
        this(parent);
        setBitmap(bitmap);
    }

    public void setPath(@NonNull String path) {
        // The path is stored even when decoding fails.
        this.path = path;
        // decodeFile returns null for a file it cannot decode; the current bitmap is kept then.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) setBitmap(bitmap);
    }

    public void setBitmap(@NonNull Bitmap bitmap) {
        oBitmap = bitmap;
        // A mutable ARGB_8888 copy at the original size; no dirty flag is set, so getSBitmap
        // returns this copy until something changes.
        sBitmap = oBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The base rects start at the bitmap's pixel size, e.g. a 300×400 bitmap gives a
        // 0,0,300,400 rect.
        initRects(new RectF(0, 0, width, height));
    }

    /**
     * 获取sBitmap宽
     */
    public int getSBWidth() {
        return sBitmap.getWidth();
    }

    /**
     * 获取sBitmap高
     */
    public int getSBHeight() {
        return sBitmap.getHeight();
    }

    @Override
    public void setZoomMode(int zoomMode) {
        super.setZoomMode(zoomMode);
        // Redraw the parent so the new zoom mode shows at once.
        parent.invalidate();
    }

    /**
     * 设置标签模式
     */
    public void setTagMode(@ViewMode int viewMode) {
        this.viewMode = viewMode;
        parent.invalidate();
    }

    /**
     * 返回标签模式
     */
    public int getTagMode() {
        return viewMode;
    }

    @Override
    public void setRCenter(Point rCenter) {
        super.setRCenter(rCenter);
        parent.invalidate();
    }


    @Override
    public void restoreTag() {
        super.restoreTag();
        // Resets the display bitmap, mode, rotation and mirror state to match the untouched
        // original.
        sBitmap = oBitmap.copy(Bitmap.Config.ARGB_8888, true);
        viewMode = MODE_EDIT;
        radian = 0;
        oBitmapMirrorMode = MIRROR_NONE;
        parent.invalidate();
    }

    /**
     * 镜像
     */
    public void reverse(@MirrorMode int mirrorMode) {
        // Applying a flip toggles it: from MIRROR_L_TO_R, adding MIRROR_T_TO_B gives
        // MIRROR_TL_TO_BR, and adding MIRROR_TL_TO_BR leaves MIRROR_T_TO_B; the default branches,
        // reached by repeating the current mode or passing MIRROR_NONE, return to MIRROR_NONE.
        switch (oBitmapMirrorMode) {
            case MIRROR_L_TO_R:
                switch (mirrorMode) {
                    case MIRROR_T_TO_B:
                        oBitmapMirrorMode = MIRROR_TL_TO_BR;
                        break;
                    case MIRROR_TL_TO_BR:
                        oBitmapMirrorMode = MIRROR_T_TO_B;
                        break;
                    default:
                        oBitmapMirrorMode = MIRROR_NONE;
                        break;
                }
                break;
            case MIRROR_T_TO_B:
                switch (mirrorMode) {
                    case MIRROR_L_TO_R:
                        oBitmapMirrorMode = MIRROR_TL_TO_BR;
                        break;
                    case MIRROR_TL_TO_BR:
                        oBitmapMirrorMode = MIRROR_L_TO_R;
                        break;
                    default:
                        oBitmapMirrorMode = MIRROR_NONE;
                        break;
                }
                break;
            case MIRROR_TL_TO_BR:
                switch (mirrorMode) {
                    case MIRROR_L_TO_R:
                        oBitmapMirrorMode = MIRROR_T_TO_B;
                        break;
                    case MIRROR_T_TO_B:
                        oBitmapMirrorMode = MIRROR_L_TO_R;
                        break;
                    default:
                        oBitmapMirrorMode = MIRROR_NONE;
                        break;
                }
                break;
            case MIRROR_NONE:
            default:
                oBitmapMirrorMode = mirrorMode;
                break;
        }
        // The mirror is applied lazily in getSBitmap, not here.
        isSBitmapOriChanged = true;
        parent.invalidate();
    }

    /**
     * 获取原始bitmap
     */
    public Bitmap getOBitmap() {
        return oBitmap;
    }

    /**
     * 获取显示用的bitmap （调整大小和不同类型的显示--原始/镜像--）
     */
    public Bitmap getSBitmap() {


        // The flags are cleared before rebuilding, so one call handles any mix of size, text and
        // mirror changes.
        if (isSBitmapOriChanged || isSBitmapSizeChanged || isSBitmapTextChanged) {
            isSBitmapSizeChanged = false;
            isSBitmapTextChanged = false;
            isSBitmapOriChanged = false;

            // A zero R size falls back to 3 so the scale factor never becomes zero.
            float w = (getRWidth() == 0 ? 3 : getRWidth());
            float h = (getRHeight() == 0 ? 3 : getRHeight());

            // Scale relative to the original, e.g. R width 200 over a 100-pixel original gives 2.0
            // and a 200-pixel result.
            float wRatio = w / oBitmap.getWidth();
            float hRatio = h / oBitmap.getHeight();

            // A negative scale on an axis flips the image on that axis; Bitmap.createBitmap places
            // the transformed result in positive bounds, so the size stays the same.
            switch (oBitmapMirrorMode) {
                case MIRROR_L_TO_R:
                    wRatio = -wRatio;
                    break;
                case MIRROR_T_TO_B:
                    hRatio = -hRatio;
                    break;
                case MIRROR_TL_TO_BR:
                    hRatio = -hRatio;
                    wRatio = -wRatio;
                    break;
                default: break;
            }

            Matrix m = new Matrix();
            m.postScale(wRatio, hRatio);
            sBitmap = Bitmap.createBitmap(oBitmap, 0, 0, oBitmap.getWidth(), oBitmap.getHeight(), m, true);
        }
        // Except in ZOOM_FREE_4_EDGE, the R rect follows the rebuilt bitmap size.
        if (zoomMode != ZOOM_FREE_4_EDGE) {
            // Keeps the R rect at the rebuilt bitmap's exact pixel size, which can differ from R
            // by rounding; in ZOOM_FREE_4_EDGE the rect is left as the user set it.
            setRRectSize(sBitmap.getWidth(), sBitmap.getHeight());
        }
        return sBitmap;
    }

    /**
     * 开始旋转，记录当前角度
     */
    public void startDegree(double startRadian) {
        this.startRadian = startRadian;
    }

    /**
     * 根据当前角度计算旋转角度
     */
    public void rotate(double endDegree) {

        // The argument is subtracted as a step from the current angle, e.g. radian 0.1 minus 0.3
        // gives -0.2, which wraps to 2π-0.2 ≈ 6.08; radian 6.2 minus -0.2 gives 6.4, which the
        // modulo brings to ≈ 0.12.
        radian -= endDegree;

        if (radian < 0) {
            radian = radian + 2 * Math.PI;
        } else {
            radian = radian % (2 * Math.PI);
        }

        // The bounding box has to grow or shrink with every angle change.
        resizeSRect();

        startRadian = endDegree;
    }

    @Override
    protected void resizeSRect() {
        PointF sRectSize = getRotateSRectWidthHeight();
        setSRectSize(sRectSize.x, sRectSize.y);
    }

    /**
     * 获取当前标签旋转后的外接矩形大小
     */
    private PointF getRotateSRectWidthHeight() {

        // Both diagonals of the unrotated R rect are turned by radian; the wider of their
        // horizontal projections is the box width and the taller of their vertical ones is the box
        // height.
        int sw = getRWidth();
        int sh = getRHeight();

        double diagonal = getSBitmapDiagonal(sw, sh);
        double oldRadian = getIncludeAngle(sw, sh);
        double width;
        double height;

        // Example for 300×400: the diagonal is 500 and the included angle is acos(0.6) ≈ 0.927. At
        // radian 0 both cosines are 0.6 and both sines 0.8, giving 300×400; at radian π/2 they
        // give 400×300.
        double c1 = Math.max(Math.abs(Math.cos(radian + oldRadian)), Math.abs(Math.cos(Math.PI - oldRadian + radian)));
        double c2 = Math.max(Math.abs(Math.sin(radian + oldRadian)), Math.abs(Math.sin(Math.PI - oldRadian + radian)));

        width = diagonal * c1;   //新的显示区域QE宽度
        height = diagonal * c2;  //新的显示区域QE高度
        // Rounded to the nearest whole pixel.
        return new PointF((float) Math.abs(Math.rint(width)), (float) Math.abs(Math.rint(height)));
    }

    /**
     * 获取QA、PC的夹角
     */
    private double getIncludeAngle(int sw, int sh) {
        double diagonal = getSBitmapDiagonal(sw, sh);
        // The angle between the diagonal and the width side, in [0, π/2]; when both sides are 0
        // the diagonal is 0 and the result is NaN.
        return Math.acos(sw / diagonal);
    }


    /**
     * 获取图片对角线长度（以QA PC为邻边的对角线长度）
     */
    private double getSBitmapDiagonal(int sw, int sh) {
        return Math.hypot(sw, sh);
    }

    /**
     * 图片的宽高比率
     */
    public float getSBitmapRatio() {
        return (sBitmap.getWidth() + 0f) / sBitmap.getHeight();
    }

    /**
     * The handle the user drags is a screen edge, but the base class resizes unrotated edges, so
     * the handle is mapped by quarter turn.
     */
    @Override
    public void growUpXR(int deltaVector, PointF newPointF) {


        // Once the tag is rotated, ZOOM_FREE_4_EDGE drops to ZOOM_FREE_2_EDGE.
        if (radian != 0 && zoomMode == ZOOM_FREE_4_EDGE) {
            zoomMode = ZOOM_FREE_2_EDGE;
        }

        // Quadrants are centred on 0, π/2, π and 3π/2; e.g. at radian π/2 the screen-right edge is
        // the rect's top, so a drag of +10 becomes growUpYT(-10).
        if (radian <= Math.PI * 1 / 4.0 || radian > Math.PI * 7 / 4.0) {
            super.growUpXR(deltaVector, newPointF);
        } else if (radian > Math.PI * 1 / 4.0 && radian <= Math.PI * 3 / 4.0) {
            super.growUpYT(-deltaVector, newPointF);
        } else if (radian > Math.PI * 3 / 4.0 && radian <= Math.PI * 5 / 4.0) {
            super.growUpXL(-deltaVector, newPointF);
        } else if (radian > Math.PI * 5 / 4.0 && radian <= Math.PI * 7 / 4.0) {
            super.growUpYB(deltaVector, newPointF);
        }
        // The display bitmap is rescaled to the new R size on the next getSBitmap call.
        isSBitmapSizeChanged = true;
    }

    @Override
    public void growUpXL(int deltaVector, PointF newPointF) {


        if (radian != 0 && zoomMode == ZOOM_FREE_4_EDGE) {
            zoomMode = ZOOM_FREE_2_EDGE;
        }

        // Same quadrant split as growUpXR; at radian π the screen-left edge is the rect's right,
        // with the drag reversed.
        if (radian <= Math.PI * 1 / 4.0 || radian > Math.PI * 7 / 4.0) {
            super.growUpXL(deltaVector, newPointF);
        } else if (radian > Math.PI * 1 / 4.0 && radian <= Math.PI * 3 / 4.0) {
            super.growUpYB(-deltaVector, newPointF);
        } else if (radian > Math.PI * 3 / 4.0 && radian <= Math.PI * 5 / 4.0) {
            super.growUpXR(-deltaVector, newPointF);
        } else if (radian > Math.PI * 5 / 4.0 && radian <= Math.PI * 7 / 4.0) {
            super.growUpYT(deltaVector, newPointF);
        }
        isSBitmapSizeChanged = true;
        touchStartPointF.set(newPointF);
    }

    @Override
    public void growUpYT(int deltaVector, PointF newPointF) {


        if (radian != 0 && zoomMode == ZOOM_FREE_4_EDGE) {
            zoomMode = ZOOM_FREE_2_EDGE;
        }

        // At radian π/2 the screen-top edge is the rect's left edge, taking the same delta.
        if (radian <= Math.PI * 1 / 4.0 || radian > Math.PI * 7 / 4.0) {
            super.growUpYT(deltaVector, newPointF);
        } else if (radian > Math.PI * 1 / 4.0 && radian <= Math.PI * 3 / 4.0) {
            super.growUpXL(deltaVector, newPointF);
        } else if (radian > Math.PI * 3 / 4.0 && radian <= Math.PI * 5 / 4.0) {
            super.growUpYB(-deltaVector, newPointF);
        } else if (radian > Math.PI * 5 / 4.0 && radian <= Math.PI * 7 / 4.0) {
            super.growUpXR(-deltaVector, newPointF);
        }
        isSBitmapSizeChanged = true;
        touchStartPointF.set(newPointF);
    }

    @Override
    public void growUpYB(int deltaVector, PointF newPointF) {

        if (radian != 0 && zoomMode == ZOOM_FREE_4_EDGE) {
            zoomMode = ZOOM_FREE_2_EDGE;
        }

        // At radian 3π/2 the screen-bottom edge is the rect's left edge, taking the negated delta.
        if (radian <= Math.PI * 1 / 4.0 || radian > Math.PI * 7 / 4.0) {
            super.growUpYB(deltaVector, newPointF);
        } else if (radian > Math.PI * 1 / 4.0 && radian <= Math.PI * 3 / 4.0) {
            super.growUpXR(deltaVector, newPointF);
        } else if (radian > Math.PI * 3 / 4.0 && radian <= Math.PI * 5 / 4.0) {
            super.growUpYT(-deltaVector, newPointF);
        } else if (radian > Math.PI * 5 / 4.0 && radian <= Math.PI * 7 / 4.0) {
            super.growUpXL(-deltaVector, newPointF);
        }
        isSBitmapSizeChanged = true;
        touchStartPointF.set(newPointF);
    }

    /**
     * 清空
     */
    public void clear() {

        // The null checks let clear run again after an earlier clear or before any bitmap is set.
        if (oBitmap != null) {
            oBitmap.recycle();
        }
        if (sBitmap != null) {
            sBitmap.recycle();
        }
        oBitmap = null;
        sBitmap = null;
    }
}
