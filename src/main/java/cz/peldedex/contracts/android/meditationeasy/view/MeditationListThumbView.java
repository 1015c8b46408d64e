/*
 * Image view whose height always follows its measured width at a ratio of 0.414, giving a wide
 * banner shape whatever height the parent offers.
 */
package cz.peldedex.contracts.android.meditationeasy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MeditationListThumbView extends ImageView {

    public MeditationListThumbView(Context context) {
        super(context);
    }

    public MeditationListThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeditationListThumbView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //w:h = 1:0.414
        int imageWidth = getMeasuredWidth();
        // The product is truncated toward zero; for example, a width of 1000 px gives a height of
        // 414, and 100 px gives 41.
        setMeasuredDimension(imageWidth, (int) (imageWidth * 0.414));
    }

}
