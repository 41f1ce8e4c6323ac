/*
 * Runs a web enrollment flow. onCreate reads the method, URL and body from the launching intent,
 * and onStart loads the URL (REDIRECT) or posts the body (POST) in a JavaScript-enabled WebView.
 * When navigation reaches a URL containing the callback signature, MyWebViewClient cancels it and
 * posts the URL to the main looper, where MainActivity.applyConfiguration consumes it; a
 * background thread finishes the activity one second later. That thread finds the activity through
 * the static instance, which onStop and onDestroy clear.
 */
package com.taltedex.netskopeclient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Shows the IdP enrollment page in a webview.
 *
 */

public class NSWebviewActivity extends Activity {
    private final String LOG_TAG = "NSWebviewActivity";
    private WebView myWebView;
    private MyWebViewClient myWebViewClient;

    public static String HTTP_METHOD = "http_method";
    public static String HTTP_URL = "http_url";
    public static String HTTP_POST_DATA = "http_post_data";

    private String httpMethod = "POST";
    private String httpUrl = "";
    private String httpPostData = "";

    /**
     * Substring marking the callback URL that ends the web flow.
     */
    private static String SIGNATURE = "nsclientcallback?";

    /**
     * Null while the activity is stopped, so the delayed finish finds nothing to close after
     * onStop.
     */
    static NSWebviewActivity instance = null;

    public static NSWebviewActivity getInstance(){
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Thread.currentThread().setUncaughtExceptionHandler(new NSUncaughtExceptionHandler());
        NSLogger.d("NSWebviewActivity onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.idp);

        myWebView = findViewById(R.id.wvIdp);

        Intent intent = getIntent();

        // Each extra may be null when the intent lacks it; a null or unknown method loads nothing
        // in onStart.
        httpMethod = intent.getStringExtra(HTTP_METHOD);
        httpUrl = intent.getStringExtra(HTTP_URL);
        httpPostData = intent.getStringExtra(HTTP_POST_DATA);

        instance = this;
    }

    @Override
    public void onStart() {
        super.onStart();

        NSLogger.d("NSWebviewActivity onStart");

        // The client is installed on every onStart because onStop removes it; the page request
        // below is also reissued on each start.
        myWebViewClient = new MyWebViewClient(myWebView, this);
        myWebView.setWebViewClient(myWebViewClient);

        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setBuiltInZoomControls(true);

        myWebView.getSettings().setUserAgentString(WebSettings.getDefaultUserAgent(this));

        myWebView.setBackgroundColor(Color.TRANSPARENT);
        myWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

        // init the preference object
        NSPreferences appPreference = new NSPreferences(this);

        // Once the flag is stored, later runs take this branch and turn third-party cookies off
        // for this WebView.
        if (appPreference.getEnrollmentStartedFlag()) {
            NSLogger.i("IdpWebview this is a retry of IdP enrollment, disabling cookie sharing");

            // On a retry, disable the cookie sharing.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(myWebView, false);

        } else {
            NSLogger.d("IdpWebview this is a fresh IdP enrollment, enable cookie sharing");

            // If this is the first time, let's enable the cookie sharing.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(myWebView, true);

            // Store the enrollment started flag
            appPreference.setIdPEnrollmentStartedFlag(true);
        }

        // REDIRECT loads the URL with GET; POST sends the body as UTF-8 bytes through postUrl.
        if(httpMethod != null && httpMethod.equalsIgnoreCase("REDIRECT") ) {
            NSLogger.d("IdpWebview method REDIRECT");

            myWebView.loadUrl(httpUrl);
        } else if( httpMethod != null && httpMethod.equalsIgnoreCase("POST") ) {
            NSLogger.d("IdpWebview method POST");
            NSLogger.i("IdpWebview httpUrl=" + httpUrl + " postData=" + httpPostData);

            myWebView.postUrl(httpUrl, httpPostData.getBytes(StandardCharsets.UTF_8));
        }

        instance = this;
    }

    public void processSAMLResponse(String url){

        // Hands the callback URL to the main activity with a null second argument.
        MainActivity.getMainActivity().applyConfiguration(url, null);

    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        NSLogger.i("NSWebviewActivity onStop");

        // Detaching the client stops callback interception while the activity is stopped.
        myWebView.setWebViewClient(null);
        if(myWebViewClient != null){
            myWebViewClient = null;
        }

        instance = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        NSLogger.d("NSWebviewActivity onDestroy");

        instance = null;
    }

    private static class MyWebViewClient extends WebViewClient{
        private WebView webView;
        private NSWebviewActivity samlView;

        public MyWebViewClient(WebView view, NSWebviewActivity activity) {
            webView = view;
            samlView = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            NSLogger.d("shouldOverrideUrlLoading:" + request.getUrl().toString());

            // the enrollment response arrives on a callback URL containing the signature
            String url = request.getUrl().toString();
            // A plain substring test, so the signature anywhere in the URL, query included,
            // triggers the hand-off.
            if( (url != null) && (url.contains(SIGNATURE) == true) ){

                // We will process the SAMLResponse in the activity thread instead of the webview's
                Handler handler = new Handler(MainActivity.getMainActivity().getMainLooper());
                handler.post(new MyRunnable(samlView, url));

                // We first stop the webpage loading.
                view.stopLoading();
                // Returning true cancels the WebView's own load of the callback URL; false lets
                // every other URL load normally.
                return true;
            }

            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        /**
         * Returns null if the error URL cannot be parsed.
         */
        private String getSSLHost(SslError er){
            String host = null;
            try{
                URL url = new URL(er.getUrl());
                host = url.getHost();
            } catch (Exception e){

            }

            return host;
        }

        /**
         * Returns an empty string for codes that are not among the listed certificate errors.
         */
        private String getErrorString(int errorCode, String failingUrl){
            String msg = "";
            switch(errorCode) {
                case SslError.SSL_DATE_INVALID:
                case SslError.SSL_EXPIRED:
                case SslError.SSL_IDMISMATCH:
                case SslError.SSL_INVALID:
                case SslError.SSL_NOTYETVALID:
                case SslError.SSL_UNTRUSTED:
                    msg = "cert error with code:" + errorCode;
                    break;
            }

            return msg;
        }

        private static class MyRunnable implements Runnable {

            private NSWebviewActivity samlView;
            private String callbackUrl;

            public MyRunnable(NSWebviewActivity activity, String callbackUrl){
                samlView = activity;
                this.callbackUrl = callbackUrl;
            }

            @Override
            public void run() {
                // Runs on the main looper; the finish waits one second on a new thread and then
                // closes whichever instance is current, if any.
                samlView.processSAMLResponse(callbackUrl);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(1000); // sleep for 1 second.
                        } catch (Exception e) {
                        }

                        if (NSWebviewActivity.getInstance() != null) {
                            NSWebviewActivity.getInstance().finish();
                        }
                    }
                }).start();
            }
        }
    }
}
