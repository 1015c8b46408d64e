/*
 * Shows the results screen: a bar per meditation element, a count and triangle image per activity
 * type, and a lock panel until enough meditations have been viewed. onCreate binds the views,
 * wires the two buttons and starts a background load of cached meditation weeks. loadFinished
 * takes the list of weeks and tallies it into the count fields, which are shared state reset on
 * each call. It then sizes the bars from those tallies and the laid-out width of referBarWidth, so
 * it needs layout to have happened and must run on the UI thread because it changes views.
 */
package cz.peldedex.contracts.android.meditationeasy.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cz.peldedex.contracts.android.meditationeasy.MeditationEasyApplication;
import cz.peldedex.contracts.android.meditationeasy.R;
import cz.peldedex.contracts.android.meditationeasy.model.Meditation;
import cz.peldedex.contracts.android.meditationeasy.model.Week;
import cz.peldedex.contracts.android.meditationeasy.service.LoadCachedMeditationsAsync;
import cz.peldedex.contracts.android.meditationeasy.utils.DimensUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.GAUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SharedPrefUtils;

import java.util.ArrayList;

public class ResultsActivity extends BaseActivity implements View.OnClickListener {
    private ImageView back;
    private LinearLayout referBarWidth;

    private View body;
    private View mind;
    private View heart;
    private View thoughts;
    private View breath;
    private View eyes;

    private TextView bodyText;
    private TextView mindText;
    private TextView heartText;
    private TextView thoughtsText;
    private TextView breathText;
    private TextView eyesText;

    private RelativeLayout lock;
    private Button lockButton;
    private TextView lockText;
    private ImageView lockIcon;

    private LinearLayout buildingWrapper;
    private LinearLayout resultsProgressWrapper;
    private RelativeLayout resultsProgress;
    private TextView resultsBuildingText;

    private ImageView triangle1;
    private ImageView triangle2;
    private ImageView triangle3;
    private ImageView triangle4;
    private ImageView triangle5;

    private TextView concentrationText;
    private TextView concentrationValue;
    private TextView awarenessText;
    private TextView awarenessValue;
    private TextView feelingText;
    private TextView feelingValue;
    private TextView observationText;
    private TextView observationValue;
    private TextView imaginationText;
    private TextView imaginationValue;

    /**
     * Number of meditations with at least one view, not the sum of their views. It decides whether
     * the lock panel shows and drives the building percentage. loadFinished does not reset it.
     */
    private int viewed = 0;
    /**
     * Per-element tallies of meditations marked as the user's style. loadFinished first fills them
     * with raw counts, then overwrites them with percentages of the matching maxCount field.
     */
    private double countBody;
    private double countMind;
    private double countHeart;
    private double countThoughts;
    private double countBreath;
    private double countEyes;
    /**
     * Per-element totals of all meditations, marked or not, used as the denominators when the
     * element counts are turned into percentages.
     */
    private double maxCountBody;
    private double maxCountMind;
    private double maxCountHeart;
    private double maxCountThoughts;
    private double maxCountBreath;
    private double maxCountEyes;

    /**
     * Per-activity tallies of style-marked meditations. Unlike the element counts, they stay raw
     * counts and pick which triangle drawable is shown.
     */
    private double countFeeling;
    private double countImagination;
    private double countAwareness;
    private double countObservation;
    private double countConcentration;

    /**
     * getUI must run before setupUI, because setupUI attaches listeners to the views that getUI
     * looks up. getData runs last, once the layout is set.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.results_activity);

        getUI();
        setupUI();

        getData();
    }

    /**
     * Reports the screen under the name "Results" on every resume, so returning to this activity
     * counts again.
     */
    protected void onResume() {
        super.onResume();
        GAUtils.sendGAScreen((MeditationEasyApplication) getApplication(), "Results");
    }

