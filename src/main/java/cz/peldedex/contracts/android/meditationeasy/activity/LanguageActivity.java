/*
 * Lets the user pick English or German. Each choice calls BaseActivity's changeLanguage with index
 * 0 or 1 and MainActivity as the target, and the screen then closes.
 */
package cz.peldedex.contracts.android.meditationeasy.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cz.peldedex.contracts.android.meditationeasy.R;

/**
 * Language choice from the settings. English and German keep the language dialog's order, so
 * changeLanguage maps them the same way.
 */
public class LanguageActivity extends BaseActivity implements View.OnClickListener {

    private TextView english, german;
    private ImageView back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.language_activity);

        english = (TextView) findViewById(R.id.english);
        german = (TextView) findViewById(R.id.german);
        back = (ImageView) findViewById(R.id.back_button);

        english.setOnClickListener(this);
        german.setOnClickListener(this);
        back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.english:
                changeLanguage(0, MainActivity.class);
                break;
            case R.id.german:
                changeLanguage(1, MainActivity.class);
                break;
        }
        // finish runs after every click, including the back button, which is why back needs no
        // case of its own in the switch.
        finish();
    }
}
