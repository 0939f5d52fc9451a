/*
 * Exercises the tag views of the zoomable image under Robolectric with native graphics, so bitmaps
 * hold real pixels that can be read back. The tag helper builds a TagView over a blue bitmap with
 * a red top-left quarter, which lets each flip be read off one corner pixel. It also sets a touch
 * start at the origin before any move or grow call. The tests cover text rendering, loading a
 * picture, mirroring, rotation with the zoom modes, moving and centring a rect, and the crop shape
 * factories.
 */
package dark.chen.com.imagestitcher.subscaleview.tagview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TagViewTest {

    /**
     * Parent view shared by every tag built in these tests.
     */
    private final View parent = new View(RuntimeEnvironment.getApplication());

    /** A w x h tag, blue with a red top-left quarter, touched at the origin. */
    private TagView tag(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // For w=40, h=20 the red block covers x 0 to 19 and y 0 to 9.
        for (int x = 0; x < w / 2; x++) {
            for (int y = 0; y < h / 2; y++) bitmap.setPixel(x, y, Color.RED);
        }
        TagView tag = new TagView(parent, bitmap);
        tag.setTouchStartPoint(new PointF());
        return tag;
    }

    private static String size(RectF r) {
        return Math.round(r.width()) + "x" + Math.round(r.height());
    }

    @Test
    public void textTagDrawsTheWordSizedByItsBounds() {
        TextTagView text = new TextTagView(parent);
        text.setText("Hi", Typeface.MONOSPACE);
        Paint paint = new Paint();
        paint.setTextSize(100);
        paint.setTypeface(Typeface.MONOSPACE);
        Rect bounds = new Rect();
        paint.getTextBounds("Hi", 0, 2, bounds);
        Bitmap hi = text.getOBitmap();
        // The text bitmap is the measured bounds of "Hi" at 100 px plus 10 in width and 16 in
        // height; the reported width and height match the bitmap.
        assertEquals(bounds.width() + 10, hi.getWidth());
        assertEquals(bounds.height() + 16, hi.getHeight());
        assertEquals(hi.getWidth(), text.getRWidth());
        assertEquals(hi.getHeight(), text.getSHeight());
        int[] pixels = new int[hi.getWidth() * hi.getHeight()];
        hi.getPixels(pixels, 0, hi.getWidth(), 0, 0, hi.getWidth(), hi.getHeight());
        boolean drawn = false;
        // At least one pure white pixel shows the glyphs were drawn.
        for (int p : pixels) drawn |= p == Color.WHITE;
        assertTrue(drawn);

        // Empty text keeps the same bitmap object; "Hi" again gives the same width, and a longer
        // string gives a wider bitmap.
        text.setText("", null);
        assertSame(hi, text.getOBitmap());
        text.setText("Hi", null);
        assertEquals(hi.getWidth(), text.getOBitmap().getWidth());
        text.setText("Hello world", null);
        assertTrue(text.getOBitmap().getWidth() > hi.getWidth());
    }

    @Test
    public void setPathDecodesThePictureOrKeepsTheLastOne() throws Exception {
        File png = File.createTempFile("tag", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real 30x20 PNG on disk for setPath to decode.
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TagView tag = tag(10, 10);
        tag.setPath(png.getPath());
        assertEquals("30x20", size(tag.rRect));
        // A path that cannot be decoded leaves the last picture's 30x20 size in place.
        tag.setPath(png.getPath() + ".missing");
        assertEquals("30x20", size(tag.rRect));
    }

    @Test
    public void reverseComposesFlipsAndMirrorsTheScaledPicture() {
        TagView tag = tag(40, 20);
        // The 40x20 tag is scaled to 20x10, so the red quarter becomes 10x5 at the top left.
        tag.setRRectSize(20, 10);
        // A left-to-right mirror moves red to the top right: pixel (19,0) is red and (0,0) is
        // blue.
        tag.reverse(TagView.MIRROR_L_TO_R);
        Bitmap s = tag.getSBitmap();
        assertEquals("20x10", s.getWidth() + "x" + s.getHeight());
        assertEquals(Color.RED, s.getPixel(19, 0));
        assertEquals(Color.BLUE, s.getPixel(0, 0));

        // Mirrors compose: top-to-bottom then puts red at the bottom right (19,9), and the
        // diagonal mirror brings it back to (0,0).
        tag.reverse(TagView.MIRROR_T_TO_B);
        assertEquals(Color.RED, tag.getSBitmap().getPixel(19, 9));
        tag.reverse(TagView.MIRROR_TL_TO_BR);
        assertEquals(Color.RED, tag.getSBitmap().getPixel(0, 0));
    }

    @Test
    public void rotateAndEdgeDragsFollowTheZoomMode() {
        TagView tag = tag(300, 400);
        // rotate subtracts its argument from the current angle, modulo 2π: 0 − 0.5 gives 2π − 0.5,
        // and subtracting 2π − 0.5 − π/2 from that leaves π/2.
        tag.rotate(0.5);
        assertEquals(2 * Math.PI - 0.5, tag.radian, 1e-9);
        tag.rotate(2 * Math.PI - 0.5 - Math.PI / 2);
        assertEquals(Math.PI / 2, tag.radian, 1e-9);
        // At a quarter turn the screen rect swaps sides, from 300x400 to 400x300.
        assertEquals("400x300", size(tag.sRect));

        tag.restoreTag();
        assertEquals(0, tag.radian, 0);
        assertEquals("300x400", size(tag.sRect));
        // In the default uniform mode a right-edge drag of 15 widens the rect by twice that, 30,
        // to 330, and the height grows in proportion, from 400 to 440.
        tag.growUpXR(15, new PointF());
        assertEquals("330x440", size(tag.rRect));

        tag.restoreTag();
        tag.setZoomMode(BaseRectView.ZOOM_FREE_2_EDGE);
        // In two-edge mode the left edge moves out by the same 10 as the right, so the centre
        // stays put: (-10, 0, 310, 400).
        tag.growUpXR(10, new PointF());
        assertEquals(new RectF(-10, 0, 310, 400), tag.rRect);
        // A bottom drag of −190 is refused, and the rect stays 320x400.
        tag.growUpYB(-190, new PointF());
        assertEquals("320x400", size(tag.rRect));

        tag.setZoomMode(BaseRectView.ZOOM_FREE_4_EDGE);
        // In four-edge mode only the dragged edge moves: a left drag of −5 takes the left edge
        // from −10 to −15, and a +300 left drag is refused.
        tag.growUpXL(-5, new PointF());
        assertEquals(new RectF(-15, 0, 310, 400), tag.rRect);
        tag.growUpXL(300, new PointF());
        assertEquals(new RectF(-15, 0, 310, 400), tag.rRect);

        // A quarter turn: the right edge now lies at the top, and four-edge drops to two-edge.
        tag.rotate(-Math.PI / 2);
        tag.growUpXR(10, new PointF());
        // The right-edge drag lands on the vertical edges, so top and bottom each move out by 10.
        assertEquals(new RectF(-15, -10, 310, 410), tag.rRect);
        assertEquals(BaseRectView.ZOOM_FREE_2_EDGE, tag.zoomMode);

        tag.reverse(TagView.MIRROR_L_TO_R);
        // restoreTag returns the original 300x400 rect, uniform mode and zero angle, and drops the
        // mirror, so red is back at (0,0).
        tag.restoreTag();
        assertEquals(new RectF(0, 0, 300, 400), tag.rRect);
        assertEquals(BaseRectView.ZOOM_UNIFORM, tag.zoomMode);
        assertEquals(0, tag.radian, 0);
        assertEquals(Color.RED, tag.getSBitmap().getPixel(0, 0));
    }

    @Test
    public void rectMovesAndResizesAroundItsCentre() {
        ExtractRectView rect = new ExtractRectView(new RectF(0, 0, 100, 50));
        rect.setTouchStartPoint(new PointF());
        // moveDeltaDis shifts rRect by the delta, keeps sRect equal to it, and records the given
        // point as the new touch start.
        rect.moveDeltaDis(10, 20, new PointF(10, 20));
        assertEquals(new RectF(10, 20, 110, 70), rect.rRect);
        assertEquals(rect.rRect, rect.sRect);
        assertEquals(new PointF(10, 20), rect.touchStartPointF);

        // Centring keeps the 100x50 size around (100,100), which gives (50, 75, 150, 125).
        rect.setRCenter(new Point(100, 100));
        assertEquals(new RectF(50, 75, 150, 125), rect.rRect);
        // The size is set around the current centre with whole half-sizes: a width of 31 gives 15
        // on each side (85 to 115), and oRect keeps the first rect.
        rect.setRRectSize(31, 20);
        assertEquals(new RectF(85, 90, 115, 110), rect.rRect);
        assertEquals(new RectF(0, 0, 100, 50), rect.oRect);
    }

    @Test
    public void cropFactoriesGiveTheirShapeAndSize() {
        // The circle factory takes a radius, so 15 gives 30x30.
        CropView circle = CropView.createCircleTagView(5, 5, 15);
        assertEquals(CropView.SHAPE_CIRCLE, circle.getShape());
        assertEquals("30x30", circle.getWidth() + "x" + circle.getHeight());
        CropView square = CropView.createSquareTagView(5, 5, 20, 20);
        assertEquals(CropView.SHAPE_SQUARE, square.getShape());
        CropView rectangle = CropView.createRectangleTagView(5, 5, 40, 20);
        assertEquals(CropView.SHAPE_RECTANGLE, rectangle.getShape());
        assertEquals("40x20", rectangle.getWidth() + "x" + rectangle.getHeight());
        CropView oval = CropView.createOvalTagView(5, 5, 40, 20);
        assertEquals(CropView.SHAPE_OVAL, oval.getShape());
        assertNotEquals(oval.getShape(), rectangle.getShape());

        // setAngle keeps the remainder by 360 with the input's sign: 370 gives 10, −390 gives −30,
        // and 359 stays 359.
        oval.setAngle(370);
        assertEquals(10, oval.getAngle());
        oval.setAngle(-390);
        assertEquals(-30, oval.getAngle());
        oval.setAngle(359);
        assertEquals(359, oval.getAngle());
    }
}
