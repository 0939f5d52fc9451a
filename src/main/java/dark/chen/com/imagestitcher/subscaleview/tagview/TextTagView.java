/*
 * Renders a string into a bitmap sized to the text bounds and hands it to TagView.setBitmap, so
 * the tag's rects follow the text's size and the mirroring, rotation and scaling from TagView act
 * on the rendered text.
 */
package dark.chen.com.imagestitcher.subscaleview.tagview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

/**
 * Description :文字标签（会根据文字长度变化）
 */

public class TextTagView extends TagView {

    String word;
    private int alignType = ALIGN_CENTER_CENTER;

    Typeface typeface = Typeface.DEFAULT;

    float textSize = 100;
    private int textColor = Color.WHITE;
    private int padding = 10;    //内边距
    private int backgroundColor = Color.TRANSPARENT;

    public TextTagView(View parent) {
        super(parent);
    }

    /**
     * 设置文字
     *
     * @param word 指定文字
     * @param typefaceDefault 字体
     */
    public void setText(String word, Typeface typefaceDefault) {
        // An empty string is ignored and the previous text and bitmap stay; a null string throws.
        if (word.length() > 0) {
            this.word = word;
            // A null typeface keeps the one set before.
            if (typefaceDefault != null) {
                this.typeface = typefaceDefault;
            }

            Paint paint = new Paint();               //实例化画笔
            paint.setStrokeWidth(3);                 //画笔粗细
            paint.setTextSize(textSize);             //字体大小
            paint.setColor(textColor);               //字体颜色
            paint.setTypeface(typeface);             //采用的字体
            paint.setAntiAlias(true);                //开启抗锯齿
            paint.setTextAlign(Paint.Align.LEFT);

            Rect bounds = new Rect();
            paint.getTextBounds(word, 0, word.length(), bounds);

            // Example: text bounds of 300×80 with padding 10 give a 310×96 bitmap.
            Bitmap bitmap = Bitmap.createBitmap(bounds.width() + padding, bounds.height() + padding + 6, Bitmap.Config.ARGB_8888); //根据文字边界确定bitmap大小

            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(backgroundColor);

            Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
            // Centres the font's top-to-bottom box vertically: height 96, top -95, bottom 25 gives
            // (96-25-95)/2 = -12, so the baseline is -12+95 = 83.
            int baseline = (bitmap.getHeight() - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
            canvas.drawText(word, 0, baseline, paint);
            setBitmap(bitmap);
        }
    }

}
