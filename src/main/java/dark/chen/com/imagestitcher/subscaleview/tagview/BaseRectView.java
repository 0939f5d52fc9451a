/*
 * Keeps an editable rectangle tag as four RectF values and moves or resizes it from touch deltas.
 * initRects stores oRect and copies it into sRect and rRect. Drags change rRect through
 * moveDeltaDis and the growUp methods, and the subclass resizeSRect then derives sRect from rRect.
 * The growUp methods use zoomMode to pick which edges move and keep sRect at least MIN_WIDTH by
 * MIN_HEIGHT. When they succeed they copy the touch into touchStartPointF, which
 * setTouchStartPoint must set before any drag.
 */
package dark.chen.com.imagestitcher.subscaleview.tagview;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * @ClassName: BaseRectView
 * @Description: 矩形tag 基类
 */
public abstract class BaseRectView {


    public boolean visible = true;

    public static final int MIN_WIDTH = 30;
    public static final int MIN_HEIGHT = 30;

    public boolean consumeTouch;
    @ZoomMode
    protected int zoomMode = ZOOM_UNIFORM;

    public static final int ZOOM_UNIFORM = 0;
    public static final int ZOOM_FREE_2_EDGE = 1;
    public static final int ZOOM_FREE_4_EDGE = 2;


    /**
     * Has no members and SOURCE retention, so it only labels values; an int outside the three
     * ZOOM_ constants makes growUp calls hit default and move no edge.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ZoomMode {
    }

    // 虚拟Rect
    public RectF vRect;
    // 原始Rect
    public RectF oRect;

    // 实际Rect
    public RectF sRect;
    public RectF rRect;
    // sRect 宽高比
    private float sRatio;

    public PointF touchStartPointF;

    /**
     * Spans are rounded with Math.rint, which sends .5 ties to the even value: 30.5 reads as 30
     * and 31.5 as 32.
     */
    public int getOWidth() {
        return (int) Math.rint(oRect.right - oRect.left);
    }

    public int getOHeight() {
        return (int) Math.rint(oRect.bottom - oRect.top);
    }

    public int getRWidth() {
        return (int) Math.rint(rRect.right - rRect.left);
    }

    public int getRHeight() {
        return (int) Math.rint(rRect.bottom - rRect.top);
    }

    public int getSWidth() {
        return (int) Math.rint(sRect.right - sRect.left);
    }

    public int getSHeight() {
        return (int) Math.rint(sRect.bottom - sRect.top);
    }

    /**
     * Float division, so a 200 by 100 sRect gives 2.0; a zero height gives Infinity or NaN instead
     * of an exception.
     */
    public float getSRectRatio() {
        return getSWidth() * 1.f / getSHeight();
    }

    public Point getRCenterPoint() {
        // The cast applies before the shift, so the rounded sum is floor-halved: 10.4 plus 21.3 is
        // 31.7, which rounds to 32 and gives 16; a sum of -3 gives -2.
        int centerX = (int) Math.rint(rRect.right + rRect.left) >> 1;
        int centerY = (int) Math.rint(rRect.bottom + rRect.top) >> 1;
        return new Point(centerX, centerY);
    }

    protected void initRects(RectF oRect) {
        this.oRect = oRect;
        // Copies keep later edits from altering oRect, which restoreTag rebuilds from. sRatio must
        // be read after sRect is set.
        sRect = new RectF(oRect);
        rRect = new RectF(oRect);
        vRect = new RectF();
        sRatio = getSRectRatio();
    }

    /**
     * 设置缩放种类
     *
     * @param zoom ZOOM_UNIFORM || ZOOM_FREE_2_EDGE || ZOOM_FREE_4_EDGE
     */
    public void setZoomMode(@ZoomMode int zoom) {
        this.zoomMode = zoom;
    }

    /**
     * set Rect center as  Point
     */
    public void setRCenter(Point sPoint) {
        Point sCenter = getRCenterPoint();
        int deltaX = sPoint.x - sCenter.x;
        int deltaY = sPoint.y - sCenter.y;
        rRect.set(
                rRect.left + deltaX,
                rRect.top + deltaY,
                rRect.right + deltaX,
                rRect.bottom + deltaY);
    }

    /**
     * 调整 rRect Size 原有中心不变
     */
    public void setRRectSize(int w, int h) {
        Point centerP = getRCenterPoint();
        // Half sizes are floored, so odd sizes lose a pixel: w 31 gives a half of 15 and a final
        // width of 30 around the same center.
        int deltaX = w >> 1;
        int deltaY = h >> 1;
        rRect.set(
                centerP.x - deltaX,
                centerP.y - deltaY,
                centerP.x + deltaX,
                centerP.y + deltaY);
    }

