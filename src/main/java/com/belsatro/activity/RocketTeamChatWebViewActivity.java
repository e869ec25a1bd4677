/*
 * Loads the current user's team chat page from getRocketChatUrl in a JavaScript-enabled WebView.
 * The WebView stays hidden behind a loading view until the page calls
 * AndroidFunction.chatLoaded(). The title bar shows the team name, or is hidden when the name is
 * blank. Pausing resets the user's unread count. Destroying the screen wipes all cookies and the
 * WebView cache before destroying the WebView. Relies on InMemoryCache.currentUser already being
 * set.
 */
package com.belsatro.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belsatro.util.InMemoryCache;
import com.belsatro.util.Utils;
import com.engiollc.belsatro.R;

public class RocketTeamChatWebViewActivity extends AppCompatActivity {
    public WebView webView;
    public View loadingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rocket_team_chat_web_view);

        this.loadingView = findViewById(R.id.web_view_loading);
        this.webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);

        // Exposed to page scripts as AndroidFunction. Interface methods are called off the main
        // thread, so the visibility swap is posted to the main looper, 500 ms after the page
        // reports it has loaded.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void chatLoaded() {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.setVisibility(View.VISIBLE);
                        loadingView.setVisibility(View.GONE);
                    }
                }, 500);
            }
        }, "AndroidFunction");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
                // Loaded here, so true tells the WebView not to load it a second time.
                view.loadUrl(request.getUrl().toString());
                return true;
            }
        });

        // INVISIBLE rather than GONE keeps the WebView laid out while it loads behind the loading
        // view.
        this.webView.setVisibility(View.INVISIBLE);
        this.loadingView.setVisibility(View.VISIBLE);
        this.webView.loadUrl(InMemoryCache.currentUser.getRocketChatUrl());

        String teamName = InMemoryCache.currentUser.getRocketChatTeamName();
        // A blank team name hides the whole title bar. A name such as "Sales" shows "Sales Team
        // Messaging".
        if (Utils.isBlank(teamName))
            findViewById(R.id.web_view_title_view).setVisibility(View.GONE);
        else {
            TextView webViewTitleText = findViewById(R.id.web_view_title_text);
            webViewTitleText.setText(teamName + " Team Messaging");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing every cookie and the cache means the next time this screen opens, it starts
        // without the previous web session.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().removeSessionCookies(null);
        CookieManager.getInstance().flush();

        this.webView.clearCache(true);
        this.webView.destroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Runs on every pause, so leaving the screen in any way counts the chat as read.
        InMemoryCache.currentUser.resetUnreadRocketChatCount();
    }
}
