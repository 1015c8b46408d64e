/*
 * Stand-in for SeekBarCompat (not served by any package registry here): a plain SeekBar; the app
 * uses only SeekBar's own API on it.
 */
package app.minimize.com.seek_bar_compat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class SeekBarCompat extends SeekBar {

    public SeekBarCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
