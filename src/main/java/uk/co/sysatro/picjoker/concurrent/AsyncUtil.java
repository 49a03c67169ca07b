package uk.co.sysatro.picjoker.concurrent;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import uk.co.sysatro.picjoker.PicJokerUtils;
import uk.co.sysatro.picjoker.concurrent.message.MessageHandler;

public class AsyncUtil {

    private static MessageHandler messageHandler;

    /**
     * Called on the main thread by the application, so that the handler runs there.
     */
    public static void init(Context context) {
        messageHandler = new MessageHandler(context.getApplicationContext());
    }

    public static <P> void startAsyncTask(AsyncTask<P, ?, ?> task, P... params) {
        PicJokerUtils.startAsyncTask(task, params);
    }

    /**
     * Shows a short toast; any thread may call it.
     */
    public static void displayToastMessage(int resId) {
        Message message = messageHandler.obtainMessage();
        Bundle data = new Bundle();
        data.putInt(MessageHandler.MESSAGE_ID, resId);
        data.putInt(MessageHandler.LENGTH, Toast.LENGTH_SHORT);
        message.setData(data);
        messageHandler.sendMessage(message);
    }
}
