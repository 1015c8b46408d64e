/*
 * Fetches the files of queued meditations into the app's external files directory, one meditation
 * at a time, first in English and then in German, while showing a progress notification and
 * holding a Wi-Fi lock. Each start runs init, which takes the head of the database download queue
 * when the application has no download flagged, and then calls startDownload. For each language
 * the audio, the thumbnail and the cropped thumbnail are fetched in that order through chained Ion
 * callbacks; a file that already exists is skipped, and so is the audio of a preview meditation.
 * finishDownloadReInit then records the language in the content provider and moves on from "en" to
 * "de", or back to init for the next meditation. Every step shares the application's downloading
 * flag, the Wi-Fi lock and one notification id, and a failure or cancelDownload clears all three.
 */
package cz.peldedex.contracts.android.meditationeasy.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import cz.peldedex.contracts.android.meditationeasy.MeditationEasyApplication;
import cz.peldedex.contracts.android.meditationeasy.R;
import cz.peldedex.contracts.android.meditationeasy.activity.MainActivity;
import cz.peldedex.contracts.android.meditationeasy.data.provider.MeditationContent;
import cz.peldedex.contracts.android.meditationeasy.model.Meditation;
import cz.peldedex.contracts.android.meditationeasy.utils.DBUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SharedPrefUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SmartLog;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;

public class DownloadService extends IntentService {

    public static final String NAME = "DownloadService";
    /**
     * One id serves every notification of this service, so each notify replaces the progress or
     * completed notice in place, and cancelDownload removes whichever is showing.
     */
    public static final int NOTIFICATION_ID = 5000;
    /**
     * Broadcast actions this service sends: DOWNLOAD_STARTED when a language begins, SYNC_PROGRESS
     * with the percent as an int extra of the same name, and DOWNLOAD_COMPLETE when a language
     * finishes or a download fails.
     */
    public static final String DOWNLOAD_COMPLETE = "downloadComplete";
    public static final String DOWNLOAD_STARTED = "downloadStarted";
    public static final String SYNC_PROGRESS = "sync_progress";
    /**
     * Action of the broadcast fired by the notification's cancel button; this class builds the
     * pending intent for it but does not listen for it itself.
     */
    public static final String DOWNLOAD_CANCEL = "meditationeasy.service.downloadCancel";

    /**
     * Only the audio transfer is kept here; the thumbnail transfers are not stored, so
     * cancelDownload can stop just the audio.
     */
    private Future<File> audioDownload;
    private MeditationEasyApplication app;
    /**
     * Meditation whose files the running chain fetches; every step builds its file names from this
     * meditation's id, and meditationDownloaded writes its state back.
     */
    private Meditation currentDownload;
    private ArrayList<Meditation> downloadQueue;
    /**
     * Loaded from preferences in init but overwritten by startDownload, so while a chain runs it
     * holds the language being fetched, which cancelDownload uses to name the audio file it
     * deletes.
     */
    private String lang;
    private WifiManager wifiManager;
    private WifiManager.WifiLock lock;
    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;
    private NotificationCompat.Builder notificationBuilderOld;
    private int percentDownloaded = 0;


