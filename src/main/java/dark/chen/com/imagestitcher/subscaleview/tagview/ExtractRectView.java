/*
 * Rectangle tag built from oRect whose sRect is copied from rRect after every move or resize.
 */
package dark.chen.com.imagestitcher.subscaleview.tagview;

import android.graphics.RectF;

public class ExtractRectView extends BaseRectView {


    public ExtractRectView(RectF oRect) {
        initRects(oRect);
    }

    @Override
    protected void resizeSRect() {
        sRect.set(rRect);
    }
}
