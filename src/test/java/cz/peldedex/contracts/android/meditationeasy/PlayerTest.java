/*
 * Robolectric tests for AudioPlayerFragment in MainActivity's sliding panel and for
 * BufferSubmitService, which sends buffered views and my-style changes to the backend.
 * mainWithMeditations waits until 30 meditations are cached and the dashboard shows.
 * startFromDashboard presses start and draws 60 frames so the panel's slide completes. swipeAway
 * drags the mini player off and checks that the panel is hidden. Every source reports 480000 ms,
 * eight minutes, which the times and the half-way view count below rest on.
 */
package cz.peldedex.contracts.android.meditationeasy;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import cz.peldedex.contracts.android.meditationeasy.activity.MainActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.SubscriptionsActivity;
import cz.peldedex.contracts.android.meditationeasy.data.provider.MeditationContent;
import cz.peldedex.contracts.android.meditationeasy.fragment.AudioPlayerFragment;
import cz.peldedex.contracts.android.meditationeasy.model.MeditationMyStyle;
import cz.peldedex.contracts.android.meditationeasy.model.MeditationView;
import cz.peldedex.contracts.android.meditationeasy.service.BufferSubmitService;
import cz.peldedex.contracts.android.meditationeasy.utils.DBUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SharedPrefUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import backend.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player in the sliding panel and the buffered submits. */
public class PlayerTest extends AppTest {