    public DownloadService() {
        super(NAME);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Re-creates the notification builders on every call, so each chain starts from a fresh
     * builder carrying the cancel action; Android O and later use the framework builder with the
     * app name as channel id, older versions the support-library builder.
     */
    private void init() {
        //init service
        //get meditations to download
        //download first (get lang)
        //show notification with progress
        //on finish reload queue

        app = (MeditationEasyApplication) getApplication();
        app.setDownloadService(this);
        lang = SharedPrefUtils.getInstance(this).loadLang();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The service's one Wi-Fi lock is taken on every init and released in finishDownloadReInit
        // once a language has finished, below when no download starts, and in cancelDownload.
        if (lock == null) lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "LockTag");
        lock.acquire();

        notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new Notification.Builder(getApplicationContext(), getString(R.string.app_name))
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.cancel), cancelDownloadIntent());
        } else {
            notificationBuilderOld = new NotificationCompat.Builder(getApplicationContext())
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.cancel), cancelDownloadIntent());
        }

        SmartLog.Log(SmartLog.LogLevel.DEBUG, "downloadQueueSize", String.valueOf(getDownloadQueue().size()));
        // The isDownloadingNow check keeps a second start from launching a parallel chain over the
        // same files; starting with "en" is what makes finishDownloadReInit continue with "de".
        if (getDownloadQueue() != null && getDownloadQueue().size() > 0
                && !((MeditationEasyApplication) getApplication()).isDownloadingNow()) {
            downloadQueue = getDownloadQueue();
            currentDownload = getFirstToDownload(downloadQueue);
            startDownload("en");
        } else {
            lock.release();
        }
    }

    /**
     * The flag and this.lang are set before any transfer starts, so a cancel or a nested init
     * during the chain sees the busy state and the current language.
     */
    private void startDownload(final String lang) {
        createNotification(lang);
        sendBroadcast(new Intent(DOWNLOAD_STARTED));
        ((MeditationEasyApplication) getApplication()).setIsDownloadingNow(true);
        this.lang = lang;

        // For example, meditation id 12 in German gives 12.audio_de; the thumbnail steps build
        // 12.thumb_de and 12.thumb_cropped_de the same way, all in the same directory.
        final String fpath = currentDownload.getId()
                + ".audio_" + lang;
        File f = new File(getExternalFilesDir(null), fpath);

        // An existing file counts as already downloaded, and preview meditations get no audio;
        // both cases go straight to the thumbnail step.
        if (!f.exists() && !currentDownload.isPreview()) {
            // The timeout is 60 * 60 * 1000 = 3,600,000 ms, one hour; the same value is used for
            // both thumbnails.
            audioDownload = Ion.with(getApplication())
                    .load(currentDownload.getOnlineAudioFile(lang)).setTimeout(60 * 60 * 1000)
                    .progressHandler(new ProgressCallback() {
                        @Override
                        public void onProgress(long downloaded, long total) {
                            // Worked example: 3,000,000 of 10,000,000 bytes gives 0.3 * 100 = 30,
                            // which is even, so the notification and a SYNC_PROGRESS broadcast go
                            // out; 3,100,000 bytes gives 31 and is skipped.
                            percentDownloaded = (int) (long) ((float) downloaded / (float) total * 100);
                            //only update progress every 2%, to not slow down progress
                            if (percentDownloaded % 2 == 0) {
                                updateNotificationPercent(percentDownloaded);
                            }
                        }
                    })
                    .write(new File(getApplicationContext().getExternalFilesDir(null), fpath))
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File file) {
                            // Any failure goes back to init() instead of moving on to the
                            // thumbnail. init() starts nothing while the download is flagged, and
                            // downloadFailed then ends it.
                            if (e != null) {
                                e.printStackTrace();
                                init();
                                downloadFailed(fpath);
                            } else {
                                if (file != null)
                                    SmartLog.Log(SmartLog.LogLevel.DEBUG, "fileDownloaded", file.getAbsolutePath());

                                downloadThumbAndContinue(lang);
                            }
                        }
                    });

        } else {
            downloadThumbAndContinue(lang);
        }
    }

    /**
     * Second link of the chain: fetches the thumbnail unless it is present, then always moves on
     * to the cropped thumbnail; an error takes the same init-then-downloadFailed path as the
     * audio.
     */
    private void downloadThumbAndContinue(final String lang) {
        final String fpathThumb = currentDownload.getId()
                + ".thumb_" + lang;
        File f = new File(getExternalFilesDir(null), fpathThumb);
        if (!f.exists()) {
            Ion.with(getApplication())
                    .load(currentDownload.getOnlineThumbFile(lang)).setTimeout(60 * 60 * 1000)
                    .write(new File(getApplicationContext().getExternalFilesDir(null), fpathThumb))
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File file) {
                            if (e != null) {
                                e.printStackTrace();
                                init();
                                downloadFailed(fpathThumb);
                            } else {
                                if (file != null)
                                    SmartLog.Log(SmartLog.LogLevel.DEBUG, "fileDownloaded", file.getAbsolutePath());

                                downloadThumbCroppedAndContinue(lang);
                            }
                        }
                    });

        } else {
            downloadThumbCroppedAndContinue(lang);
        }
    }

    /**
     * Third link; its URL is percent-decoded with URLDecoder before loading, unlike the audio and
     * thumbnail URLs, and success ends the language in finishDownloadReInit.
     */
    private void downloadThumbCroppedAndContinue(final String lang) {
        final String fpathThumb = currentDownload.getId()
                + ".thumb_cropped_" + lang;
        File f = new File(getExternalFilesDir(null), fpathThumb);

        if (!f.exists()) {
            Ion.with(getApplication())
                    .load(URLDecoder.decode(currentDownload.getThumbFileCropped(lang))).setTimeout(60 * 60 * 1000)
                    .write(new File(getApplicationContext().getExternalFilesDir(null), fpathThumb))
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File file) {
                            if (e != null) {
                                e.printStackTrace();
                                init();
                                downloadFailed(fpathThumb);
                            } else {
                                if (file != null)
                                    SmartLog.Log(SmartLog.LogLevel.DEBUG, "fileDownloaded", file.getAbsolutePath());

                                //download finished, reload method
                                finishDownloadReInit(lang);
                            }
                        }
                    });

        } else {
            finishDownloadReInit(lang);
        }
    }

    /**
     * Deletes the half-written file, which would otherwise be taken as downloaded, and ends the
     * download as a cancel does, so a later start takes up the queue again.
     */
    private void downloadFailed(String fileName) {
        new File(getApplicationContext().getExternalFilesDir(null), fileName).delete();
        cancelDownload();
        sendBroadcast(new Intent(DOWNLOAD_COMPLETE));
    }

    /**
     * Called only after all three files of one language exist, so the provider row is marked for
     * that language only when the whole set is on disk.
     */
    private void finishDownloadReInit(final String lang) {
        meditationDownloaded(lang);
        if (lock.isHeld()) lock.release();
        updateNotificationComplete();
        ((MeditationEasyApplication) getApplication()).setIsDownloadingNow(false);
        sendBroadcast(new Intent(DOWNLOAD_COMPLETE));
        System.gc();

        //in case of next download
        //download english first,
        // after its finished again init download for checking, then download next lang
        if (lang.equals("en")) {
            // Goes straight to "de" for the same meditation without calling init, so
            // currentDownload stays unchanged and the queue is not read again between the two
            // languages.
            startDownload("de");
        } else {
            // After "de", init reads the queue from the database again and either starts the next
            // meditation or releases the lock; the flag was cleared above, so init is not blocked.
            init();
        }
    }

    /**
     * Redraws the notification under the same id with a determinate 0 to 100 bar, rebuilt each
     * time from the builder created in init, and broadcasts the same percent.
     */
    private void updateNotificationPercent(int percent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setProgress(100, percent, false);
            notificationBuilder.setSmallIcon(R.drawable.download);
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        } else {
            notificationBuilderOld.setProgress(100, percent, false);
            notificationBuilderOld.setSmallIcon(R.drawable.download);
            notificationManager.notify(NOTIFICATION_ID, notificationBuilderOld.build());
        }
        sendBroadcast(new Intent(SYNC_PROGRESS).putExtra(SYNC_PROGRESS, percent));
    }

    /**
     * Turns the ongoing progress notice into a completed one: setProgress(0, 0, false) removes the
     * bar and setOngoing(false) lets the user dismiss it.
     */
    private void updateNotificationComplete() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setProgress(0, 0, false);
            notificationBuilder.setContentTitle(getString(R.string.download_completed));
            notificationBuilder.setContentText(getString(R.string.download_completed2));
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_action_done);
            notificationBuilder.setOngoing(false);
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        } else {
            notificationBuilderOld.setProgress(0, 0, false);
            notificationBuilderOld.setContentTitle(getString(R.string.download_completed));
            notificationBuilderOld.setContentText(getString(R.string.download_completed2));
            notificationBuilderOld.setSmallIcon(R.drawable.ic_stat_action_done);
            notificationBuilderOld.setOngoing(false);
            notificationManager.notify(NOTIFICATION_ID, notificationBuilderOld.build());
        }
    }

    /**
     * FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so a tap opens
     * MainActivity through the new intent; the content text is the meditation's name in the
     * language being fetched.
     */
    private void createNotification(String lang) {
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                getApplicationContext(), 0,
                new Intent(getApplicationContext(), MainActivity.class),
                PendingIntent.FLAG_CANCEL_CURRENT);

        createNotification(resultPendingIntent, getString(R.string.app_name), getString(R.string.downloading_audio), currentDownload.getName(lang));
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means every init reuses one broadcast pending intent
     * instead of creating another.
     */
    private PendingIntent cancelDownloadIntent() {
        return PendingIntent.getBroadcast(this, 0, new Intent(DOWNLOAD_CANCEL), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private ArrayList<Meditation> getDownloadQueue() {
        return DBUtils.getDownloadQueue();
    }

    /**
     * Sets the per-language downloaded state on the in-memory meditation and writes all of its
     * content values to the provider row that matches its id.
     */
    private void meditationDownloaded(String lang) {
        Meditation m = currentDownload;
        m.setDownloaded(lang);
        String selection = MeditationContent.Meditations.Columns.ID.getName() + "=? ";
        String[] selectionArgs = {String.valueOf(m.getId())};
        MeditationEasyApplication.ContentResolver().update(MeditationContent.Meditations.CONTENT_URI, m.toContentValues(), selection, selectionArgs);
    }

    /**
     * The emptiness test queries the database again instead of using the given list; the head of
     * the given list is returned, or null when that fresh query is empty.
     */
    private Meditation getFirstToDownload(ArrayList<Meditation> queue) {
        if (getDownloadQueue().size() > 0) {
            return queue.get(0);
        } else {
            return null;
        }
    }

    /**
     * Stops the audio transfer if one was started, clears the downloading flag, releases the Wi-Fi
     * lock and removes the notification.
     */
    public void cancelDownload() {
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "DownloadService", "cancelDownload");
        // Future.cancel returns true only when the transfer was actually stopped, so a fully
        // written audio file is not deleted; the file name uses the language startDownload set
        // last.
        if (audioDownload != null && audioDownload.cancel()) {
            //delete the half-written audio file of the language being downloaded
            new File(getExternalFilesDir(null), currentDownload.getId() + ".audio_" + lang).delete();
        }
        ((MeditationEasyApplication) getApplication()).setIsDownloadingNow(false);
        // The null checks let this run before init has created the lock or the notification
        // manager.
        if (lock != null && lock.isHeld()) lock.release();
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * The channel's id and name both come from the app name string, matching the channel id given
     * to the framework builder in init, and the channel has low importance.
     */
    private void createNotification(PendingIntent pendingIntent, String channelId, String contentTitle, String contentText) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
            Notification notification = notificationBuilder
                    .setSmallIcon(R.drawable.download)
                    .setProgress(100, 0, false)
                    .setContentTitle(contentTitle)
                    .setOngoing(true)
                    .setContentText(contentText)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(false)
                    .build();

            notificationManager.notify(NOTIFICATION_ID, notification);
        } else {
            // Below O there are no channels, so the priority set on the notification itself takes
            // the place of the channel importance.
            Notification notification = notificationBuilderOld
                    .setSmallIcon(R.drawable.download)
                    .setProgress(100, 0, false)
                    .setContentTitle(contentTitle)
                    .setOngoing(true)
                    .setContentText(contentText)
                    .setContentIntent(pendingIntent)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setAutoCancel(false)
                    .build();

            notificationManager.notify(NOTIFICATION_ID, notification);

        }

    }
}
