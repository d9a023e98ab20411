package app.diary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The photo strip of showrecord (layout showrecord, galleryPreviewImages): a plain Gallery that
 * the layout can name by this class.
 */
@SuppressWarnings("deprecation")
public class DiaryGallery extends Gallery {

	public DiaryGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
