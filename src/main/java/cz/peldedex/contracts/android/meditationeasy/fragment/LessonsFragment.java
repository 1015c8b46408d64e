/*
 * Lists the meditation weeks in an expandable list, with a header row of three filter buttons. On
 * creation, it loads the cached weeks with the current filter and, when online, fetches the list
 * from the server in English and then in German. It merges the two results, caches them, and when
 * caching is done reloads the cache with the current filter. The refreshData flag decides whether
 * loadFinished only swaps in the new data or also attaches the adapter. Filter clicks highlight
 * one button and reload the cache, and tapping a child row plays that meditation through
 * MainActivity.
 */
package cz.peldedex.contracts.android.meditationeasy.fragment;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import cz.peldedex.contracts.android.meditationeasy.MeditationEasyApplication;
import cz.peldedex.contracts.android.meditationeasy.R;
import cz.peldedex.contracts.android.meditationeasy.activity.MainActivity;
import cz.peldedex.contracts.android.meditationeasy.adapter.MeditationsListAdapter;
import cz.peldedex.contracts.android.meditationeasy.factory.RequestFactory;
import cz.peldedex.contracts.android.meditationeasy.factory.RequestFactoryListener;
import cz.peldedex.contracts.android.meditationeasy.factory.ResponseFactory;
import cz.peldedex.contracts.android.meditationeasy.model.AsyncId;
import cz.peldedex.contracts.android.meditationeasy.model.Meditation;
import cz.peldedex.contracts.android.meditationeasy.model.RequestType;
import cz.peldedex.contracts.android.meditationeasy.model.Week;
import cz.peldedex.contracts.android.meditationeasy.service.AsyncTaskListener;
import cz.peldedex.contracts.android.meditationeasy.service.CacheMeditationsAsync;
import cz.peldedex.contracts.android.meditationeasy.service.LoadCachedMeditationsAsync;
import cz.peldedex.contracts.android.meditationeasy.service.MyRequestService;
import cz.peldedex.contracts.android.meditationeasy.utils.DBUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.GAUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.NetworkUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SharedPrefUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SmartLog;

import java.util.ArrayList;

import org.json.JSONObject;

public class LessonsFragment extends Fragment implements RequestFactoryListener, AsyncTaskListener, View.OnClickListener, ExpandableListView.OnChildClickListener {

	/**
	 * Language of the next server request. The fetch is chained, "en" first and then "de", and
	 * each fetch starts again from "en".
	 */
	String lang = "en";

	private ExpandableListView meditationsList;

	private ArrayList<Week> weeksList = new ArrayList<>();

	/**
	 * Per-language results are kept here until the German response arrives and the two can be
	 * merged.
	 */
	private ArrayList<Week> weeksEn;
	private ArrayList<Week> weeksDe;

	private MeditationsListAdapter listAdapter;

	private Button filterAll;
	private Button filterMyStyle;
	private Button filterUnplayed;
	private View filtersView;

	/**
	 * When true, a load only swaps data into the adapter already attached. When false,
	 * loadFinished also attaches the adapter and the list settings, unless they are attached.
	 */
	private boolean refreshData;

