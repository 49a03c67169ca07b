/*
 * Listens for app events sent as broadcasts and forwards each one to the statistics server in a
 * background task. initialize creates the instance. Its constructor reads the device's country
 * code and ANDROID_ID and registers six receivers, then initialize points RequestSender at the
 * configured URL. Each receiver reads its intent extras and the current ProVersion value on the
 * receiving thread, then makes one RequestSender call through AsyncUtil. The static launchId and
 * processingId keep the ids returned by launch and image-processing requests. They are attached to
 * later image, post, purchase and offer events.
 */
package uk.co.sysatro.picjoker.statistics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;

import uk.co.sysatro.picjoker.billing.ProVersion;
import uk.co.sysatro.picjoker.concurrent.AsyncUtil;
import uk.co.sysatro.picjoker.resources.AppConfig;

public class Statistics
{
    /**
     * Intent extra keys that the purchase receiver reads. Broadcasters must use these exact names.
     */
    public static final String STATE = "state";
    public static final String PURCHASE_NAME = "purchaseName";
    /**
     * Null until initialize is first called, and replaced on each later call.
     */
    private static Statistics instance;
    private Context context;

    // ids returned by the statistics server
    private static int processingId = 0;
    /**
     * Written from background tasks. It stays 0 until a launch reply arrives, so events sent
     * before then carry 0.
     */
    private static int launchId = 0;

    /**
     * Holds the device's ANDROID_ID, which is sent as the userName field.
     */
    private String userName;
    private String locale;

    /**
     * Extra key for the clipart id, read by imageProcessingReceiver.
     */
    public static final String CLIPART_ID = "clipartId";

    /**
     * Handles "launch" and stores the returned id in launchId. An unparseable reply sets launchId
     * to 0; an IOException leaves the previous value.
     */
    private BroadcastReceiver launchReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Read here, before the task starts, so the background thread works with this captured
            // value.
            final int version = ProVersion.getInstance().getVersion();

            final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
            {

                @Override
                protected Void doInBackground(Void... voids)
                {
                    try
                    {
                        launchId = RequestSender.launch(version, userName, locale);
                    } catch (IOException e)
                    {
                        Log.e(getClass().getName(), "Send launch request error");
                    }
                    return null;
                }
            };

            AsyncUtil.startAsyncTask(task);
        }
    };

    /**
     * Handles "image_processed" with result fixed at 1. It overwrites processingId, which post
     * events refer to. A post sent before this reply arrives carries the previous id.
     */
    private BroadcastReceiver imageProcessingReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final int version = ProVersion.getInstance().getVersion();
            // Missing extras come back as null, and encode sends them as the text "null".
            final String clipartId = intent.getStringExtra(CLIPART_ID);
            final String source = intent.getStringExtra("sourceName");

            final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
            {

                @Override
                protected Void doInBackground(Void... voids)
                {
                    try
                    {
                        processingId = RequestSender.imageProcessing(clipartId, source, version, userName, locale, 1, launchId);
                    } catch (IOException e)
                    {
                        Log.e(getClass().getName(), "Send image processing request error");
                    }
                    return null;
                }
            };

            AsyncUtil.startAsyncTask(task);
        }
    };

    /**
     * Handles "post" and sends the post_type extra, linked to the latest processingId.
     */
    private BroadcastReceiver postReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final int version = ProVersion.getInstance().getVersion();
            final String postType = intent.getStringExtra("post_type");

            final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
            {

                @Override
                protected Void doInBackground(Void... voids)
                {
                    try
                    {
                        RequestSender.post(postType, version, userName, locale, 1, processingId);
                    } catch (IOException e)
                    {
                        Log.e(getClass().getName(), "Send post request error");
                    }
                    return null;
                }
            };

            AsyncUtil.startAsyncTask(task);
        }
    };


    /**
     * Handles "purchase" and sends the purchase name and state extras, linked to launchId.
     */
    private BroadcastReceiver purchaseReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final int version = ProVersion.getInstance().getVersion();
            final String purchaseName = intent.getStringExtra(PURCHASE_NAME);
            final String state = intent.getStringExtra(STATE);

            final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
            {

                @Override
                protected Void doInBackground(Void... voids)
                {
                    try
                    {
                        RequestSender.purchase(purchaseName, version, userName, locale, 1, launchId, state);
                    } catch (IOException e)
                    {
                        Log.e(getClass().getName(), "Send purchase request error");
                    }
                    return null;
                }
            };

            AsyncUtil.startAsyncTask(task);
        }
    };


    /**
     * Handles "offer_start" with result 1 and state "start".
     */
    private BroadcastReceiver offerStartReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final int version = ProVersion.getInstance().getVersion();
            final String name = intent.getStringExtra("name");

            final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
            {

                @Override
                protected Void doInBackground(Void... voids)
                {
                    try
                    {
                        RequestSender.offer(name, version, userName, locale, 1, launchId, "start");
                    } catch (IOException e)
                    {
                        Log.e(getClass().getName(), "Send offer start request error");
                    }
                    return null;
                }
            };

            AsyncUtil.startAsyncTask(task);
        }
    };

    /**
     * Handles "offer_end" with state "finish". Result is 1 when the "success" extra is true and 2
     * otherwise, including when the extra is missing, since it defaults to false.
     */
    private BroadcastReceiver offerFinishReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final int version = ProVersion.getInstance().getVersion();
            final String name = intent.getStringExtra("name");
            final boolean success = intent.getBooleanExtra("success", false);

            final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
            {

                @Override
                protected Void doInBackground(Void... voids)
                {
                    try
                    {
                        RequestSender.offer(name, version, userName, locale, success ? 1 : 2, launchId, "finish");
                    } catch (IOException e)
                    {
                        Log.e(getClass().getName(), "Send offer finish request error");
                    }
                    return null;
                }
            };

            AsyncUtil.startAsyncTask(task);
        }
    };

    private Statistics(Context context)
    {
        this.context = context;

        // getCountry returns the country code, such as "GB", not the language, and is empty when
        // the default locale has no country.
        locale = Locale.getDefault().getCountry();

        userName = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Each action string here must match exactly what senders broadcast. The receivers are
        // registered on the given context.
        context.registerReceiver(launchReceiver, new IntentFilter("launch"));
        context.registerReceiver(imageProcessingReceiver, new IntentFilter("image_processed"));
        context.registerReceiver(postReceiver, new IntentFilter("post"));
        context.registerReceiver(purchaseReceiver, new IntentFilter("purchase"));
        context.registerReceiver(offerStartReceiver, new IntentFilter("offer_start"));
        context.registerReceiver(offerFinishReceiver, new IntentFilter("offer_end"));
    }


    /**
     * Builds a new instance and replaces the static one, sets RequestSender's URL from AppConfig,
     * and returns the new instance.
     */
    public static Statistics initialize(Context context)
    {
        instance = new Statistics(context);
        RequestSender.setServerUri(AppConfig.getInstance().getStatisticsUrl());

        return instance;
    }

    /**
     * Returns null if initialize has not been called yet.
     */
    public static Statistics getInstance()
    {
        return instance;
    }
}
