/*
 * Image view that sets its height to 0.796 of its measured width after the normal measure pass,
 * ignoring the height constraint from the parent.
 */
package cz.peldedex.contracts.android.meditationeasy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MeditationThumbView extends ImageView {

    public MeditationThumbView(Context context) {
        super(context);
    }

    public MeditationThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeditationThumbView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //w:h = 1:0.796
        int imageWidth = getMeasuredWidth();
        // The cast truncates, so a width of 1000 px gives 796 px and a width of 500 gives 398.
        setMeasuredDimension(imageWidth, (int) (imageWidth * 0.796));
    }

}
