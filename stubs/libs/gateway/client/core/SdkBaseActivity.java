// Stand-in for the eGHL payment SDK's base screen (the SDK is not served on Maven Central; the tree
// calls it SdkBaseActivity): a WebView filling the screen, with a progress bar and a message line
// over it, built in code.
package gateway.client.core;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SdkBaseActivity extends Activity {
    private WebView webView;
    private ProgressBar progressBar;
    private TextView messageTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(this);
        root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        messageTextView = new TextView(this);
        messageTextView.setBackgroundColor(Color.WHITE);
        messageTextView.setTextColor(Color.BLACK);
        messageTextView.setGravity(Gravity.CENTER);
        messageTextView.setVisibility(View.GONE);
        root.addView(messageTextView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
    }

    public WebView getWebView() {
        return webView;
    }

    public TextView getMessageTextView() {
        return messageTextView;
    }

    public void showMessageView() {
        messageTextView.setVisibility(View.VISIBLE);
    }

    public void hideMessageView() {
        messageTextView.setVisibility(View.GONE);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }
}
