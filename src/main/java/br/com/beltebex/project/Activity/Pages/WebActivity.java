package br.com.beltebex.project.Activity.Pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A web page under a title.
 */
public class WebActivity extends AppCompatActivity {
    private static final String URL = "url";
    private static final String TITLE = "title";

    public static void startActivity(Context context, String url, String title) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(URL, url);
        intent.putExtra(TITLE, title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(TITLE));

        WebView webView = new WebView(this);
        setContentView(webView);

        String url = getIntent().getStringExtra(URL);
        if (url != null && !url.isEmpty()) {
            webView.loadUrl(url);
        }
    }
}
