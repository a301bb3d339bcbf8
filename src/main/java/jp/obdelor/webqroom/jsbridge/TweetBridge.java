/*
 * Lets page script share text, optionally with an image, through an ACTION_SEND intent. getScript
 * defines a tweet function that navigates to the plugin's scheme URL with the text and image in
 * the fragment, and execute receives those values as params. For an image, execute is given an
 * element id and runs script that alerts that element's src. A one-shot chrome listener catches
 * the alert, decodes the base64 data URL, writes it to a private file and shares a content URI to
 * it.
 */
package jp.obdelor.webqroom.jsbridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.obdelor.webqroom.BaseGameActivity;
import jp.obdelor.webqroom.MenuOverlay;
import jp.obdelor.webqroom.WebChromeHelper;

public class TweetBridge extends BasePlugin {

    private static final String TAG = TweetBridge.class.getSimpleName();

    /**
     * Image ids must consist only of word characters (letters, digits, underscore), because they
     * are spliced into a quoted string in injected script.
     */
    private static final Pattern WORD_PATTERN = Pattern.compile("\\w+");
    /**
     * Matches only base64 PNG or JPEG data URLs; group 1 is the MIME type and group 2 is the
     * payload.
     */
    private static final Pattern DATA_URL_PATTERN = Pattern.compile("data:(image/(?:png|jpeg));base64,(.+)");

    @Override
    public String getPath() {
        return "/tweet";
    }

    @Override
    public String getScript() {
        StringBuilder sb = new StringBuilder();
        sb.append("if(!window.").append(resetClient()).append("){");
        sb.append("window.").append(resetClient()).append("={};");
        sb.append("}");

        sb.append("window.").append(resetClient()).append(".tweet=function(text,image){");
        sb.append("var url='").append(getScheme()).append("://").append(getPath()).append("#text='+encodeURIComponent(text);");
        sb.append("if(image){");
        sb.append("url+='&image='+encodeURIComponent(image);");
        sb.append("}");
        sb.append("location.href=url;");
        sb.append("}");

        return sb.toString();
    }

    @Override
    public void execute(final BaseGameActivity activity, Map<String, String> params) {
        final String text = params.get("text");
        // Missing or empty text ends the command with nothing shared, even when an image was
        // given.
        if (text == null || text.length() == 0) {
            return;
        }

        if (params.containsKey("image")) {
            final String id = params.get("image");
            // An id containing any other character also ends the command without sharing.
            if (WORD_PATTERN.matcher(id).matches()) {
                final MenuOverlay ui = activity.getGameView();
                // The listener handles only the next alert. It unregisters itself, confirms the
                // result so the dialog closes, and returns true to mark the alert as handled.
                ui.setChromeListener(new WebChromeHelper.ChromeEventListener() {

                    @Override
                    public boolean handleJsAlert(WebView view, String url, String message, JsResult result) {
                        ui.setChromeListener(null);
                        result.confirm();
                        // If the element is missing, the alert text is empty, parsing returns null
                        // and only the text is shared.
                        ImageData image = parseImageData(message);
                        shareWithImage(activity, text, image);
                        return true;
                    }

                 });
                // the page reports the image's src back through an alert
                ui.getWebView().loadUrl("javascript:var e=document.getElementById('" + id + "');alert(e?e.src:'');");

            }

        }
        else {
            shareText(activity, text);
        }

    }

    private void shareText(BaseGameActivity activity, String text) {
        shareWithImage(activity, text, null);
    }

    private void shareWithImage(BaseGameActivity activity, String text, ImageData image) {
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.putExtra(Intent.EXTRA_TEXT, text);

        Uri uri = saveImage(activity, image);

        if (uri != null) {
            // uri is non-null only when image was non-null and was written, so image.mimeType is
            // available here.
            intent.setType(image.mimeType);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        else {
            intent.setType("text/plain");
        }

        activity.startActivity(intent);
    }

    private Uri saveImage(ContextWrapper context, ImageData image) {
        Uri result = null;
        if (image != null) {
            OutputStream o = null;
            try {
                // MODE_PRIVATE overwrites the single file named image, so each share replaces the
                // previous image.
                o = context.openFileOutput("image", Context.MODE_PRIVATE);
                BufferedOutputStream bo = new BufferedOutputStream(o);
                bo.write(image.bytes);
                bo.close();
                // SharedImageProvider serves the file to the app the post is shared with; sending
                // the intent grants that app read access
                result = Uri.parse("content://" + context.getPackageName() + ".image/image");
            }
            catch (IOException e) {
                // sharing goes on without the image
            }
            finally {
                if (o != null) {
                    try {
                        o.close();
                    }
                    catch (IOException e) {
                        // do nothing
                    }
                }
            }
        }

        return result;
    }

    private ImageData parseImageData(String url) {
        ImageData result = null;
        if (url != null) {
            Matcher m = DATA_URL_PATTERN.matcher(url);
            // For example, data:image/jpeg;base64,... gives image/jpeg; an http URL or a GIF data
            // URL does not match and yields null.
            if (m.matches()) {
                String mimeType = m.group(1);
                byte[] bytes = Base64.decode(m.group(2), Base64.DEFAULT);
                result = new ImageData(mimeType, bytes);
            }
        }
        return result;
    }

    private static class ImageData {
        public String mimeType;
        public byte[] bytes;

        private ImageData(String mimeType, byte[] bytes) {
            this.mimeType = mimeType;
            this.bytes = bytes;
        }

    }

}
