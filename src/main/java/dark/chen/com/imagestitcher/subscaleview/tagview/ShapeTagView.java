/*
 * TagView subclass built from a parent view alone, adding no behaviour.
 */
package dark.chen.com.imagestitcher.subscaleview.tagview;

import android.view.View;

public class ShapeTagView extends TagView {


    public ShapeTagView(View parent) {
        super(parent);
    }
}
