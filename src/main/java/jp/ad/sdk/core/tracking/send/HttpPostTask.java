package jp.ad.sdk.core.tracking.send;

import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

import jp.obmeno.sdk.AttributionHelper;

/*
 * Post ad data to the server.
 */
public final class HttpPostTask extends AsyncTask {
    // the queue of "not sent ads".
    public List retryItems = null;

    // the parameters to post the AdServer
    public List formParams = null;

    // result of sending
    final class SendResult {
        // the status code
        private int statusCode;

        public final int getStatusCode() {
            return this.statusCode;
        }

        public final void markUnavailable() {
            this.statusCode = HttpStatus.SC_SERVICE_UNAVAILABLE;
        }
    }

    /**
     * constructor.
     * 
     * @param __retryItems
     *            : the queue of unsent ads when is called the post method
     * @param __formParams
     *            : the parameters to post the AdServer
     */
    public HttpPostTask(List __retryItems, List __formParams) {
        if (__retryItems != null) {
            retryItems = __retryItems;
            formParams = __formParams;
        } else {
            retryItems = new ArrayList();
        }
    }

    /**
     * Background method. This method sends the ad data to the server by POST.
     * 
     * @param args
     *            : parameters of HttpPost method
     * @return the instance of SendResult class
     */
    private SendResult postForm(String... args) {
        SendResult res = null;

        // check the parameters
        if ((args == null) || (args.length == 0) || (retryItems == null) || (formParams == null) || (formParams.size() == 0)) {
            return res;
        }

        res = new SendResult();

        HttpPost httpMethod = new HttpPost(args[0]);
        HttpClient httpClient = new DefaultHttpClient();
        try {
            httpMethod.setEntity(new UrlEncodedFormEntity(formParams, HTTP.UTF_8));
            int timeout = 5000;
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout);
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeout);
            httpClient.getParams().setParameter("http.useragent", AttributionHelper.formatEncoded("ADMAGESMPHSDK/Android/v2.14.7g/CZ/{0}/{1}/{2}/GL", new String[]{Build.VERSION.RELEASE, Build.MODEL, Locale.getDefault().getLanguage()}));

            res.statusCode = httpClient.execute(httpMethod).getStatusLine().getStatusCode();
            if (HttpStatus.SC_OK != res.statusCode) {
                return res;
            }

        } catch (Exception e) {
            res.markUnavailable();
            return res;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return res;
    }

    /**
     * Override method. Execute some methods before the task runs.
     */
    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Override method. Execute HTTP-POST methods in background.
     */
    @Override
    protected final Object doInBackground(Object... params) {
        return postForm((String[]) params);
    }

    /**
     * Override method. Execute some methods when the task is cancelled.
     */
    @Override
    protected final void onCancelled() {
        super.onCancelled();
    }

    /**
     * Override method. Execute some methods when HTTP-POST methods are completed.
     */
    @Override
    protected final void onPostExecute(Object result) {
        SendResult res = (SendResult) result;
        if (res != null) {
            if (HttpStatus.SC_OK != res.getStatusCode()) {
                // if receives failed response, hands the items back for a later retry.
                AdController.retryLater(retryItems);
            } else {
                AdController.onSendSuccess();
            }
        }
    }
}
