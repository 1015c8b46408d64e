/*
 * Shows the user's progress: each time the fragment resumes, it waits one second and then loads
 * the cached weeks on a background executor, with the results coming back through loadFinished. On
 * the UI thread, loadFinished rebuilds every tally from zero, colours each meditation cell and
 * week label, sizes the three difficulty bars and fades in the dashboard the first time. The
 * loadingData flag keeps loads from overlapping. The start button plays the last recorded
 * meditation, or id 1 when none is recorded, and the results button pauses the player before
 * opening the results screen.
 */
package cz.peldedex.contracts.android.meditationeasy.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import cz.peldedex.contracts.android.meditationeasy.MeditationEasyApplication;
import cz.peldedex.contracts.android.meditationeasy.R;
import cz.peldedex.contracts.android.meditationeasy.activity.MainActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.ResultsActivity;
import cz.peldedex.contracts.android.meditationeasy.model.Meditation;
import cz.peldedex.contracts.android.meditationeasy.model.Week;
import cz.peldedex.contracts.android.meditationeasy.service.LoadCachedMeditationsAsync;
import cz.peldedex.contracts.android.meditationeasy.utils.DBUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.DimensUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.GAUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SharedPrefUtils;

import java.util.ArrayList;

public class DashboardFragment extends Fragment implements View.OnClickListener {

	/**
	 * Counters rebuilt from zero on every loadFinished pass; the three difficulty counters count
	 * only meditations with at least one view, split by difficulty 0, 1 and 2.
	 */
	private int meditationsDone;
	private int meditationsCount;
	private int meditatedTotalMinutes;
	private int meditationsLight;
	private int meditationsMedium;
	private int meditationsHard;
	/**
	 * Highest done count drawn so far; since it starts at 0, the first pass always draws the
	 * charts and texts.
	 */
	private int lastMeditationsDone = 0;
	/**
	 * Read from shared preferences in getData; 0 means none is recorded, which picks the
	 * first-lesson label and meditation id 1.
	 */
	private int lastMeditationId;

	private TextView meditationsDoneTextView;
	private TextView meditatedTotalMinutesTextView;
	private LinearLayout chartLight;
	private LinearLayout chartMedium;
	private LinearLayout chartHard;
	private LinearLayout barchartWrapper;
	private Button startButton;
	private Button resultsButton;

	private ScrollView scrollView;
	private ViewGroup rootView;

	private ArrayList<Week> weeksList;