    @Before
    public void eightMinuteAudio() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(480000, 0));
    }

    /** MainActivity of the signed-in user once the meditations list is fetched and cached. */
    protected static MainActivity mainWithMeditations() {
        MainActivity main = launch(MainActivity.class, null);
        // Idling 1100 ms first lets timed startup work run before the cache and the dashboard are
        // polled.
        idleFor(1100);
        waitFor(() -> DBUtils.getAllCachedMeditations().size() == 30 && main.findViewById(R.id.scroll_view).isShown());
        return main;
    }

    private static AudioPlayerFragment startFromDashboard(MainActivity main) {
        main.findViewById(R.id.start_button).performClick();
        frames(main, 60);
        return main.getAudioPlayerFragment();
    }

    /** Draws the screen frame by frame as the display would, so the panel's slide runs. */
    private static void frames(MainActivity main, int count) {
        View decor = main.getWindow().getDecorView();
        // The canvas matches the decor view's size; each pass draws once and idles 16 ms, about
        // one frame at 60 Hz, so 60 passes give the panel's animation about a second.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < count; i++) {
            decor.draw(canvas);
            idleFor(16);
        }
    }

    /** Drags the mini player off the screen; the panel hides. */
    private static void swipeAway(MainActivity main, View swipe) {
        // Both events share one start time; the move goes past the view's full width plus 20 px to
        // the right within 50 ms, so it counts as a swipe off the screen.
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10 + swipe.getWidth() + 20, 12, 0));
        frames(main, 60);
        assertEquals(SlidingUpPanelLayout.PanelState.HIDDEN,
                ((SlidingUpPanelLayout) main.findViewById(R.id.sliding_up_panel_layout)).getPanelState());
    }

    private static int drawableOf(View player, int id) {
        // Gives the resource id the ImageView's drawable was created from, so icons are compared
        // by resource.
        return shadowOf(((ImageView) player.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idling with 0 lets work queued by the click run before the test goes on.
        idleFor(0);
    }

    @Test
    public void playsCountsAtHalfAsksStyleAndSwipesAway() {
        signedIn();
        MainActivity main = mainWithMeditations();
        AudioPlayerFragment player = startFromDashboard(main);
        View v = player.getView();
        assertEquals("Counting Breaths", text(v, R.id.player_title));

        // Play first shows the preparation dialog; only its positive button starts playback.
        v.findViewById(R.id.play_pause).performClick();
        Dialog preparation = ShadowDialog.getLatestDialog();
        assertEquals("Sit upright on a chair or cushion and close your eyes.",
                ((TextView) preparation.findViewById(android.R.id.message)).getText().toString());
        click(preparation, DialogInterface.BUTTON_POSITIVE);
        assertEquals(R.drawable.pause, drawableOf(v, R.id.play_pause));

        // ff jumps 120 s ahead, so with about a second played the time reads 02:01; rew jumps 120
        // s back, and after another second it reads 00:02.
        v.findViewById(R.id.ff).performClick();
        idleFor(1000);
        assertEquals("02:01", text(v, R.id.current_time));
        v.findViewById(R.id.rew).performClick();
        idleFor(1000);
        assertEquals("00:02", text(v, R.id.current_time));
        // Seeking to 239000 ms, one second short of half of 480000, reads 03:59 and counts no view
        // yet.
        player.onProgressChanged((SeekBar) v.findViewById(R.id.seek_bar), 239000, true);
        idleFor(1000);
        assertEquals("03:59", text(v, R.id.current_time));
        assertTrue(DBUtils.getViewsBuffer().isEmpty());

        // Services started so far are drained, so the next started service read below is the one
        // this view causes.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
        // Two more seconds pass the 240000 ms half: the view is counted once in the meditation, in
        // the buffer and in the 1x label, and BufferSubmitService is started.
        idleFor(2000);
        assertEquals(1, DBUtils.getMeditationById(1).getViews());
        assertEquals(1, DBUtils.getViewsBuffer().size());
        assertEquals("1x", text(v, R.id.views_text));
        Intent submit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BufferSubmitService.class.getName(), submit.getComponent().getClassName());
        v.findViewById(R.id.play_pause).performClick();
        assertEquals(R.drawable.play, drawableOf(v, R.id.play_pause));
        v.findViewById(R.id.play_pause).performClick();
        assertEquals(R.drawable.pause, drawableOf(v, R.id.play_pause));

        // 250 s more runs past the end: the icon returns to play and the style question appears.
        idleFor(250000);
        assertEquals(R.drawable.play, drawableOf(v, R.id.play_pause));
        Dialog style = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.do_this_lesson_fit_your_style),
                ((TextView) style.findViewById(android.R.id.message)).getText().toString());
        // Yes marks the meditation as my style; tapping the heart then clears it, so the buffer
        // holds two rows, the second with state 0.
        click(style, DialogInterface.BUTTON_POSITIVE);
        assertTrue(DBUtils.getMeditationById(1).isMyStyle());
        assertEquals(R.drawable.ic_action_favourite_active, drawableOf(v, R.id.my_style));
        v.findViewById(R.id.my_style).performClick();
        assertFalse(DBUtils.getMeditationById(1).isMyStyle());
        assertEquals(2, DBUtils.getMyStyleBuffer().size());
        assertEquals(0, DBUtils.getMyStyleBuffer().get(1).getState());

        // Back collapses the panel to the mini player; once it is swiped away playback has
        // stopped, and the time stays the same over 3 s.
        v.findViewById(R.id.back_button).performClick();
        frames(main, 60);
        View swipe = v.findViewById(R.id.mini_player_swipe);
        assertEquals(View.VISIBLE, swipe.getVisibility());
        v.findViewById(R.id.mini_play_pause).performClick();
        assertEquals(R.drawable.pause, drawableOf(v, R.id.mini_play_pause));
        swipeAway(main, swipe);
        String stopped = text(v, R.id.current_time);
        idleFor(3000);
        assertEquals(stopped, text(v, R.id.current_time));
    }

    // A locked preview shows the lock, plays without preparation and counts no view
    @Test
    public void previewShowsLockToSubscriptions() {
        signedIn();
        // Meditation 4 is stored as the last one, so start opens it, and here it is a locked
        // preview.
        SharedPrefUtils.getInstance(RuntimeEnvironment.getApplication()).saveLastMeditationId(4);
        MainActivity main = mainWithMeditations();
        View v = startFromDashboard(main).getView();
        assertEquals(View.VISIBLE, v.findViewById(R.id.preview_lock).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.my_style).getVisibility());
        v.findViewById(R.id.play_pause).performClick();
        assertEquals(R.drawable.pause, drawableOf(v, R.id.play_pause));
        // Even past half of the audio, a preview counts and buffers no view.
        idleFor(250000);
        assertEquals(0, DBUtils.getMeditationById(4).getViews());
        assertTrue(DBUtils.getViewsBuffer().isEmpty());
        // Tapping the lock pauses playback and opens SubscriptionsActivity.
        v.findViewById(R.id.preview_lock).performClick();
        assertEquals(R.drawable.play, drawableOf(v, R.id.play_pause));
        assertEquals(SubscriptionsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // A second audio in the same player loads, drops the preview lock and counts its own view
    @Test
    public void nextAudiosInSamePlayerLoadUnlockAndCount() {
        // As on a device, a call in a wrong state throws.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        signedIn();
        MainActivity main = mainWithMeditations();
        AudioPlayerFragment player = startFromDashboard(main);
        View v = player.getView();
        SeekBar bar = v.findViewById(R.id.seek_bar);
        // Seeking to exactly 240000 ms, half the audio, counts the view of meditation 1 at once.
        player.onProgressChanged(bar, 240000, true);
        assertEquals(1, DBUtils.getMeditationById(1).getViews());
        // Loading meditation 4 shows the preview lock; loading 2 in the same player hides it
        // again, shows my-style and counts 2's own view at half.
        player.playNewAudio(DBUtils.getMeditationById(4));
        assertEquals(View.VISIBLE, v.findViewById(R.id.preview_lock).getVisibility());
        player.playNewAudio(DBUtils.getMeditationById(2));
        idleFor(100);
        assertEquals(View.GONE, v.findViewById(R.id.preview_lock).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.my_style).getVisibility());
        player.onProgressChanged(bar, 240000, true);
        assertEquals(1, DBUtils.getMeditationById(2).getViews());
    }

    // A duck ends with regained focus; after a permanent loss the player takes a new audio
    @Test
    public void focusRegainUnducksAndLossKeepsPlayerUsable() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        signedIn();
        MainActivity main = mainWithMeditations();
        AudioPlayerFragment player = startFromDashboard(main);
        View v = player.getView();
        player.playAudio();
        // A transient loss that allows ducking lowers the volume to 0.1, and regaining focus
        // restores 1.
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, players.get(0).getLeftVolume(), 0);
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, players.get(0).getLeftVolume(), 0);

        // After a permanent loss the controls are still used, and a new audio loads into a second
        // MediaPlayer, which ends in PAUSED.
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        v.findViewById(R.id.ff).performClick();
        player.onProgressChanged((SeekBar) v.findViewById(R.id.seek_bar), 1000, true);
        player.onViewStateRestored(new Bundle());
        player.playNewAudio(DBUtils.getMeditationById(2));
        idleFor(100);
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(1).getState());
    }

    // After a rotation the retained player keeps the audio's range and swipes on the new screen
    @Test
    public void rotatedPlayerKeepsRangeAndHidesNewPanel() {
        signedIn();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idleFor(1100);
        waitFor(() -> DBUtils.getAllCachedMeditations().size() == 30 && c.get().findViewById(R.id.scroll_view).isShown());
        AudioPlayerFragment player = startFromDashboard(c.get());
        // After recreate the player fragment is the same object, so it was retained, and its seek
        // bar max is still 480000 ms.
        MainActivity main = c.recreate().get();
        assertSame(player, main.getAudioPlayerFragment());
        View v = player.getView();
        assertEquals(480000, ((SeekBar) v.findViewById(R.id.seek_bar)).getMax());
        // The mini player is switched on directly and a few frames are drawn before swiping on the
        // new panel.
        player.switchMiniPlayer(true);
        frames(main, 5);
        View swipe = v.findViewById(R.id.mini_player_swipe);
        swipeAway(main, swipe);
    }

    @Test
    public void bufferedViewsAndStyleChangesAreSentAndDeleted() {
        BackendStandIn.Account a = signedIn();
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // Views buffer: two for meditation 1 and one for 2. Style buffer: 2 on, then 3 on and off.
        // The backend must end with 2 and 1 views and only 2 in my style, so the later off row for
        // 3 wins.
        cr.insert(MeditationContent.Views.CONTENT_URI, new MeditationView(1).toContentValues());
        cr.insert(MeditationContent.Views.CONTENT_URI, new MeditationView(1).toContentValues());
        cr.insert(MeditationContent.Views.CONTENT_URI, new MeditationView(2).toContentValues());
        cr.insert(MeditationContent.MyStyle.CONTENT_URI, new MeditationMyStyle(2, 1).toContentValues());
        cr.insert(MeditationContent.MyStyle.CONTENT_URI, new MeditationMyStyle(3, 1).toContentValues());
        cr.insert(MeditationContent.MyStyle.CONTENT_URI, new MeditationMyStyle(3, 0).toContentValues());
        // startCommand(0, 1) gives the service no flags and start id 1; waitFor polls until both
        // buffers have been emptied.
        Robolectric.buildService(BufferSubmitService.class).create().startCommand(0, 1);
        waitFor(() -> DBUtils.getViewsBuffer().isEmpty() && DBUtils.getMyStyleBuffer().isEmpty());
        assertEquals(2, (int) a.views.get(1));
        assertEquals(1, (int) a.views.get(2));
        assertEquals(Collections.singleton(2), a.myStyle);

        // The row for unknown id 99 is still posted and does not hold up the following row, so 3
        // is added and the buffer empties.
        cr.insert(MeditationContent.MyStyle.CONTENT_URI, new MeditationMyStyle(99, 1).toContentValues());
        cr.insert(MeditationContent.MyStyle.CONTENT_URI, new MeditationMyStyle(3, 1).toContentValues());
        Robolectric.buildService(BufferSubmitService.class).create().startCommand(0, 1);
        waitFor(() -> DBUtils.getMyStyleBuffer().isEmpty());
        assertTrue(backend.requests.contains("POST /api/v1/meditations/99/mystyle"));
        assertEquals(new HashSet<>(Arrays.asList(2, 3)), a.myStyle);
    }

    // A view the server refuses is dropped from the views buffer; a failed request resends only its own queue
    @Test
    public void refusedViewIsDroppedAndFailureResendsOnlyItsQueue() {
        BackendStandIn.Account a = signedIn();
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // The server refuses the view of unknown id 99 and it is dropped, while the view of 1 is
        // still sent.
        cr.insert(MeditationContent.Views.CONTENT_URI, new MeditationView(99).toContentValues());
        cr.insert(MeditationContent.Views.CONTENT_URI, new MeditationView(1).toContentValues());
        Robolectric.buildService(BufferSubmitService.class).create().startCommand(0, 1);
        waitFor(() -> DBUtils.getViewsBuffer().isEmpty());
        assertEquals(1, (int) a.views.get(1));

        // Three views of 2 are buffered along with a style change for unknown id 98.
        for (int i = 0; i < 3; i++) {
            cr.insert(MeditationContent.Views.CONTENT_URI, new MeditationView(2).toContentValues());
        }
        cr.insert(MeditationContent.MyStyle.CONTENT_URI, new MeditationMyStyle(98, 1).toContentValues());
        Robolectric.buildService(BufferSubmitService.class).create().startCommand(0, 1);
        waitFor(() -> DBUtils.getViewsBuffer().isEmpty() && DBUtils.getMyStyleBuffer().isEmpty());
        // After both buffers empty, another 500 ms pass; the backend must hold exactly 3 views of
        // 2, so a failing style request resent no views.
        long settled = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(3, (int) a.views.get(2));
    }
}
