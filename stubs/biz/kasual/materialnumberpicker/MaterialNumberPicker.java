// Stand-in for MaterialNumberPicker (biz.kasual.materialnumberpicker.MaterialNumberPicker, not served by any
// registry): the platform NumberPicker, made from code or from a layout. The app only uses NumberPicker's own
// members (minValue, maxValue, value, formatter, value-change listener). Written from the app's callers.
package biz.kasual.materialnumberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

public class MaterialNumberPicker extends NumberPicker {
    public MaterialNumberPicker(Context context) {
        super(context);
    }

    public MaterialNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
