/*
 * Stand-in for FancyButton (not served by any package registry here): a Button whose background
 * colour and border colour/width are drawn by a GradientDrawable. Text, text colour and enabled
 * state are the Button's own.
 */
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

public class FancyButton extends Button {

    private GradientDrawable shape;
    private int borderColor = Color.TRANSPARENT;
    private int borderWidth;

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The background from the layout or theme stays until the first colour or border is set. */
    private GradientDrawable shape() {
        if (shape == null) {
            shape = new GradientDrawable();
            shape.setColor(Color.TRANSPARENT);
            setBackground(shape);
        }
        return shape;
    }

    @Override
    public void setBackgroundColor(int color) {
        shape().setColor(color);
    }

    public void setBorderColor(int color) {
        borderColor = color;
        shape().setStroke(borderWidth, borderColor);
    }

    public void setBorderWidth(int width) {
        borderWidth = width;
        shape().setStroke(borderWidth, borderColor);
    }
}
