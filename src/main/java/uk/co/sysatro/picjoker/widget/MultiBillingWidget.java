/*
 * BillingWidget subclass that adds no behaviour of its own; each constructor only passes its
 * arguments to the matching BillingWidget constructor.
 */
package uk.co.sysatro.picjoker.widget;

import android.content.Context;
import android.util.AttributeSet;

public class MultiBillingWidget extends BillingWidget {
    public MultiBillingWidget(Context context) {
        super(context);
    }

    public MultiBillingWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiBillingWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
