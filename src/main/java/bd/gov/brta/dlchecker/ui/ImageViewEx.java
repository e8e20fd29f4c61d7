package bd.gov.brta.dlchecker.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The image view of the card zoom popup.
 */
public class ImageViewEx extends AppCompatImageView {

    public ImageViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