    /**
     * 调整 sRect Size 原有中心不变
     */
    public void setSRectSize(float w, float h) {
        // Float halving keeps the requested size exactly, but the rect is centered on rRect's
        // center, not on sRect's own.
        Point centerP = getRCenterPoint();
        float deltaX = w / 2;
        float deltaY = h / 2;
        sRect.set(
                centerP.x - deltaX,
                centerP.y - deltaY,
                centerP.x + deltaX,
                centerP.y + deltaY);
    }

    /**
     * 原始状态 还原
     */
    public void restoreTag() {
        // Fresh copies keep oRect unedited; sRatio is re-read and the mode returns to uniform,
        // while vRect and touchStartPointF stay as they were.
        sRect = new RectF(oRect);
        rRect = new RectF(oRect);
        sRatio = getSRectRatio();
        this.zoomMode = ZOOM_UNIFORM;
    }

    /**
     * 设置触摸起始位置
     */
    public void setTouchStartPoint(PointF pointf) {
        this.touchStartPointF = pointf;
    }

    /**
     * 矩形在当前Matrix状态下的 移动
     */
    public void moveDeltaDis(int deltaX, int deltaY, PointF touchPointF) {
        rRect.set(rRect.left + deltaX,
                rRect.top + deltaY,
                rRect.right + deltaX,
                rRect.bottom + deltaY);
        // sRect must follow rRect now because every size guard reads sRect.
        resizeSRect();
        touchStartPointF.set(touchPointF);
    }

    /**
     * 矩形的 R 缩放 按当前缩放模式
     *
     * @param deltaX         X 正向移动距离
     * @param touchPointF    触摸点
     */
    public void growUpXR(int deltaX, PointF touchPointF) {
        // No case breaks, so control falls through. ZOOM_UNIFORM moves all four edges,
        // ZOOM_FREE_2_EDGE moves left and right, and ZOOM_FREE_4_EDGE moves only the right edge.
        // With a 200 by 100 sRect, sRatio is 2 and deltaX 10 gives deltaY 5. Top moves -5, bottom
        // +5, left -10 and right +10, so the result is 220 by 110.
        switch (zoomMode) {
            case ZOOM_UNIFORM:
                // Growth always passes, but a shrink must leave width minus twice deltaX at
                // MIN_WIDTH or more: width 50 allows deltaX -10 (30) and refuses -11 (28).
                if (deltaX > 0 || getSWidth() + (deltaX << 1) >= MIN_WIDTH) {
                    // Uses the stored sRatio, rounded to whole pixels, so repeated uniform drags
                    // scale from the same ratio rather than from the rounded current size.
                    int deltaY = (int) Math.rint(deltaX / sRatio);
                    if (deltaY > 0 || getSHeight() + (deltaY << 1) >= MIN_HEIGHT) {
                        growYT(-deltaY);
                        growYB(deltaY);
                    } else {
                        // An early return skips resizeSRect and leaves touchStartPointF at the
                        // last accepted point.
                        return;
                    }
                } else {
                    return;
                }
            case ZOOM_FREE_2_EDGE:
                if (deltaX > 0 || getSWidth() + (deltaX << 1) >= MIN_WIDTH) {
                    growXL(-deltaX);
                } else {
                    return;
                }
            case ZOOM_FREE_4_EDGE:
                growXR(deltaX);
            default:
                break;
        }
        resizeSRect();
        // Free modes change the aspect, so the ratio is re-read for later uniform drags; uniform
        // mode keeps its stored ratio.
        if (zoomMode != ZOOM_UNIFORM)
            sRatio = getSRectRatio();
        touchStartPointF.set(touchPointF);
    }

