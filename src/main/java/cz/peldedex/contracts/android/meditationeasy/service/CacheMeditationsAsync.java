/*
 * Replaces the cached weeks and meditations in the content provider with a given list, off the
 * main thread. doInBackground builds one batch: a delete of every week row and every meditation
 * row, then, for each week, an insert of the week followed by inserts of its meditations. It
 * applies the batch through the application's content resolver. onPostExecute then notifies the
 * listener with CACHE_MEDITATIONS and no data. This notification also happens when the batch
 * failed, since failures are only printed.
 */
package cz.peldedex.contracts.android.meditationeasy.service;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.RemoteException;

import cz.peldedex.contracts.android.meditationeasy.MeditationEasyApplication;
import cz.peldedex.contracts.android.meditationeasy.data.provider.MeditationContent;
import cz.peldedex.contracts.android.meditationeasy.data.provider.MeditationProvider;
import cz.peldedex.contracts.android.meditationeasy.model.AsyncId;
import cz.peldedex.contracts.android.meditationeasy.model.Meditation;
import cz.peldedex.contracts.android.meditationeasy.model.Week;
import cz.peldedex.contracts.android.meditationeasy.utils.SmartLog;

import java.util.ArrayList;

public class CacheMeditationsAsync extends AsyncTask {
    private final ArrayList<Week> weeks;
    /**
     * May be null, in which case completion is only logged.
     */
    private AsyncTaskListener listener;

    public CacheMeditationsAsync(ArrayList<Week> weeks, AsyncTaskListener listener) {
        this.weeks = weeks;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Object[] params) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The old cache is deleted inside the same batch, so a failed batch keeps it.
        operations.add(ContentProviderOperation.newDelete(MeditationContent.Weeks.CONTENT_URI).build());
        operations.add(ContentProviderOperation.newDelete(MeditationContent.Meditations.CONTENT_URI).build());
        ArrayList<Meditation> meditations;
        for (int i = 0; i < weeks.size(); i++) {
            Week week = weeks.get(i);
            meditations = week.getMeditations();

            operations.add(ContentProviderOperation.newInsert(MeditationContent.Weeks.CONTENT_URI)
                    .withValues(week.toContentValues())
                    .build());

            // Every week must have its meditations set; a week built by fromCursor without
            // setMeditations throws NullPointerException here.
            for (int j = 0; j < meditations.size(); j++) {
                Meditation meditation = meditations.get(j);
                operations.add(ContentProviderOperation.newInsert(MeditationContent.Meditations.CONTENT_URI)
                        .withValues(meditation.toContentValues())
                        .build());
            }
        }

        try {

            MeditationEasyApplication.ContentResolver().applyBatch(MeditationProvider.AUTHORITY, operations);
        } catch (RemoteException | OperationApplicationException e) {
            // A failed batch is only printed; doInBackground still returns normally, so the
            // listener cannot tell success from failure.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "CacheMeditationsAsync", "postExecute");

        if (listener != null) {
            listener.onFinished(AsyncId.CACHE_MEDITATIONS, null);
        }
    }
}
