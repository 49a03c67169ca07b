/*
 * Shows a Toast for each message this handler receives, reading the display length and the text
 * from the message's data bundle under the three key constants.
 */
package uk.co.sysatro.picjoker.concurrent.message;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class MessageHandler extends Handler {

    public static final String LENGTH = "length";
    public static final String MESSAGE_ID = "message-id";
    public static final String MESSAGE_TEXT = "message-text";
    private Context context;

    public MessageHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // A missing length defaults to 0, which is Toast.LENGTH_SHORT. Literal text wins over a
        // string resource id when both keys are present, and a message with neither key shows
        // nothing.
        int length = msg.getData().getInt(LENGTH, 0);
        if (msg.getData().containsKey(MESSAGE_TEXT)) {
            Toast.makeText(context, msg.getData().getString(MESSAGE_TEXT), length).show();
        } else if (msg.getData().containsKey(MESSAGE_ID)) {
            Toast.makeText(context, msg.getData().getInt(MESSAGE_ID), length).show();
        }
    }
}
