/*
 * Checks the sync button's offline download. The dialog that appears depends on the account and
 * the connectivity, and DownloadService is run directly to fetch audio and images from the test
 * backend into the app's external files directory. A paid user's database is marked so that only
 * meditations 29 and 30 are not downloaded, with empty files on disk for 1–28 in both languages.
 * Two tests point meditation 29's English audio at a raw socket that sends a short body. They
 * check that cancelling from the notification, and a cut transfer, both clear the partial file,
 * the downloading flag and the notification, and that a later run completes.
 */
package cz.peldedex.contracts.android.meditationeasy;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.ImageButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cz.peldedex.contracts.android.meditationeasy.activity.MainActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.SettingsActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.SubscriptionsActivity;
import cz.peldedex.contracts.android.meditationeasy.data.provider.MeditationContent;
import cz.peldedex.contracts.android.meditationeasy.service.DownloadService;
import cz.peldedex.contracts.android.meditationeasy.utils.DBUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.FileUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SharedPrefUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import backend.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Download for offline use from the sync button. */
public class DownloadTest extends AppTest {

    /** A signed-in user whose subscription of this type is on the server and saved in the app. */
    protected static BackendStandIn.Account paidUser(int type) {
        BackendStandIn.Account a = signedIn();
        // The purchase time is in epoch seconds.
        a.subscriptions.add(new BackendStandIn.Purchase(type, System.currentTimeMillis() / 1000));
        SharedPrefUtils.getInstance(RuntimeEnvironment.getApplication()).saveSubscription(type);
        return a;
    }

    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no active network. Otherwise the network is connected, of the
        // given ConnectivityManager type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static MaterialDialog syncDialog(MainActivity main, int title) {
        main.findViewById(R.id.sync_button).performClick();
        return dialog(main, title);
    }

    private static MaterialDialog dialog(MainActivity main, int title) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The title assertion confirms which dialog the flow reached before a button is pressed.
        assertEquals(main.getString(title), dialog.getTitleView().getText().toString());
        return dialog;
    }

    private static boolean startedDownload() {
        // This drains the queue of started services and stops at the first DownloadService intent.
        // Services polled before that are consumed too.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(DownloadService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    // A free account is offered the upgrade instead
    @Test
    public void freeAccountIsOfferedUpgrade() {
        signedIn();
        MainActivity main = launch(MainActivity.class, null);
        // A free account gets the upgrade dialog, and its positive button opens subscriptions.
        syncDialog(main, R.string.upgrade_account).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(SubscriptionsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Main screen of a paid user who downloaded all but meditations 29 and 30 before. */
    private static MainActivity mainWithTwoNew(File dir) throws Exception {
        paidUser(2);
        MainActivity main = PlayerTest.mainWithMeditations();
        ContentValues downloaded = new ContentValues();
        downloaded.put(MeditationContent.Meditations.Columns.DOWNLOADED_EN.getName(), true);
        downloaded.put(MeditationContent.Meditations.Columns.DOWNLOADED_DE.getName(), true);
        // Both language flags are set for ids 28 and below, leaving 29 and 30 to fetch.
        main.getContentResolver().update(MeditationContent.Meditations.CONTENT_URI, downloaded,
                MeditationContent.Meditations.Columns.ID.getName() + "<=?", new String[]{"28"});
        for (int id = 1; id <= 28; id++) {
            new File(dir, id + ".audio_en").createNewFile();
            new File(dir, id + ".audio_de").createNewFile();
        }
        return main;
    }

    @Test
    public void downloadsNewMeditationsInBothLanguages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = app.getExternalFilesDir(null);
        MainActivity main = mainWithTwoNew(dir);

        // The order is: offline shows the no-connection dialog; mobile data asks again and
        // declining starts nothing; Wi-Fi starts the service.
        network(-1);
        syncDialog(main, R.string.no_internet_connection_title);
        network(ConnectivityManager.TYPE_MOBILE);
        syncDialog(main, R.string.download_audio_files).getActionButton(DialogAction.POSITIVE).performClick();
        dialog(main, R.string.download_via_mobile_data).getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(startedDownload());
        network(ConnectivityManager.TYPE_WIFI);
        syncDialog(main, R.string.download_audio_files).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(startedDownload());

        // The started intent is only recorded, so the service is built and given startCommand
        // (flags 0, startId 1) here.
        Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
        waitFor(() -> DBUtils.getDownloadedMeditations().size() == 30);
        // The request log shows English audio of 30 fetched before German.
        assertTrue(backend.requests.indexOf("GET /media/audio/en/30.mp3") < backend.requests.indexOf("GET /media/audio/de/30.mp3"));
        assertTrue(new File(dir, "30.audio_de").exists() && new File(dir, "30.thumb_cropped_en").exists());
        boolean progress = false;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // At least one progress broadcast must carry 100.
            progress |= DownloadService.SYNC_PROGRESS.equals(i.getAction()) && i.getIntExtra(DownloadService.SYNC_PROGRESS, 0) == 100;
        }
        assertTrue(progress);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification done = shadowOf(nm).getNotification(DownloadService.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.download_completed), shadowOf(done).getContentTitle().toString());
        assertEquals(R.drawable.ic_cloud_downloaded, shadowOf(((ImageButton) main.findViewById(R.id.sync_button)).getDrawable()).getCreatedFromResId());
        // The settings screen runs through its whole lifecycle before the audio check.
        Robolectric.buildActivity(SettingsActivity.class).setup().pause().stop().destroy();
        assertTrue(FileUtils.checkIfAudioIsDownloaded(app));
    }

    private static void audioOf29(String url) {
        ContentValues audio = new ContentValues();
        // Only meditation 29's English audio URL is replaced.
        audio.put(MeditationContent.Meditations.Columns.AUDIO_FILE_ONLINE_EN.getName(), url);
        RuntimeEnvironment.getApplication().getContentResolver().update(MeditationContent.Meditations.CONTENT_URI, audio,
                MeditationContent.Meditations.Columns.ID.getName() + "=?", new String[]{"29"});
    }

    // Points meditation 29's audio at one connection that sends 3000 of 100000 announced bytes, then
    // holds it open (hold) or closes it; the flag is set when the connection has been served.
    private static AtomicBoolean partialAudioOf29(boolean hold) throws IOException {
        // Port 0 picks a free port, with a backlog of 1 on loopback, and accept runs only once.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        AtomicBoolean served = new AtomicBoolean();
        new Thread(() -> {
            try (Socket s = server.accept()) {
                // The header announces 100000 bytes but only 3000 follow, so the client receives a
                // short body.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes());
                s.getOutputStream().write(new byte[3000]);
                s.getOutputStream().flush();
                // Holding for 20 s outlasts waitFor's 15 s limit. Without holding,
                // try-with-resources closes the socket and cuts the transfer.
                if (hold) Thread.sleep(20000);
            } catch (Exception e) {
            }
            // The flag is set even when an exception was swallowed.
            served.set(true);
        }).start();
        audioOf29("http://127.0.0.1:" + server.getLocalPort() + "/29.mp3");
        return served;
    }

    // The notification's cancel stops the download and deletes the half-written audio
    @Test
    public void cancelStopsAndDeletesPartialAudio() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = app.getExternalFilesDir(null);
        mainWithTwoNew(dir);
        partialAudioOf29(true);

        Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
        File partial = new File(dir, "29.audio_en");
        // Bytes in 29.audio_en show the download is inside that transfer.
        waitFor(() -> partial.length() > 0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sends the PendingIntent of the notification's first action, which this test treats as
        // cancel.
        shadowOf(nm).getNotification(DownloadService.NOTIFICATION_ID).actions[0].actionIntent.send();
        // The clock advance lets the cancel finish.
        idleFor(3000);
        assertFalse(partial.exists());
        assertFalse(((MeditationEasyApplication) app).isDownloadingNow());
        assertEquals(0, shadowOf(nm).size());
    }

    // A transfer cut off ends the download (flag, notification, Wi-Fi lock released) and the next start completes it
    @Test
    public void cutTransferEndsAndNextStartCompletes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = app.getExternalFilesDir(null);
        mainWithTwoNew(dir);
        // The backend URL is saved before it is redirected, so it can be restored.
        String url = DBUtils.getMeditationById(29).getOnlineAudioFile("en");
        AtomicBoolean served = partialAudioOf29(false);

        Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
        // Waits both for the socket to finish and for the app to leave downloading.
        waitFor(() -> served.get() && !((MeditationEasyApplication) app).isDownloadingNow());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
        audioOf29(url);
        // A second run, with the URL restored, completes the download.
        Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
        waitFor(() -> DBUtils.getDownloadedMeditations().size() == 30);
        // The full file of 30 serves as the reference length for a complete 29.
        assertEquals(new File(dir, "30.audio_en").length(), new File(dir, "29.audio_en").length());
        // No Wi-Fi lock may stay held after the cut and the restart.
        assertEquals(0, shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
    }
}