	/**
	 * Keeps a second cache load from starting while one is running. It is cleared at the end of
	 * the UI-thread pass in loadFinished, or there at once when the fragment is detached.
	 */
	private boolean loadingData = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.dashboard_fragment, container, false);

		getUI(rootView);

		setupUI();

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		refreshDashboard();

		GAUtils.sendGAScreen((MeditationEasyApplication) getActivity().getApplication(), "Dashboard");
	}

	private void getUI(ViewGroup rootView) {
		scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
		meditationsDoneTextView = (TextView) rootView.findViewById(R.id.meditationsDone);
		meditatedTotalMinutesTextView = (TextView) rootView.findViewById(R.id.meditatedTotalMinutes);
		startButton = (Button) rootView.findViewById(R.id.start_button);
		resultsButton = (Button) rootView.findViewById(R.id.results_button);
		chartLight = (LinearLayout) rootView.findViewById(R.id.difficulty_light);
		chartMedium = (LinearLayout) rootView.findViewById(R.id.difficulty_medium);
		chartHard = (LinearLayout) rootView.findViewById(R.id.difficulty_hard);
		barchartWrapper = (LinearLayout) rootView.findViewById(R.id.barchart_wrapper);
	}

	private void setupUI() {
		startButton.setOnClickListener(this);
		resultsButton.setOnClickListener(this);
		// Hidden until the first load finishes, so loadFinished can fade it in.
		scrollView.setVisibility(View.GONE);
	}

	/**
	 * loads the cached lessons, unless a load is already running
	 */
	public void getData() {
		// Reread on every load, so the button label and the start target follow the latest played
		// meditation.
		lastMeditationId = SharedPrefUtils.getInstance(getActivity()).getLastMeditationId();
		// A fresh list is created even when a load is already running; loadFinished clears and
		// refills whichever list is current.
		weeksList = new ArrayList<>();

		if (!loadingData) {
			loadingData = true;
			loadCachedMeditations();
		}
	}

	private void loadCachedMeditations() {
		new LoadCachedMeditationsAsync(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void loadFinished(final ArrayList<Week> weeks) {
		// Bails out only when there is neither an activity nor an attachment, and clears the flag
		// so a later getData can start a new load.
		if (getActivity() == null && !isAdded()) {
			loadingData = false;
			return;
		}

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				weeksList.clear();
				weeksList.addAll(weeks);

				meditationsDone = 0;
				meditationsCount = 0;
				meditatedTotalMinutes = 0;
				meditationsLight = 0;
				meditationsMedium = 0;
				meditationsHard = 0;
				for (int i = 0; i < weeksList.size(); i++) {
					RelativeLayout meditationCell;

					ArrayList<Meditation> meditationsList = weeksList.get(i).getMeditations();

					int weekMeditationsCount = 0;
					for (int j = 0; j < meditationsList.size(); j++) {
						// Cells are looked up by resource name, so meditation id 7 resolves to the
						// view with id meditation7; the layout needs a cell for every id or the
						// colour call below fails on null.
						int id = getResources().getIdentifier("meditation" + meditationsList.get(j).getId(), "id", getContext().getPackageName());
						meditationCell = (RelativeLayout) rootView.findViewById(id);

						meditationsCount++;

						if (meditationsList.get(j).getViews() > 0) {
							switch (meditationsList.get(j).getDifficulty()) {
								case 0:
									meditationsLight++;
									break;
								case 1:
									meditationsMedium++;
									break;
								case 2:
									meditationsHard++;
									break;
							}

							weekMeditationsCount++;
							meditationsDone++;
							// Minutes are length times views, so a length of 10 played 3 times
							// adds 30.
							meditatedTotalMinutes += (meditationsList.get(j).getLength() * meditationsList.get(j).getViews());
							meditationCell.setBackgroundColor(getResources().getColor(R.color.dashboard_completed));
						} else {
							meditationCell.setBackgroundColor(getResources().getColor(R.color.light_grey));
						}
					}
					TextView weekTextView = (TextView) rootView.findViewById(getResources().getIdentifier("week" + weeksList.get(i).getId(), "id", getContext().getPackageName()));
					// A week label turns to the completed colour only when exactly three of its
					// meditations have been viewed.
					if (weekMeditationsCount == 3) {
						weekTextView.setTextColor(getResources().getColor(R.color.dashboard_completed));
					} else {
						weekTextView.setTextColor(getResources().getColor(R.color.darker_grey));
					}
				}

				// If the done count drops below the highest already drawn (say 4 after 5), the
				// cells and labels are recoloured but the charts, totals and button text keep
				// their old values.
				if (lastMeditationsDone <= meditationsDone) {
					lastMeditationsDone = meditationsDone;
					float barchartHeight = DimensUtils.pxFromDp(getActivity(), 118);
					// Each counted meditation adds a tenth of 118dp, so 4 light meditations give a
					// bar of 4 × 11.8dp ≈ 47.2dp in pixels.
					float oneLineHeight = barchartHeight / 10;
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.difficulty_chart_width), (int) (oneLineHeight * meditationsLight));
					// Only the light bar is centred in its parent; the other two get plain
					// parameters.
					params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					chartLight.setLayoutParams(params);
					params = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.difficulty_chart_width), (int) (oneLineHeight * meditationsMedium));
					chartMedium.setLayoutParams(params);
					params = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.difficulty_chart_width), (int) (oneLineHeight * meditationsHard));
					chartHard.setLayoutParams(params);

					meditationsDoneTextView.setText(String.valueOf(meditationsDone));
					meditatedTotalMinutesTextView.setText(String.valueOf(meditatedTotalMinutes));

					if (lastMeditationId != 0) {
						startButton.setText(getString(R.string.continue_string));
					} else {
						startButton.setText(getString(R.string.start_first_lesson));
					}
				}

				// Runs only on the first pass after setupUI hid the view; later refreshes update
				// it in place without animating.
				if (scrollView.getVisibility() == View.GONE) {
					scrollView.invalidate();
					scrollView.setVisibility(View.VISIBLE);
					YoYo.with(Techniques.FadeIn)
							.duration(300)
							.playOn(scrollView);
				}

				// Cleared last, after all views are updated, so a getData call that arrives
				// earlier won't start a second load.
				loadingData = false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Clicks arriving after the fragment has lost its activity are ignored; both branches
		// below cast the activity to MainActivity.
		if (getActivity() == null) {
			return;
		}

		switch (v.getId()) {
			case R.id.start_button:
				if (lastMeditationId != 0) {
					Meditation med = DBUtils.getMeditationById(lastMeditationId);
					if (med != null) {
						((MainActivity) getActivity()).playNewAudio(med);
					}
				} else {
					Meditation meditation = DBUtils.getMeditationById(1);
					if (meditation != null) {
						((MainActivity) getActivity()).playNewAudio(meditation);
					}
				}
				break;
			case R.id.results_button:
				// Pauses any playing audio before the results screen opens.
				if(((MainActivity) getActivity()).getAudioPlayerFragment() != null) {
					((MainActivity) getActivity()).getAudioPlayerFragment().pauseAudio();
				}
				startActivity(new Intent(getActivity(), ResultsActivity.class));
				break;
		}
	}

	public void refreshDashboard() {
		// The handler is created on the thread that calls this (onResume runs on the main thread),
		// so getData runs there 1000 ms later.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				getData();
			}
		}, 1000);
	}

}