	/**
	 * 0 shows all, 1 my style and 2 unplayed, matching the button handling in onClick and
	 * filterMeditations.
	 */
	private int currentFilter = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.lessons_fragment, container, false);

		// The adapter must exist before any load can report back, since loadFinished uses
		// listAdapter.
		init();

		getData();

		getUI(rootView);

		setupUI();

		return rootView;
	}

	private void init() {
		// The adapter is given weeksList, and every load refills this same list instance instead
		// of replacing it, so notifyDataSetChanged shows the new rows.
		listAdapter = new MeditationsListAdapter(getActivity(), weeksList);
	}

	@Override
	public void onResume() {
		super.onResume();

		GAUtils.sendGAScreen((MeditationEasyApplication) getActivity().getApplication(), "Meditations list");
	}

	/**
	 * fetches data for lessons from Web and caches them
	 * also gets Cached lessons
	 */
	public void getData() {
		// The cached data is requested every time; the network chain runs only when connected and
		// then reloads the cache again when it finishes.
		loadCachedMeditations(currentFilter);
		if (NetworkUtils.isConnected(getActivity())) {
			lang = "en";
			getMeditationsData();
		}
	}

	private void getUI(ViewGroup rootView) {
		meditationsList = (ExpandableListView) rootView.findViewById(R.id.meditationsList);

		filtersView = getActivity().getLayoutInflater().inflate(R.layout.filters_layout, null);
		filterAll = (Button) filtersView.findViewById(R.id.filter_all);
		filterMyStyle = (Button) filtersView.findViewById(R.id.filter_my_style);
		filterUnplayed = (Button) filtersView.findViewById(R.id.filter_unplayed);
	}

	private void setupUI() {
		// The filter buttons sit in a list header rather than in the fragment layout.
		meditationsList.addHeaderView(filtersView);

		filterAll.setOnClickListener(this);
		filterMyStyle.setOnClickListener(this);
		filterUnplayed.setOnClickListener(this);

		filterAll.setBackgroundDrawable(getResources().getDrawable(R.drawable.app_round_button_bg_active));
	}

	private void loadCachedMeditations(int filter) {
		new LoadCachedMeditationsAsync(this, filter).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void loadFinished(ArrayList<Week> weeks) {
		// On the first ordinary load, while the adapter is not yet attached, it fills the list and
		// attaches the adapter, the click listener and the empty divider and indicator settings.
		// Otherwise, the else branch only refills the list, notifies the adapter and resets
		// refreshData.
		if (!refreshData && meditationsList.getExpandableListAdapter() != listAdapter) {
			weeksList.clear();
			weeksList.addAll(weeks);

			SmartLog.Log(SmartLog.LogLevel.DEBUG, "weeksListSize", String.valueOf(weeksList.size()));

			listAdapter.notifyDataSetChanged();
			meditationsList.setAdapter(listAdapter);
			meditationsList.setOnChildClickListener(this);
			meditationsList.setChildDivider(null);
			meditationsList.setDivider(null);
			meditationsList.setGroupIndicator(null);
		} else {
			weeksList.clear();
			weeksList.addAll(weeks);

			listAdapter.notifyDataSetChanged();

			refreshData = false;
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {

	}

	@Override
	public void onSuccessResponse(JSONObject jsonObject, RequestType type) {
		switch (type) {
			case MEDITATIONS_LIST_LANG:
				// A null body ends the chain, so nothing is merged or cached.
				if (jsonObject == null)
					return;

				// An English response stores the weeks, switches lang and requests the German
				// list; a German response completes the pair for merging.
				if (lang.equals("en")) {
					weeksEn = ResponseFactory.parseMeditationsList(jsonObject, lang);
					lang = "de";
					getMeditationsData();
				} else if (lang.equals("de")) {
					weeksDe = ResponseFactory.parseMeditationsList(jsonObject, lang);
					// Once the merged lists are cached, onFinished reloads the cache with
					// currentFilter.
					cacheMeditations(DBUtils.mergeMeditations(weeksEn, weeksDe));
				}
				break;
		}
	}

	private void getMeditationsData() {
		// The request carries the stored token and the current lang, with this fragment as
		// listener, so the response returns to onSuccessResponse.
		JsonObjectRequest request = RequestFactory.getMeditationsWithLanguage(this, getContext(), SharedPrefUtils.getInstance(getContext()).loadToken(), lang);
		MyRequestService.getRequestQueue().add(request);
	}

	private void cacheMeditations(ArrayList<Week> weeksList) {
		new CacheMeditationsAsync(weeksList, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onFinished(AsyncId asyncId, String message) {
		switch (asyncId) {
			// Caching the merged server data triggers a fresh cache read, so the list shows the
			// new data under the active filter.
			case CACHE_MEDITATIONS:
				loadCachedMeditations(currentFilter);
				break;
			case LOAD_ALL_CACHED_MEDITATIONS:
				listAdapter.notifyDataSetChanged();
				break;
		}
	}

	private void filterMeditations(int filter) {
		// The font is loaded from assets on every filter change and applied to all three buttons.
		Typeface openSans = Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-Regular.ttf");

		// All three buttons are reset to the inactive background first, then the switch marks the
		// chosen one active.
		filterAll.setBackgroundDrawable(getResources().getDrawable(R.drawable.app_round_button_bg));
		filterAll.setTypeface(openSans);
		filterMyStyle.setBackgroundDrawable(getResources().getDrawable(R.drawable.app_round_button_bg));
		filterMyStyle.setTypeface(openSans);
		filterUnplayed.setBackgroundDrawable(getResources().getDrawable(R.drawable.app_round_button_bg));
		filterUnplayed.setTypeface(openSans);

		switch (filter) {
			case 0:
				filterAll.setBackgroundDrawable(getResources().getDrawable(R.drawable.app_round_button_bg_active));
				break;
			case 1:
				filterMyStyle.setBackgroundDrawable(getResources().getDrawable(R.drawable.app_round_button_bg_active));
				break;
			case 2:
				filterUnplayed.setBackgroundDrawable(getResources().getDrawable(R.drawable.app_round_button_bg_active));
				break;
		}

		// Stored so that later cache reloads, after a network fetch or from refreshData, apply the
		// same filter.
		currentFilter = filter;

		loadCachedMeditations(filter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.filter_all:
				filterMeditations(0);
				break;
			case R.id.filter_my_style:
				filterMeditations(1);
				break;
			case R.id.filter_unplayed:
				filterMeditations(2);
				break;
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

		// The child row id is used as the meditation id.
		Meditation meditation = DBUtils.getMeditationById((int) id);

		if (getActivity() != null && meditation != null) {
			((MainActivity) getActivity()).playNewAudio(meditation);
		}
		// Returning false reports the click as not consumed.
		return false;
	}

	public void subscriptionChanged() {
		// Marks the next load as a plain data swap, then repeats the full cache and network fetch.
		refreshData = true;
		getData();
	}

	public void refreshData() {
		// Reloads from the cache only, with the current filter, without contacting the server.
		refreshData = true;
		new LoadCachedMeditationsAsync(this, currentFilter).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