    /**
     * Looks up every view from results_activity once and caches it in a field. Each cast assumes
     * the layout's view at that id has that type, or a ClassCastException is thrown.
     */
    private void getUI() {
        body = findViewById(R.id.element_body);
        mind = findViewById(R.id.element_mind);
        heart = findViewById(R.id.element_heart);
        thoughts = findViewById(R.id.element_thoughts);
        breath = findViewById(R.id.element_breath);
        eyes = findViewById(R.id.element_eyes);

        bodyText = (TextView) findViewById(R.id.element_body_text);
        mindText = (TextView) findViewById(R.id.element_mind_text);
        heartText = (TextView) findViewById(R.id.element_heart_text);
        thoughtsText = (TextView) findViewById(R.id.element_thoughts_text);
        breathText = (TextView) findViewById(R.id.element_breath_text);
        eyesText = (TextView) findViewById(R.id.element_eyes_text);

        back = (ImageView) findViewById(R.id.back_button);
        referBarWidth = (LinearLayout) findViewById(R.id.refer_bar_width);

        lock = (RelativeLayout) findViewById(R.id.lock);
        lockButton = (Button) findViewById(R.id.lock_button);
        lockText = (TextView) findViewById(R.id.lock_text);
        lockIcon = (ImageView) findViewById(R.id.lock_icon);

        triangle1 = (ImageView) findViewById(R.id.triangle_1);
        triangle2 = (ImageView) findViewById(R.id.triangle_2);
        triangle3 = (ImageView) findViewById(R.id.triangle_3);
        triangle4 = (ImageView) findViewById(R.id.triangle_4);
        triangle5 = (ImageView) findViewById(R.id.triangle_5);

        concentrationText = (TextView) findViewById(R.id.concentration_text);
        concentrationValue = (TextView) findViewById(R.id.concentration_value);
        awarenessText = (TextView) findViewById(R.id.awareness_text);
        awarenessValue = (TextView) findViewById(R.id.awareness_value);
        feelingText = (TextView) findViewById(R.id.feeling_text);
        feelingValue = (TextView) findViewById(R.id.feeling_value);
        observationText = (TextView) findViewById(R.id.observation_text);
        observationValue = (TextView) findViewById(R.id.observation_value);
        imaginationText = (TextView) findViewById(R.id.imagination_text);
        imaginationValue = (TextView) findViewById(R.id.imagination_value);

        buildingWrapper = (LinearLayout) findViewById(R.id.building_wrapper);
        resultsProgressWrapper = (LinearLayout) findViewById(R.id.results_progress_wrapper);
        resultsProgress = (RelativeLayout) findViewById(R.id.results_building_progress);
        resultsBuildingText = (TextView) findViewById(R.id.building_text);
    }

    /**
     * Only the back and lock buttons get this activity as their click listener. The bars and
     * triangles are display only.
     */
    private void setupUI() {
        back.setOnClickListener(this);
        lockButton.setOnClickListener(this);
    }

