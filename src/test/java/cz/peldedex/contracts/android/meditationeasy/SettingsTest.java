/*
 * Drives the settings and offline content screens, and the folder size rule, under Robolectric.
 * Helpers read a TextView, click a view and return the activity it started, or press a dialog
 * button and run the main looper so the click's handlers finish. Texts filled in after a delay are
 * awaited with waitLater, which moves the clock on each poll. Downloads are simulated by writing
 * byte arrays into the app's external files folder, and account state comes from backend accounts
 * set up by helpers of other test classes.
 */
package cz.peldedex.contracts.android.meditationeasy;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cz.peldedex.contracts.android.meditationeasy.activity.OfflineContentActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.SettingsActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.SubscriptionsActivity;
import cz.peldedex.contracts.android.meditationeasy.data.provider.MeditationContent;
import cz.peldedex.contracts.android.meditationeasy.utils.DBUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.FileUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SharedPrefUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings and the offline content screen. */
public class SettingsTest extends AppTest {

    /** Like waitFor, but lets the clock run on, for texts the app shows after a delay. */
    protected static void waitLater(BooleanSupplier condition) {
        waitFor(() -> {
            // Each poll first advances the main looper by 100 ms, so posts delayed up to that
            // point run before the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The click must start an activity; nextStarted pops the intent it started.
     */
    private static Intent clicked(Activity a, int id) {
        a.findViewById(id).performClick();
        return nextStarted();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs the dialog's click handler before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsAccountResetsPasswordAndLogsOut() throws Exception {
        BackendStandIn.Account a = DownloadTest.paidUser(2);
        a.subscriptions.add(new BackendStandIn.Purchase(0, 1767268800));
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // 1536 bytes of audio, which the screen shows as 1.5 KB.
        Files.write(new File(dir, "1.audio_en").toPath(), new byte[1536]);
        SettingsActivity s = launch(SettingsActivity.class, null);
        assertEquals("Anna ", text(s, R.id.username));
        assertEquals(a.email, text(s, R.id.email));
        assertEquals(s.getString(R.string.premium_account), text(s, R.id.account_type));
        waitLater(() -> text(s, R.id.current_program).equals("Complete program, First part")
                && text(s, R.id.offline_content).equals("1.5 KB"));

        s.findViewById(R.id.reset_password).performClick();
        // Progress is visible right after the click and gone once the reset request has been
        // answered.
        assertEquals(View.VISIBLE, s.findViewById(R.id.progress).getVisibility());
        waitFor(() -> s.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertTrue(backend.requests.contains("POST /api/v1/users/password/"));
        assertTrue(superToasts().contains(s.getString(R.string.renew_link_sent)));

        Intent mail = clicked(s, R.id.send_feedback);
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        // The chooser wraps the mail intent; its data URI's scheme-specific part is the feedback
        // address.
        assertEquals("feedback@app-backend.example", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());
        assertEquals(OfflineContentActivity.class.getName(), clicked(s, R.id.offline_content_wrapper).getComponent().getClassName());
        assertEquals(SubscriptionsActivity.class.getName(), clicked(s, R.id.extend_subscription).getComponent().getClassName());

        s.findViewById(R.id.logout).performClick();
        // Confirming logout clears the token and subscriptions, deletes the external files folder
        // and finishes the screen.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(SharedPrefUtils.getInstance(s).loadToken());
        assertTrue(DBUtils.getSubscriptions().isEmpty());
        assertFalse(dir.exists());
        assertTrue(s.isFinishing());
    }

    // A free account, nothing downloaded, and logout answered "no"
    @Test
    public void freeAccountKeepsUserWhenLogoutDeclined() {
        signedIn();
        SettingsActivity s = launch(SettingsActivity.class, null);
        assertEquals(s.getString(R.string.free_account), text(s, R.id.account_type));
        waitLater(() -> text(s, R.id.current_program).equals(s.getString(R.string.preview))
                && text(s, R.id.offline_content).equals(s.getString(R.string.nothing_downloaded)));
        s.findViewById(R.id.logout).performClick();
        // Declining keeps the token and leaves the screen open.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(SharedPrefUtils.getInstance(s).loadToken() != null);
        assertFalse(s.isFinishing());
    }

    @Test
    public void showsSizeDeletesDownloadsAndListsSubscriptions() throws Exception {
        Calendar ends = Calendar.getInstance();
        // createdAt is in seconds, so times 1000 gives the milliseconds Calendar takes; the list
        // shows the end 182 days later.
        ends.setTimeInMillis(DownloadTest.paidUser(1).subscriptions.get(0).createdAt * 1000);
        ends.add(Calendar.DAY_OF_MONTH, 182);
        PlayerTest.mainWithMeditations();
        ContentValues downloaded = new ContentValues();
        downloaded.put(MeditationContent.Meditations.Columns.DOWNLOADED_EN.getName(), true);
        downloaded.put(MeditationContent.Meditations.Columns.DOWNLOADED_DE.getName(), true);
        // No selection, so every meditation row is marked downloaded in both languages.
        RuntimeEnvironment.getApplication().getContentResolver().update(MeditationContent.Meditations.CONTENT_URI, downloaded, null, null);
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // 1024 + 512 = 1536 bytes, shown as "1.5" with a separate "KB" suffix.
        Files.write(new File(dir, "6.audio_en").toPath(), new byte[1024]);
        Files.write(new File(dir, "6.audio_de").toPath(), new byte[512]);

        OfflineContentActivity o = launch(OfflineContentActivity.class, null);
        ListView list = o.findViewById(R.id.subscriptions);
        // Both the size and the subscription list fill in after a delay.
        waitLater(() -> text(o, R.id.size).equals("1.5") && list.getAdapter() != null);
        assertEquals("KB", text(o, R.id.size_suffix));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(o.getString(R.string.subs_second_part), ((TextView) row.findViewById(R.id.type)).getText().toString());
        assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(ends.getTime()), ((TextView) row.findViewById(R.id.ends)).getText().toString());

        o.findViewById(R.id.delete).performClick();
        // Declining leaves the files in place.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(dir, "6.audio_en").exists());
        o.findViewById(R.id.delete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // After deletion the size is "0" with the MB suffix, the button is disabled, no meditation
        // counts as downloaded and the screen reports RESULT_OK.
        waitLater(() -> text(o, R.id.size).equals("0"));
        assertEquals(o.getString(R.string.mb), text(o, R.id.size_suffix));
        assertFalse(o.findViewById(R.id.delete).isEnabled());
        assertFalse(new File(dir, "6.audio_en").exists());
        assertTrue(DBUtils.getDownloadedMeditations().isEmpty());
        assertEquals(Activity.RESULT_OK, shadowOf(o).getResultCode());
    }

    // The size rule behind the offline screens
    @Test
    public void readableFolderSize() throws Exception {
        File dir = Files.createTempDirectory("size").toFile();
        // A missing folder and an empty one both give "0".
        assertEquals("0", FileUtils.readableFolderSize(new File(dir, "missing")));
        assertEquals("0", FileUtils.readableFolderSize(dir));
        Files.write(new File(dir, "a").toPath(), new byte[1000]);
        // 1000 bytes stay in bytes.
        assertEquals("1000 B", FileUtils.readableFolderSize(dir));
        new File(dir, "sub").mkdir();
        Files.write(new File(dir, "sub/b").toPath(), new byte[536]);
        // Files in subfolders count too: 1000 + 536 = 1536 bytes is 1.5 KB.
        assertEquals("1.5 KB", FileUtils.readableFolderSize(dir));
        try (RandomAccessFile big = new RandomAccessFile(new File(dir, "sub/c"), "rw")) {
            // With this file the total is 1536 + 13105664 = 13107200 bytes, exactly 12.5 ×
            // 1048576, hence "12.5 MB".
            big.setLength(13105664);
        }
        assertEquals("12.5 MB", FileUtils.readableFolderSize(dir));
        // deleteDir removes the folder together with its subfolder and files.
        FileUtils.deleteDir(dir);
        assertFalse(dir.exists());
    }
}
