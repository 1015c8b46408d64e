/*
 * Loads every cached week from the database off the main thread, gives each week its cached
 * meditations (filtered when the filter is not 0), and hands the list to the screen that created
 * the task. Each constructor sets exactly one of the three receivers. doInBackground fills the
 * weeks field, and onPostExecute, which runs on the main thread, passes it to whichever receiver
 * is not null.
 */
package cz.peldedex.contracts.android.meditationeasy.service;

import android.os.AsyncTask;

import cz.peldedex.contracts.android.meditationeasy.activity.ResultsActivity;
import cz.peldedex.contracts.android.meditationeasy.fragment.DashboardFragment;
import cz.peldedex.contracts.android.meditationeasy.fragment.LessonsFragment;
import cz.peldedex.contracts.android.meditationeasy.model.Meditation;
import cz.peldedex.contracts.android.meditationeasy.model.Week;
import cz.peldedex.contracts.android.meditationeasy.utils.DBUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SmartLog;

import java.util.ArrayList;

public class LoadCachedMeditationsAsync extends AsyncTask {

    private ArrayList<Week> weeks;
    private LessonsFragment lessonsFragment;
    private DashboardFragment dashboardFragment;
    private ResultsActivity resultsActivity;
    /**
     * Passed as is to the filtered database query; only the lessons constructor can set it, and
     * the other two fix it at 0.
     */
    private final int filter;

    public LoadCachedMeditationsAsync(LessonsFragment lessonsFragment, int filter) {
        this.lessonsFragment = lessonsFragment;
        this.filter = filter;
    }

    public LoadCachedMeditationsAsync(DashboardFragment dashboardFragment) {
        this.dashboardFragment = dashboardFragment;
        this.filter = 0;
    }

    public LoadCachedMeditationsAsync(ResultsActivity resultsActivity) {
        this.resultsActivity = resultsActivity;
        this.filter = 0;
    }

    @Override
    protected void onPostExecute(Object o) {
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "LoadCachedMeditationsAsync", "postExecute");
        // No constructor sets more than one receiver, so one loadFinished call runs, with the
        // weeks that doInBackground stored.
        if (dashboardFragment != null) {
            dashboardFragment.loadFinished(weeks);
        }
        if (lessonsFragment != null) {
            lessonsFragment.loadFinished(weeks);
        }
        if (resultsActivity != null) {
            resultsActivity.loadFinished(weeks);
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        ArrayList<Week> allCachedWeeks = DBUtils.getAllCachedWeeks();
        // The meditations are attached to the week objects in place, so the list stored in weeks
        // is the one the query returned, now with each week's meditations filled.
        for (int i = 0; i < allCachedWeeks.size(); i++) {
            // a filter of 0 means no filter
            if (filter == 0) {
                ArrayList<Meditation> cachedMeditationsByWeekId = DBUtils.getCachedMeditationsByWeekId(allCachedWeeks.get(i).getId());
                allCachedWeeks.get(i).setMeditations(cachedMeditationsByWeekId);
            } else {
                ArrayList<Meditation> cachedMeditationsByWeekIdFilter = DBUtils.getCachedMeditationsByWeekIdFilter(allCachedWeeks.get(i).getId(), filter);
                allCachedWeeks.get(i).setMeditations(cachedMeditationsByWeekIdFilter);
            }

        }
        weeks = allCachedWeeks;
        return null;
    }
}
