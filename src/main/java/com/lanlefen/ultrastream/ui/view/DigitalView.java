/*
 * Shows one digit as an image, picked from ten digit drawables plus a disabled image. All
 * instances share these drawables, which are loaded once from the application context when the
 * class is first used. A disabled view or a negative digit shows the disabled image.
 */
package com.lanlefen.ultrastream.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanlefen.nlib.utils.LogUtil;
import com.lanlefen.ultrastream.R;
import com.lanlefen.ultrastream.StreamArtApplication;

public class DigitalView extends ImageView {
    /**
     * Static initialisation needs StreamArtApplication's context to be available before the first
     * DigitalView is created.
     */
    private static final Drawable disEnableDrawable = StreamArtApplication.getContext().getResources().getDrawable(R.drawable.digital_diable);
    private static final Drawable[] drawables = new Drawable[]{StreamArtApplication.getContext().getResources().getDrawable(R.drawable.digital_0),
            StreamArtApplication.getContext().getResources().getDrawable(R.drawable.digital_1),
            StreamArtApplication.getContext().getResources().getDrawable(R.drawable.digital_2),
            StreamArtApplication.getContext().getResources().getDrawable(R.drawable.digital_3),
            StreamArtApplication.getContext().getResources().getDrawable(R.drawable.digital_4),
            StreamArtApplication.getContext().getResources().getDrawable(R.drawable.digital_5),
            StreamArtApplication.getContext().getResources().getDrawable(R.drawable.digital_6),
            StreamArtApplication.getContext().getResources().getDrawable(R.drawable.digital_7),
            StreamArtApplication.getContext().getResources().getDrawable(R.drawable.digital_8),
            StreamArtApplication.getContext().getResources().getDrawable(R.drawable.digital_9)};
    private int digital = 0;
    public DigitalView(Context context) {
        super(context);
    }

    public DigitalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DigitalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A digit of -1 makes setEnabled leave the image alone.
        if (digital == -1)
            return;
        // Disabling resets the digit to 0. Example: a view showing 7 that is disabled and then
        // re-enabled shows 0, not 7.
        if(!enabled)
            digital = 0;
        setDigital(digital);
    }

    public void setDigital(int digital) {
        // Values of 10 and above are logged and dropped, so the previous digit and image stay.
        if (digital >= 10) {
            LogUtil.d("error :" + digital);
            return;
        }
        this.digital = digital;

        // Negative digits are stored but shown with the disabled image.
        if (isEnabled() && digital >= 0) {
            setImageDrawable(drawables[digital]);
        } else {
            setImageDrawable(disEnableDrawable);
        }
    }
}
