/*
 * Overwrites local meditation rows with remote data in the background, then notifies the listener
 * with UPDATE_LOCAL_MEDITATIONS and a null result. Local and remote weeks are paired by position
 * in their lists, and so are the meditations within each week. Each remote meditation is marked as
 * downloaded, and its content values are written to the row whose id is the local meditation's id.
 */
package cz.peldedex.contracts.android.meditationeasy.service;

import android.content.ContentResolver;
import android.os.AsyncTask;

import cz.peldedex.contracts.android.meditationeasy.MeditationEasyApplication;
import cz.peldedex.contracts.android.meditationeasy.data.provider.MeditationContent;
import cz.peldedex.contracts.android.meditationeasy.model.AsyncId;
import cz.peldedex.contracts.android.meditationeasy.model.Meditation;
import cz.peldedex.contracts.android.meditationeasy.model.Week;
import cz.peldedex.contracts.android.meditationeasy.utils.SmartLog;

import java.util.ArrayList;

public class UpdateLocalMeditationsAsync extends AsyncTask {

    private final AsyncTaskListener listener;
    private ArrayList<Week> weeks;
    private final ArrayList<Week> weeksRemote;

    public UpdateLocalMeditationsAsync(AsyncTaskListener listener, ArrayList<Week> weeks, ArrayList<Week> weeksRemote) {
        this.listener = listener;
        this.weeks = weeks;
        this.weeksRemote = weeksRemote;
    }

    @Override
    protected void onPostExecute(Object result) {
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "UpdateLocalMeditationsAsync", "postExecute");
        // With a null listener the task still updates the rows but tells no one.
        if (listener != null)
            listener.onFinished(AsyncId.UPDATE_LOCAL_MEDITATIONS, null);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The loop bounds come from the local lists, so each remote week and its meditation list
        // must be at least as long as the local one at the same index; for a local week 0 with 3
        // meditations, remote week 0 supplies entries 0 to 2.
        for (int i = 0; i < weeks.size(); i++) {
            for (int j = 0; j < weeks.get(i).getMeditations().size(); j++) {
                Meditation meditationRemote = weeksRemote.get(i).getMeditations().get(j);
                //to not download again
                meditationRemote.setDownloaded(true);
                Meditation meditationLocal = weeks.get(i).getMeditations().get(j);
                String selection = MeditationContent.Meditations.Columns.ID.getName() + "=? ";
                String[] selectionArgs = {String.valueOf(meditationLocal.getId())};
                ContentResolver resolver = MeditationEasyApplication.ContentResolver();
                // The row is chosen by the local id, not the remote one; the count of updated
                // rows, 0 when no row has that id, is only logged.
                int update = resolver.update(MeditationContent.Meditations.CONTENT_URI, meditationRemote.toContentValues(), selection, selectionArgs);
                SmartLog.Log(SmartLog.LogLevel.DEBUG, "update", String.valueOf(update));
            }
        }
        return null;
    }
}