    /**
     * The task is given this activity. The bar widths in loadFinished read
     * referBarWidth.getWidth(), which is zero before the first layout pass.
     */
    private void getData() {
        final LoadCachedMeditationsAsync task = new LoadCachedMeditationsAsync(this);
        // Uses the thread pool executor so this load runs in parallel rather than queueing behind
        // other tasks on the default serial executor. It starts after the first layout, so the bars
        // get the real width of referBarWidth.
        referBarWidth.post(new Runnable() {
            @Override
            public void run() {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * Dispatches by view id. Ids other than the two registered buttons fall through the switch and
     * do nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            // Opens the subscription screen on top of this one without finishing it, so back
            // returns here.
            case R.id.lock_button:
                Intent intent = new Intent(this, SubscriptionsActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Recomputes every result from scratch from the given weeks. It tallies, then sets the lock
     * state, then converts the element counts to percentages and sizes the bars, then colours the
     * activity rows and loads their triangles. The lists are indexed directly, so a null content
     * or null meditation list would throw.
     */
    public void loadFinished(ArrayList<Week> content) {
        // All tallies are zeroed so that a repeated call does not add to the previous totals.
        countBody = 0;
        countMind = 0;
        countHeart = 0;
        countThoughts = 0;
        countBreath = 0;
        countEyes = 0;
        maxCountBody = 0;
        maxCountMind = 0;
        maxCountHeart = 0;
        maxCountThoughts = 0;
        maxCountBreath = 0;
        maxCountEyes = 0;
        countFeeling = 0;
        countImagination = 0;
        countAwareness = 0;
        countObservation = 0;
        countConcentration = 0;
        // A single pass over all meditations of all weeks feeds the viewed count, the element
        // totals and the style-marked tallies together.
        for (int i = 0; i < content.size(); i++) {
            ArrayList<Meditation> meditations = content.get(i).getMeditations();
            for (int j = 0; j < meditations.size(); j++) {
                if (meditations.get(j).getViews() > 0) {
                    viewed++;
                }
                // Element codes map 0 to body, 1 to breath, 2 to mind, 3 to heart, 4 to thoughts
                // and 5 to eyes. Any other code is counted in no bar. This numbering differs from
                // the order in which the bars are declared.
                switch (meditations.get(j).getElement()) {
                    case 0:
                        maxCountBody++;
                        break;
                    case 1:
                        maxCountBreath++;
                        break;
                    case 2:
                        maxCountMind++;
                        break;
                    case 3:
                        maxCountHeart++;
                        break;
                    case 4:
                        maxCountThoughts++;
                        break;
                    case 5:
                        maxCountEyes++;
                        break;
                }
                // Only meditations marked as the user's style add to the element and activity
                // tallies. An element's tally can therefore never exceed its total.
                if (meditations.get(j).isMyStyle()) {
                    switch (meditations.get(j).getElement()) {
                        case 0:
                            countBody++;
                            break;
                        case 1:
                            countBreath++;
                            break;
                        case 2:
                            countMind++;
                            break;
                        case 3:
                            countHeart++;
                            break;
                        case 4:
                            countThoughts++;
                            break;
                        case 5:
                            countEyes++;
                            break;
                    }
                    // Activity codes map 0 to feeling, 1 to imagination, 2 to awareness, 3 to
                    // observation and 4 to concentration. Other codes are ignored.
                    switch (meditations.get(j).getActivity()) {
                        case 0:
                            countFeeling++;
                            break;
                        case 1:
                            countImagination++;
                            break;
                        case 2:
                            countAwareness++;
                            break;
                        case 3:
                            countObservation++;
                            break;
                        case 4:
                            countConcentration++;
                            break;
                    }
                }
            }
        }
        // results stay locked until 30 meditations have been viewed
        if (viewed < 30) {
            lock.setVisibility(View.VISIBLE);
            // The stored subscription value picks the lock button label. For values -1, 0 and 1
            // the button keeps its place with a different string resource. Any other value besides
            // 2 leaves the button's text as set in the layout.
            switch (SharedPrefUtils.getInstance(this).getSubscription()) {
                case -1:
                    lockButton.setText(getString(R.string.buy_subscription));
                    break;
                case 0:
                    lockButton.setText(getString(R.string.buy_second_sub));
                    break;
                case 1:
                    lockButton.setText(getString(R.string.buy_first_part));
                    break;
                // For value 2 the buy controls are hidden and the lock panel instead shows how far
                // the viewed count has got towards 30.
                case 2:
                    lockButton.setVisibility(View.GONE);
                    lockIcon.setVisibility(View.GONE);
                    lockText.setVisibility(View.GONE);
                    // Converts viewed into a share of 30. For example, 15 viewed gives 100/30 × 15
                    // = 50, so the bar is half of the 200dp track and the label reads 50%. Since
                    // this branch is only reached when viewed is below 30, the value stays under
                    // 100.
                    double resultsPercentage = (100.0 / 30.0) * viewed;
                    buildingWrapper.setVisibility(View.VISIBLE);
                    // The progress track is a fixed 200dp, converted to pixels so the fill scales
                    // with screen density.
                    double width = DimensUtils.pxFromDp(this, 200);
                    LinearLayout.LayoutParams resultsProgressParams = new LinearLayout.LayoutParams((int) ((resultsPercentage / 100.0) * width), LinearLayout.LayoutParams.MATCH_PARENT);
                    resultsProgress.setLayoutParams(resultsProgressParams);
                    // The label truncates towards zero, so 9 viewed gives 30.0 and 10 gives 33.3…,
                    // which shows as 33%.
                    resultsBuildingText.setText(((int) resultsPercentage) + "%");
                    break;
            }
        } else {
            lock.setVisibility(View.GONE);
        }
        // Each element's tally becomes a percentage of that element's total. For example, 2 marked
        // out of 8 body meditations gives 100/8 × 2 = 25. When an element has no meditations,
        // 100/0.0 is Infinity and Infinity × 0 is NaN, and NaN casts to int as 0, so that bar gets
        // zero width and reads 0%.
        countBody = (100 / maxCountBody) * countBody;
        countMind = (100 / maxCountMind) * countMind;
        countHeart = (100 / maxCountHeart) * countHeart;
        countThoughts = (100 / maxCountThoughts) * countThoughts;
        countBreath = (100 / maxCountBreath) * countBreath;
        countEyes = (100 / maxCountEyes) * countEyes;

        // Bar width scales the percentage against the laid-out width of referBarWidth.
        // The height is a fixed 22dp converted to pixels.
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams((int) (countBody * (referBarWidth.getWidth() / 100.0)), (int) DimensUtils.pxFromDp(this, 22));
        body.setLayoutParams(bodyParams);
        bodyText.setText(String.valueOf((int) countBody) + "%");

        // The same width rule as the body bar applies here. For example, 25% against a 400px
        // reference width gives 25 × 4 = 100px.
        LinearLayout.LayoutParams mindParams = new LinearLayout.LayoutParams((int) (countMind * (referBarWidth.getWidth() / 100.0)), (int) DimensUtils.pxFromDp(this, 22));
        mind.setLayoutParams(mindParams);
        mindText.setText(String.valueOf((int) countMind) + "%");

        LinearLayout.LayoutParams heartParams = new LinearLayout.LayoutParams((int) (countHeart * (referBarWidth.getWidth() / 100.0)), (int) DimensUtils.pxFromDp(this, 22));
        heart.setLayoutParams(heartParams);
        heartText.setText(String.valueOf((int) countHeart) + "%");

        LinearLayout.LayoutParams thoughtsParams = new LinearLayout.LayoutParams((int) (countThoughts * (referBarWidth.getWidth() / 100.0)), (int) DimensUtils.pxFromDp(this, 22));
        thoughts.setLayoutParams(thoughtsParams);
        thoughtsText.setText(String.valueOf((int) countThoughts) + "%");

        LinearLayout.LayoutParams breathParams = new LinearLayout.LayoutParams((int) (countBreath * (referBarWidth.getWidth() / 100.0)), (int) DimensUtils.pxFromDp(this, 22));
        breath.setLayoutParams(breathParams);
        breathText.setText(String.valueOf((int) countBreath) + "%");

        LinearLayout.LayoutParams eyesParams = new LinearLayout.LayoutParams((int) (countEyes * (referBarWidth.getWidth() / 100.0)), (int) DimensUtils.pxFromDp(this, 22));
        eyes.setLayoutParams(eyesParams);
        eyesText.setText(String.valueOf((int) countEyes) + "%");

        // An activity with a zero count keeps its layout colour, value text and triangle image. A
        // non-zero count turns its label white, shows the count and picks a triangle drawable.
        if (countConcentration != 0) {
            concentrationText.setTextColor(getResources().getColor(R.color.white));
            concentrationValue.setText(String.valueOf((int) countConcentration));
            // Counts 1 to 7 each select a drawable for the first triangle. A count above 7 still
            // shows its number but leaves the triangle image unchanged.
            switch ((int) countConcentration) {
                case 1:
                    Picasso.get().load(R.drawable.results_triangle_1_1).into(triangle1);
                    break;
                case 2:
                    Picasso.get().load(R.drawable.results_triangle_1_2).into(triangle1);
                    break;
                case 3:
                    Picasso.get().load(R.drawable.results_triangle_1_3).into(triangle1);
                    break;
                case 4:
                    Picasso.get().load(R.drawable.results_triangle_1_4).into(triangle1);
                    break;
                case 5:
                    Picasso.get().load(R.drawable.results_triangle_1_5).into(triangle1);
                    break;
                case 6:
                    Picasso.get().load(R.drawable.results_triangle_1_6).into(triangle1);
                    break;
                case 7:
                    Picasso.get().load(R.drawable.results_triangle_1_7).into(triangle1);
                    break;
            }
        }
        // Awareness uses the second triangle with the same rule: the label turns white, the count
        // is shown, and counts from 1 to 7 pick a drawable.
        if (countAwareness != 0) {
            awarenessText.setTextColor(getResources().getColor(R.color.white));
            awarenessValue.setText(String.valueOf((int) countAwareness));
            switch ((int) countAwareness) {
                case 1:
                    Picasso.get().load(R.drawable.results_triangle_2_1).into(triangle2);
                    break;
                case 2:
                    Picasso.get().load(R.drawable.results_triangle_2_2).into(triangle2);
                    break;
                case 3:
                    Picasso.get().load(R.drawable.results_triangle_2_3).into(triangle2);
                    break;
                case 4:
                    Picasso.get().load(R.drawable.results_triangle_2_4).into(triangle2);
                    break;
                case 5:
                    Picasso.get().load(R.drawable.results_triangle_2_5).into(triangle2);
                    break;
                case 6:
                    Picasso.get().load(R.drawable.results_triangle_2_6).into(triangle2);
                    break;
                case 7:
                    Picasso.get().load(R.drawable.results_triangle_2_7).into(triangle2);
                    break;
            }
        }
        // Feeling drives the third triangle. Its drawable series is numbered 3, so the triangle
        // numbers follow the screen positions, not the activity codes.
        if (countFeeling != 0) {
            feelingText.setTextColor(getResources().getColor(R.color.white));
            feelingValue.setText(String.valueOf((int) countFeeling));
            switch ((int) countFeeling) {
                case 1:
                    Picasso.get().load(R.drawable.results_triangle_3_1).into(triangle3);
                    break;
                case 2:
                    Picasso.get().load(R.drawable.results_triangle_3_2).into(triangle3);
                    break;
                case 3:
                    Picasso.get().load(R.drawable.results_triangle_3_3).into(triangle3);
                    break;
                case 4:
                    Picasso.get().load(R.drawable.results_triangle_3_4).into(triangle3);
                    break;
                case 5:
                    Picasso.get().load(R.drawable.results_triangle_3_5).into(triangle3);
                    break;
                case 6:
                    Picasso.get().load(R.drawable.results_triangle_3_6).into(triangle3);
                    break;
                case 7:
                    Picasso.get().load(R.drawable.results_triangle_3_7).into(triangle3);
                    break;
            }
        }
        // Observation drives the fourth triangle. As with the others, a count of 8 or more sets
        // the text but loads no image.
        if (countObservation != 0) {
            observationText.setTextColor(getResources().getColor(R.color.white));
            observationValue.setText(String.valueOf((int) countObservation));
            switch ((int) countObservation) {
                case 1:
                    Picasso.get().load(R.drawable.results_triangle_4_1).into(triangle4);
                    break;
                case 2:
                    Picasso.get().load(R.drawable.results_triangle_4_2).into(triangle4);
                    break;
                case 3:
                    Picasso.get().load(R.drawable.results_triangle_4_3).into(triangle4);
                    break;
                case 4:
                    Picasso.get().load(R.drawable.results_triangle_4_4).into(triangle4);
                    break;
                case 5:
                    Picasso.get().load(R.drawable.results_triangle_4_5).into(triangle4);
                    break;
                case 6:
                    Picasso.get().load(R.drawable.results_triangle_4_6).into(triangle4);
                    break;
                case 7:
                    Picasso.get().load(R.drawable.results_triangle_4_7).into(triangle4);
                    break;
            }
        }
        // Imagination drives the fifth triangle, although its activity code is 1. Each Picasso
        // load targets the same ImageView, so only the one drawable matching the count is
        // requested.
        if (countImagination != 0) {
            imaginationText.setTextColor(getResources().getColor(R.color.white));
            imaginationValue.setText(String.valueOf((int) countImagination));
            switch ((int) countImagination) {
                case 1:
                    Picasso.get().load(R.drawable.results_triangle_5_1).into(triangle5);
                    break;
                case 2:
                    Picasso.get().load(R.drawable.results_triangle_5_2).into(triangle5);
                    break;
                case 3:
                    Picasso.get().load(R.drawable.results_triangle_5_3).into(triangle5);
                    break;
                case 4:
                    Picasso.get().load(R.drawable.results_triangle_5_4).into(triangle5);
                    break;
                case 5:
                    Picasso.get().load(R.drawable.results_triangle_5_5).into(triangle5);
                    break;
                case 6:
                    Picasso.get().load(R.drawable.results_triangle_5_6).into(triangle5);
                    break;
                case 7:
                    Picasso.get().load(R.drawable.results_triangle_5_7).into(triangle5);
                    break;
            }
        }
    }
}
