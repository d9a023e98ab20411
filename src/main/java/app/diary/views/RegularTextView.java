/*
 * Gives a TextView the bundled Roboto Regular font from the app's assets, but skips this in the
 * layout editor preview, where isInEditMode is true.
 */
package app.diary.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RegularTextView extends TextView {

	public RegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
        }
    }
}
