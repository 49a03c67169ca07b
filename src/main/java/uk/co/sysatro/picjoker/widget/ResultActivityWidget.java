/*
 * Base for dialog panels that hide by broadcasting hide_result_widget with their view id under
 * "widget_id", leaving removal to receivers of that action and to subclasses.
 */
package uk.co.sysatro.picjoker.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class ResultActivityWidget extends LinearLayout
        implements DialogWidget{

    public static final String ACTION_HIDE_RESULT_WIDGET = "hide_result_widget";

    public ResultActivityWidget(Context context) {
        super(context);
    }

    public ResultActivityWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResultActivityWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void hide() {
        final Intent intent = new Intent(ACTION_HIDE_RESULT_WIDGET);
        intent.putExtra("widget_id", getId());
        getContext().sendBroadcast(intent);
    }
}