    /**
     * 矩形的 L 缩放 按当前缩放模式
     *
     * @param deltaX         X 正向移动距离
     * @param touchPointF    触摸点
     */
    public void growUpXL(int deltaX, PointF touchPointF) {
        switch (zoomMode) {
            case ZOOM_UNIFORM:
                // Mirrors growUpXR: a positive deltaX moves the left edge right and shrinks the
                // rect, so the test is reversed and the top moves down while the bottom moves up.
                if (deltaX < 0 || getSWidth() - (deltaX << 1) >= MIN_WIDTH) {
                    int deltaY = (int) Math.rint(deltaX / sRatio);
                    if (deltaY < 0 || getSHeight() - (deltaY << 1) >= MIN_HEIGHT) {
                        growYT(deltaY);
                        growYB(-deltaY);
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case ZOOM_FREE_2_EDGE:
                if (deltaX < 0 || getSWidth() - (deltaX << 1) >= MIN_WIDTH) {
                    growXR(-deltaX);
                } else {
                    return;
                }
            case ZOOM_FREE_4_EDGE:
                growXL(deltaX);
            default:
                break;
        }
        resizeSRect();
        if (zoomMode != ZOOM_UNIFORM)
            sRatio = getSRectRatio();
        touchStartPointF.set(touchPointF);
    }

    /**
     * 矩形的 T 缩放 按当前缩放模式
     *
     * @param deltaY         Y 正向移动距离
     * @param touchPointF    触摸点
     */
    public void growUpYT(int deltaY, PointF touchPointF) {
        switch (zoomMode) {
            case ZOOM_UNIFORM:
                if (deltaY < 0 || getSHeight() - (deltaY << 1) >= MIN_HEIGHT) {
                    // Vertical drags scale the horizontal change by sRatio: with sRatio 2 and
                    // deltaY 5, the left and right sides each move 10 inward.
                    int deltaX = (int) Math.rint(deltaY * sRatio);
                    if (deltaX < 0 || getSWidth() - (deltaX << 1) >= MIN_WIDTH) {
                        growXR(-deltaX);
                        growXL(deltaX);
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case ZOOM_FREE_2_EDGE:
                if (deltaY < 0 || getSHeight() - (deltaY << 1) >= MIN_HEIGHT) {
                    growYB(-deltaY);
                } else {
                    return;
                }
            case ZOOM_FREE_4_EDGE:
                growYT(deltaY);
            default:
                break;
        }

        resizeSRect();
        if (zoomMode != ZOOM_UNIFORM)
            sRatio = getSRectRatio();
        touchStartPointF.set(touchPointF);
    }

    /**
     * 矩形的 B 缩放 按当前缩放模式
     *
     * @param deltaY         Y 正向移动距离
     * @param touchPointF    触摸点
     */
    public void growUpYB(int deltaY, PointF touchPointF) {
        switch (zoomMode) {
            case ZOOM_UNIFORM:
                if (deltaY > 0 || getSHeight() + (deltaY << 1) >= MIN_HEIGHT) {
                    int deltaX = (int) Math.rint(deltaY * sRatio);
                    if (deltaX > 0 || getSWidth() + (deltaX << 1) >= MIN_WIDTH) {
                        growXR(deltaX);
                        growXL(-deltaX);
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case ZOOM_FREE_2_EDGE:
                if (deltaY > 0 || getSHeight() + (deltaY << 1) >= MIN_HEIGHT) {
                    growYT(-deltaY);
                } else {
                    return;
                }
            case ZOOM_FREE_4_EDGE:
                growYB(deltaY);
            default:
                break;
        }

        resizeSRect();
        if (zoomMode != ZOOM_UNIFORM)
            sRatio = getSRectRatio();
        touchStartPointF.set(touchPointF);
    }

    /**
     * Subclasses derive sRect from rRect here; this runs after every move and after each growUp
     * call that isn't refused.
     */
    protected abstract void resizeSRect();

    private void growXR(int deltaX) {
        // Each edge helper measures the new span against sRect as it was before the call, since
        // only resizeSRect changes sRect. It also needs the rRect span to stay above 3, and if
        // either test fails the edge stays put without notice.
        if (getSWidth() + deltaX > MIN_WIDTH) {
            if (getRWidth() + deltaX > 3) {
                rRect.right = rRect.right + deltaX;
            }
        }
    }

    private void growXL(int deltaX) {
        if (getSWidth() - deltaX > MIN_WIDTH) {
            if (getRWidth() - deltaX > 3) {
                rRect.left = rRect.left + deltaX;
            }
        }
    }

    private void growYB(int deltaY) {
        if (getSHeight() + deltaY > MIN_HEIGHT) {
            if (getRHeight() + deltaY > 3) {
                rRect.bottom = rRect.bottom + deltaY;
            }
        }
    }

    private void growYT(int deltaY) {
        if (getSHeight() - deltaY > MIN_HEIGHT) {
            if (getRHeight() - deltaY > 3) {
                rRect.top = rRect.top + deltaY;
            }
        }
    }
}
