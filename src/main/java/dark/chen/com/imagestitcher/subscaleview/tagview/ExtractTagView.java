/*
 * TagView subclass that only passes its parent view and tag bitmap to the TagView constructor.
 */
package dark.chen.com.imagestitcher.subscaleview.tagview;

import android.graphics.Bitmap;
import android.view.View;

public class ExtractTagView extends TagView {


    public ExtractTagView(View parent, Bitmap tagImage) {
        super(parent, tagImage);
    }
}
