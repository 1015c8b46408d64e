/*
 * Displays one web page in a WebView. onCreate inflates the layout, reads the page address from
 * the launching intent's extras under the URL key, looks up the views and then loads the address.
 * The back button just finishes the activity.
 */
package cz.peldedex.contracts.android.meditationeasy.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import cz.peldedex.contracts.android.meditationeasy.R;

public class WebViewActivity extends BaseActivity implements View.OnClickListener {
    private ImageView back;
    private WebView webview;
    private String url;

    public static final String URL = "url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);

        if (getIntent().getExtras() != null) {
            url = getIntent().getExtras().getString(URL);
        }

        getUI();
        setupUI();
    }

    private void setupUI() {
        back.setOnClickListener(this);

        // Without the extra, url stays null and the WebView is left blank.
        if (url != null) {
            webview.loadUrl(url);
        }
    }

    private void getUI() {
        webview = findViewById(R.id.webview);
        back = findViewById(R.id.back_button);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
        }
    }
}
