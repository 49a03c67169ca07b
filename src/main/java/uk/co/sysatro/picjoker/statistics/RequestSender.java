/*
 * Sends usage events to a statistics server as URL-encoded form POSTs. Each event type has its own
 * endpoint name, appended to serverUri. Each public method builds its parameter string through
 * encode and then calls sendRequest. launch and imageProcessing also read the first response line
 * as an integer id and return 0 when it is missing or not a number. These ids let later events be
 * linked to earlier ones. Every call blocks on network I/O and throws IOException on failure,
 * which is why Statistics calls them from background tasks.
 */
package uk.co.sysatro.picjoker.statistics;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

class RequestSender
{
    private static final String LAUNCH = "launch";

    private static final String IMAGE_PROCESSING = "imageprocessing";

    private static final String POST = "post";

    private static final String PURCHASE = "purchase";

    private static final String OFFER = "offer";

    /**
     * The endpoint name is appended directly, so this base needs a trailing slash: "collector/"
     * plus "launch" gives "collector/launch". Statistics.initialize replaces it with the
     * configured URL.
     */
    private static String serverUri = "http://statistics.example/collector/";

    /**
     * Reports an app start and returns the server's launch id from the first response line. "42"
     * gives 42. A missing line, an empty line or "abc" gives 0, and "abc" is also logged.
     */
    public static int launch(int free, String userName, String locale) throws IOException
    {
        String parameters = String.format("free=%d&userName=%s&locale=%s",
                free, encode(userName), encode(locale));

        // Closing the reader in the finally block also closes the response stream, even if
        // readLine throws.
        BufferedReader reader = new BufferedReader(new InputStreamReader(sendRequest(parameters, serverUri + LAUNCH)));

        String id;
        try
        {
            id = reader.readLine();
        } finally
        {
            reader.close();
        }
        int value = 0;
        if (id != null && id.length() > 0)
        {
            try
            {
                value = Integer.valueOf(id);
            } catch (NumberFormatException e)
            {
                Log.e(RequestSender.class.getName(), "Could not parse response: " + id);
            }
        }

        return value;
    }

    /**
     * Reports one image-processing run, linked to launchId, and returns the processing id.
     * Response parsing works as in launch, so a bad or empty reply yields 0.
     */
    public static int imageProcessing(String clipartId, String source, int free, String userName, String locale, int result, int launchId) throws IOException
    {
        String parameters = String.format("clipartId=%s&source=%s&free=%d&userName=%s&locale=%s&result=%d&launchId=%d",
                encode(clipartId), encode(source), free, encode(userName), encode(locale), result, launchId);

        BufferedReader reader = new BufferedReader(new InputStreamReader(sendRequest(parameters, serverUri + IMAGE_PROCESSING)));

        String id;
        try
        {
            id = reader.readLine();
        } finally
        {
            reader.close();
        }
        int value = 0;
        if (id != null && id.length() > 0)
        {
            try
            {
                value = Integer.valueOf(id);
            } catch (NumberFormatException e)
            {
                Log.e(RequestSender.class.getName(), "Could not parse response: " + id);
            }
        }

        return value;
    }

    /**
     * The response body is not read, but the stream is closed so the connection can be released.
     */
    public static void post(String postType, int free, String userName, String locale , int result, int processingId) throws IOException
    {
        String parameters = String.format("postType=%s&free=%d&userName=%s&locale=%s&result=%d&processingId=%d",
                encode(postType), free, encode(userName), encode(locale), result, processingId);

        sendRequest(parameters, serverUri + POST).close();
    }

    /**
     * Reports a purchase with its state string, linked to launchId. The response is ignored.
     */
    public static void purchase(String name, int free, String userName, String locale, int result, int launchId, String state) throws IOException
    {
        String parameters = String.format("name=%s&free=%d&userName=%s&locale=%s&result=%d&launchId=%d&state=%s",
                encode(name), free, encode(userName), encode(locale), result, launchId, encode(state));

        sendRequest(parameters, serverUri + PURCHASE);
    }

    /**
     * Reports an offer event. Statistics passes "start" or "finish" as state, and 1 or 2 as
     * result.
     */
    public static void offer(String name, int free, String userName, String locale, int result, int launchId, String state) throws IOException
    {
        String parameters = String.format("name=%s&free=%d&userName=%s&locale=%s&result=%d&launchId=%d&state=%s",
                encode(name), free, encode(userName), encode(locale), result, launchId, encode(state));

        sendRequest(parameters, serverUri + OFFER);
    }

    /**
     * String.valueOf turns null into the text "null" before encoding, so missing values are sent
     * as that word instead of throwing. Spaces become "+".
     */
    private static String encode(String value) throws IOException
    {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    /**
     * Opens a POST connection, writes the form body and returns the response stream for the caller
     * to read or close. For HTTP error status codes, getInputStream throws IOException, so an
     * error reply reaches the caller as an exception.
     */
    private static InputStream sendRequest(String parameters, String uri) throws IOException
    {
        URL url = new URL(uri);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setRequestMethod("POST");

        //add request header
        con.setRequestProperty("Content-Length", ""+ Integer.toString(parameters.getBytes().length));
        con.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        con.setRequestProperty("Accept-Charset", "windows-1251,utf-8;q=0.7,*;q=0.3");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        con.setRequestProperty("Connection", "keep-alive");

        con.connect();

        // URLEncoder output and the parameter names are ASCII, so these bytes match the
        // Content-Length computed above.
        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        wr.write(parameters.getBytes());
        wr.flush();
        wr.close();

        // Reading the status waits for the server's reply; the values themselves are discarded.
        con.getResponseCode();
        con.getResponseMessage();

        InputStream inputStream = con.getInputStream();

        return inputStream;
    }

    public static String getServerUri()
    {
        return serverUri;
    }

    /**
     * The field is static, so this changes the target of every later request from any caller.
     */
    public static void setServerUri(String serverUri)
    {
        RequestSender.serverUri = serverUri;
    }
}
