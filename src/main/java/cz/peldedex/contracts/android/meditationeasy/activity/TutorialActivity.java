/*
 * Runs the walkthrough: a four-page ViewPager with a circle indicator, ending in links to
 * registration and login. If a login token is already saved, onCreate sends the user straight to
 * MainActivity. TutorialPager inflates one layout per position, applies Open Sans typefaces and
 * loads images with Picasso. The page-change listener recolours the shared controls and swaps
 * which buttons show on each page, while onClick moves between pages or opens RegisterActivity or
 * LoginActivity.
 */
package cz.peldedex.contracts.android.meditationeasy.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import cz.peldedex.contracts.android.meditationeasy.MeditationEasyApplication;
import cz.peldedex.contracts.android.meditationeasy.R;
import cz.peldedex.contracts.android.meditationeasy.utils.GAUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SharedPrefUtils;

public class TutorialActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Page count reported by TutorialPager. It must match the four positions handled in
     * instantiateItem and onPageSelected, since any other position leaves the inflated layout
     * null.
     */
    private static final int NUM_PAGES = 4;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private CirclePageIndicator indicator;
    private ImageView next;
    private ImageView back;
    private Button skip;
    private Button registerButton;
    private TextView loginText;
    private Button finish;
    private View line;
    /**
     * Built once in onCreate and reused by the already-have-account and skip handlers.
     */
    private Intent loginIntent;
    private Intent registerIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.gc();

        // A saved token means the user is signed in, so MainActivity is started with CLEAR_TOP.
        // finish() does not end onCreate, so the rest of the method still runs before the activity
        // closes.
        if (SharedPrefUtils.getInstance(this).loadToken() != null) {
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }

        setContentView(R.layout.activity_tutorial);

        loginIntent = new Intent(this, LoginActivity.class);
        registerIntent = new Intent(this, RegisterActivity.class);

        getUI();
        setupUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        GAUtils.sendGAScreen((MeditationEasyApplication) getApplication(), "Wizard");
    }

    private void getUI() {
        viewPager = (ViewPager) findViewById(R.id.tutorial_pager);
        indicator = (CirclePageIndicator) findViewById(R.id.viewpager_indicator);
        next = (ImageView) findViewById(R.id.next);
        back = (ImageView) findViewById(R.id.back);
        skip = (Button) findViewById(R.id.skip);
        registerButton = (Button) findViewById(R.id.register_button);
        loginText = (TextView) findViewById(R.id.already_have_account);
        finish = (Button) findViewById(R.id.finish);
        line = findViewById(R.id.line);
    }

    private void setupUI() {
        // Translucent status and navigation bar flags exist only from KitKat on, so older versions
        // skip this and keep opaque bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams
                    .FLAG_TRANSLUCENT_STATUS);
        }

        pagerAdapter = new TutorialPager();
        viewPager.setAdapter(pagerAdapter);
        // Keeps one page on each side of the current one alive. Pages further away are removed
        // through destroyItem and rebuilt through instantiateItem when the user swipes back to
        // them.
        viewPager.setOffscreenPageLimit(1);
        // The adapter is set before the indicator is bound, so the indicator can read the
        // four-page count.
        indicator.setViewPager(viewPager);
        // A zero stroke width drops the dot outline, so active and inactive dots differ only by
        // the two fill colours set below.
        indicator.setStrokeWidth(0);
        indicator.setRadius(13);
        indicator.setCentered(true);
        indicator.setFillColor(getResources().getColor(R.color.tutorial_dots_active));
        indicator.setPageColor(getResources().getColor(R.color.tutorial_dots_inactive));

        next.setOnClickListener(this);
        back.setOnClickListener(this);
        skip.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        loginText.setOnClickListener(this);
        finish.setOnClickListener(this);

        // The listener fires on page changes, so page 0's look at first display comes from the
        // layout itself. Each case restyles the shared overlay controls to match its page.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        loginText.setTextColor(getResources().getColor(R.color.please_check_color));
                        next.setVisibility(View.VISIBLE);
                        // Each case sets the arrow image explicitly, so leaving page 1, which uses
                        // arrow_2, brings back the standard arrow.
                        next.setImageDrawable(getResources().getDrawable(R.drawable.arrow));
                        skip.setTextColor(getResources().getColor(R.color.please_check_color));
                        skip.setVisibility(View.VISIBLE);
                        back.setVisibility(View.GONE);
                        finish.setVisibility(View.GONE);
                        line.setBackgroundColor(getResources().getColor(R.color.tutorial1_line));
                        break;
                    case 1:
                        loginText.setTextColor(getResources().getColor(R.color.tutorial2_text));
                        next.setVisibility(View.VISIBLE);
                        next.setImageDrawable(getResources().getDrawable(R.drawable.arrow_2));
                        skip.setTextColor(getResources().getColor(R.color.tutorial2_text));
                        skip.setVisibility(View.VISIBLE);
                        back.setVisibility(View.GONE);
                        finish.setVisibility(View.GONE);
                        line.setBackgroundColor(getResources().getColor(R.color.tutorial2_line));
                        break;
                    case 2:
                        loginText.setTextColor(getResources().getColor(R.color.tutorial3_text));
                        next.setVisibility(View.VISIBLE);
                        next.setImageDrawable(getResources().getDrawable(R.drawable.arrow));
                        skip.setTextColor(getResources().getColor(R.color.tutorial3_text));
                        skip.setVisibility(View.VISIBLE);
                        back.setVisibility(View.GONE);
                        finish.setVisibility(View.GONE);
                        line.setBackgroundColor(getResources().getColor(R.color.tutorial3_line));
                        break;
                    // The last page swaps next and skip for back and finish. next's image is still
                    // reset, so it is right if the user swipes back.
                    case 3:
                        loginText.setTextColor(getResources().getColor(R.color.tutorial4_text));
                        next.setVisibility(View.GONE);
                        next.setImageDrawable(getResources().getDrawable(R.drawable.arrow));
                        skip.setVisibility(View.GONE);
                        back.setVisibility(View.VISIBLE);
                        finish.setVisibility(View.VISIBLE);
                        line.setBackgroundColor(getResources().getColor(R.color.tutorial4_line));
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        // A fresh RegisterActivity intent is built on every click for the register and finish
        // buttons. skip reuses registerIntent, so all three open the same screen.
        Intent intent = new Intent(this, RegisterActivity.class);
        switch (v.getId()) {
            case R.id.next:
                // next is hidden on the last page, and ViewPager clamps a position past the end to
                // the last page anyway.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                break;

            case R.id.back:
                // back jumps straight to the first page, not one page back.
                viewPager.setCurrentItem(0);
                break;

            case R.id.skip:
                startActivity(registerIntent);
                break;

            case R.id.register_button:
                startActivity(intent);
                break;

            case R.id.already_have_account:
                startActivity(loginIntent);
                break;

            case R.id.finish:
                startActivity(intent);
                break;
        }
    }

    /**
     * Adapter whose page objects are the inflated views themselves. instantiateItem adds the view
     * to the pager and returns it, isViewFromObject matches by identity, and destroyItem removes
     * that same view.
     */
    private class TutorialPager extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {

            ViewGroup layout = null;
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            // All three typefaces are loaded from assets on every call, so each page built or
            // rebuilt creates its own Typeface objects.
            Typeface semibold = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Semibold.ttf");
            Typeface regular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
            Typeface bold = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Bold.ttf");

            System.gc();

            switch (position) {
                case 0:
                    // attachToRoot is false because the view is added to collection explicitly
                    // after the switch.
                    layout = (ViewGroup) inflater.inflate(R.layout.tutorial_1, collection, false);

                    TextView name = (TextView) layout.findViewById(R.id.app_name);
                    name.setTypeface(bold);
                    TextView welcomeTo = (TextView) layout.findViewById(R.id.welcome_to);
                    welcomeTo.setTypeface(regular);
                    TextView intensiveProgram = (TextView) layout.findViewById(R.id.intensive_program);
                    intensiveProgram.setTypeface(semibold);

                    ImageView bg = (ImageView) layout.findViewById(R.id.bg);
                    // Picasso loads the drawable in the background and sets it on the ImageView
                    // when it is ready, so a page can appear before its images.
                    Picasso.get()
                            .load(R.drawable.tutorial_bubbles)
                            .into(bg);
                    break;
                case 1:
                    layout = (ViewGroup) inflater.inflate(R.layout.tutorial_2, collection, false);

                    TextView themes = (TextView) layout.findViewById(R.id.themes);
                    themes.setTypeface(bold);
                    TextView essential = (TextView) layout.findViewById(R.id.essential);
                    essential.setTypeface(regular);

                    ImageView bg2 = (ImageView) layout.findViewById(R.id.bg);
                    Picasso.get()
                            .load(R.drawable.tutorial_bubbles)
                            .into(bg2);

                    ImageView image = (ImageView) layout.findViewById(R.id.imageView);
                    Picasso.get()
                            .load(R.drawable.tutorial_2_img)
                            .into(image);
                    break;
                case 2:
                    layout = (ViewGroup) inflater.inflate(R.layout.tutorial_3, collection, false);

                    TextView meditator = (TextView) layout.findViewById(R.id.meditator);
                    meditator.setTypeface(bold);
                    TextView amateur = (TextView) layout.findViewById(R.id.amateur);
                    amateur.setTypeface(regular);
                    TextView guided = (TextView) layout.findViewById(R.id.guided);
                    guided.setTypeface(regular);

                    ImageView bg3 = (ImageView) layout.findViewById(R.id.bg);
                    Picasso.get()
                            .load(R.drawable.tutorial_bubbles)
                            .into(bg3);

                    ImageView image1 = (ImageView) layout.findViewById(R.id.imageView);
                    Picasso.get()
                            .load(R.drawable.tutorial_3_graph)
                            .into(image1);
                    break;
                case 3:
                    layout = (ViewGroup) inflater.inflate(R.layout.tutorial_4, collection, false);

                    TextView style = (TextView) layout.findViewById(R.id.style);
                    style.setTypeface(bold);
                    TextView learn = (TextView) layout.findViewById(R.id.learn);
                    learn.setTypeface(regular);

                    ImageView bg4 = (ImageView) layout.findViewById(R.id.bg);
                    Picasso.get()
                            .load(R.drawable.tutorial_bubbles)
                            .into(bg4);

                    ImageView image2 = (ImageView) layout.findViewById(R.id.imageView);
                    Picasso.get()
                            .load(R.drawable.tutorial_4_img)
                            .into(image2);
                    break;
            }

            // The returned view is the key the pager later passes to isViewFromObject and
            // destroyItem.
            collection.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
