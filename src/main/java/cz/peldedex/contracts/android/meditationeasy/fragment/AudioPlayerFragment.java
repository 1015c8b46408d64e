/*
 * Drives one meditation audio player shown in a sliding panel of MainActivity, with a full view
 * and a swipeable mini-player strip. playNewAudio fills the views from a Meditation and prepares a
 * MediaPlayer asynchronously. onPrepared then stores the duration, enables the buttons and starts
 * the one-second ticker. The ticker moves the seek bar, and each progress change runs
 * onProgressChanged, which records one view at half the duration through the content resolver and
 * BufferSubmitService, the same path my-style choices take. The retained fragment keeps the player
 * and its flags across rotations while the views are rebuilt, and audioPlayer can be null after a
 * permanent audio focus loss, so the code that uses it checks for null.
 */
package cz.peldedex.contracts.android.meditationeasy.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.minimize.com.seek_bar_compat.SeekBarCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.johnpersano.supertoasts.SuperToast;
import com.squareup.picasso.Picasso;

import cz.peldedex.contracts.android.meditationeasy.MeditationEasyApplication;
import cz.peldedex.contracts.android.meditationeasy.R;
import cz.peldedex.contracts.android.meditationeasy.activity.MainActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.SubscriptionsActivity;
import cz.peldedex.contracts.android.meditationeasy.data.provider.MeditationContent;
import cz.peldedex.contracts.android.meditationeasy.model.Meditation;
import cz.peldedex.contracts.android.meditationeasy.model.MeditationMyStyle;
import cz.peldedex.contracts.android.meditationeasy.model.MeditationView;
import cz.peldedex.contracts.android.meditationeasy.model.Week;
import cz.peldedex.contracts.android.meditationeasy.service.BufferSubmitService;
import cz.peldedex.contracts.android.meditationeasy.utils.BitmapUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.DBUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.GAUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SharedPrefUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SmartLog;

import java.io.IOException;

import ru.rambler.libs.swipe_layout.SwipeLayout;

/**
 * The fragment is its own listener for clicks, player preparation, seek bar changes and audio
 * focus, so all of these callbacks share the same fields.
 */
public class AudioPlayerFragment extends Fragment implements View.OnClickListener, MediaPlayer.OnPreparedListener,
        SeekBar.OnSeekBarChangeListener, AudioManager.OnAudioFocusChangeListener {

    public static final String TAG = "audio_player_fragment";

    /**
     * Keys for the Bundle written in onSaveInstanceState. Only CURRENT_TIME is read back, in
     * onViewStateRestored.
     */
    private static final String CURRENT_TIME = "current_time";
    private static final String IMAGES_ALREADY_BLURRED = "images_already_blurred";
    private static final String BG_DRAWABLE = "bg_drawable";
    /**
     * Percentage of the duration that playback must reach before onProgressChanged records a view.
     */
    private static final int VIEW_COUNTED_PERCENT = 50;

    // Fragment's views
    private ViewGroup rootView;

    private RelativeLayout miniPlayer;
    private ImageView playerBg;
    private ImageView miniPlayerImageView;
    private TextView miniPlayerText;
    private RelativeLayout playerToolbar;
    private TextView playerTitle;
    private ImageView audioThumb;
    private ImageButton playPause;
    private ImageButton rew;
    private ImageButton ff;
    private TextView currentTime;
    private TextView totalTime;
    private SeekBarCompat seekBar;
    private ImageButton miniPlayerPause;
    private ImageView backButton;
    private TextView weekText;
    private TextView descriptionText;
    private TextView benefitsHeader;
    private TextView benefitsText;
    private LinearLayout playerTextsWrapper;
    private ImageView myStyle;
    private SwipeLayout miniPlayerSwipe;


    //Information icons
    private ImageView postureIcon;
    private TextView postureText;

    private ImageView elementIcon;
    private TextView elementText;

    private ImageView activityIcon;
    private TextView activityText;

    private ImageView difficultyIcon;
    private TextView difficultyText;

    private TextView viewsText;

    private RelativeLayout previewLock;

    // Utilities
    private MediaPlayer audioPlayer;
    private String lang;
    /**
     * Audio length in milliseconds from getDuration, set in onPrepared and used as the seek bar
     * maximum. It stays 0 until the first audio is prepared.
     */
    private int duration;
    /**
     * Last playback position in milliseconds read by updateTime. It is saved across rotations
     * under CURRENT_TIME.
     */
    private int currentTimeInt;
    private AudioManager audioManager;

    // Saving state
    private boolean imagesAlreadyBlurred = false;

    /**
     * Set once the current audio's view has been recorded, so countView runs at most once per
     * audio.
     */
    private boolean viewCounted = false;

    // Model objects
    private Meditation currentAudio;
    /**
     * Week of the current audio, looked up by its week id. It is null when the lookup finds
     * nothing, and then the week text is left unchanged.
     */
    private Week currentWeek;

    /**
     * When non-null, it is converted to a bitmap and saved in onSaveInstanceState.
     */
    private BitmapDrawable bgDrawable;

    // Main Activity instance
    private MainActivity mainActivity;
    /**
     * Ensures the my-style dialog appears at most once per audio.
     */
    private boolean myStyleDialogShown = false;

    // Checking buffer loading process
    private int bufferFail;

    /**
     * Set when the user confirms the preparation dialog and cleared in onPrepared, so each newly
     * prepared audio asks again before its first play.
     */
    private boolean preparationRead;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance, its player and its fields survive configuration changes. Only the views
        // are recreated, in onCreateView.
        setRetainInstance(true);

        // Get current language
        lang = SharedPrefUtils.getInstance(getContext()).loadLang();

        // The player. It is released in onDestroy or on permanent focus loss, after which
        // playNewAudio creates a new one.
        audioPlayer = new MediaPlayer();

        // Kept for requesting and abandoning audio focus with this fragment as the listener.
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is requested again on each resume and abandoned only in onDestroy. A refusal is
        // only reported with a toast, and playback is still allowed.
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            if (getActivity() != null) {
                SuperToast.create(getActivity(), getString(R.string.audio_focus_not_granted), SuperToast.Duration.SHORT).show();
            }
        }
        // Reports this screen view to analytics under the fixed name.
        GAUtils.sendGAScreen((MeditationEasyApplication) getActivity().getApplication(), "Meditation detail");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses only while the screen is on. Turning the screen off also triggers onPause, so
        // playback continues then, with the player's partial wake lock keeping it running.
        final PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        if (pm.isScreenOn()) {
            pauseAudio();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the player's native resources and the audio focus together with the fragment.
        releasePlayer();
        audioManager.abandonAudioFocus(this);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // A rotation gives this retained fragment a new activity, so it is taken with each new view.
        mainActivity = (MainActivity) getActivity();

        // Inflating fragment's layout
        rootView = (ViewGroup) inflater.inflate(R.layout.audio_player_fragment, container, false);

        // Initialize UI
        getUI(rootView);
        // Must follow getUI, because it registers listeners on the views that getUI looked up.
        setupUI();

        // Return inflated layout
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Bundle values are written for the blur flag, the position in milliseconds and, when
        // present, the background image as a bitmap.
        outState.putBoolean(IMAGES_ALREADY_BLURRED, imagesAlreadyBlurred);
        outState.putInt(CURRENT_TIME, currentTimeInt);
        if (bgDrawable != null) outState.putParcelable(BG_DRAWABLE, BitmapUtils
                .drawableToBitmap(bgDrawable));
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The player may be null after a permanent focus loss, and then the saved position is
        // ignored.
        if (savedInstanceState != null && audioPlayer != null) {
            audioPlayer.seekTo(savedInstanceState.getInt(CURRENT_TIME));
        }
    }

    /**
     * Looks up every view field from the freshly inflated layout. Any method that touches views
     * depends on this having run for the current view.
     */
    private void getUI(ViewGroup ui) {
        miniPlayer = (RelativeLayout) ui.findViewById(R.id.mini_player);
        playerBg = (ImageView) ui.findViewById(R.id.player_bg);
        miniPlayerImageView = (ImageView) ui.findViewById(R.id.mini_player_image);
        miniPlayerText = (TextView) ui.findViewById(R.id.mini_player_text);
        playerToolbar = (RelativeLayout) ui.findViewById(R.id.toolbar);
        playerTitle = (TextView) ui.findViewById(R.id.player_title);
        audioThumb = (ImageView) ui.findViewById(R.id.audio_thumb);
        playPause = (ImageButton) ui.findViewById(R.id.play_pause);
        rew = (ImageButton) ui.findViewById(R.id.rew);
        ff = (ImageButton) ui.findViewById(R.id.ff);
        currentTime = (TextView) ui.findViewById(R.id.current_time);
        totalTime = (TextView) ui.findViewById(R.id.total_time);
        seekBar = (SeekBarCompat) ui.findViewById(R.id.seek_bar);
        // A new seek bar after a rotation takes the prepared audio's range in milliseconds.
        seekBar.setMax(duration);
        seekBar.setOnSeekBarChangeListener(this);
        miniPlayerPause = (ImageButton) ui.findViewById(R.id.mini_play_pause);
        backButton = (ImageView) ui.findViewById(R.id.back_button);
        weekText = (TextView) ui.findViewById(R.id.week_name);
        descriptionText = (TextView) ui.findViewById(R.id.description_text);
        benefitsHeader = (TextView) ui.findViewById(R.id.benefits_header);
        benefitsText = (TextView) ui.findViewById(R.id.benefits_text);
        playerTextsWrapper = (LinearLayout) ui.findViewById(R.id.player_texts_wrapper);
        myStyle = (ImageView) ui.findViewById(R.id.my_style);
        miniPlayerSwipe = (SwipeLayout) ui.findViewById(R.id.mini_player_swipe);
        postureIcon = (ImageView) ui.findViewById(R.id.posture_icon);
        postureText = (TextView) ui.findViewById(R.id.posture_text);
        elementIcon = (ImageView) ui.findViewById(R.id.element_icon);
        elementText = (TextView) ui.findViewById(R.id.element_text);
        activityIcon = (ImageView) ui.findViewById(R.id.activity_icon);
        activityText = (TextView) ui.findViewById(R.id.activity_text);
        difficultyIcon = (ImageView) ui.findViewById(R.id.difficulty_icon);
        difficultyText = (TextView) ui.findViewById(R.id.difficulty_text);
        viewsText = (TextView) ui.findViewById(R.id.views_text);
        previewLock = (RelativeLayout) ui.findViewById(R.id.preview_lock);
    }

    /**
     * One click handler serves all buttons, and onClick tells them apart by view id.
     */
    private void setupUI() {
        playPause.setOnClickListener(this);
        rew.setOnClickListener(this);
        ff.setOnClickListener(this);
        miniPlayerPause.setOnClickListener(this);
        backButton.setOnClickListener(this);
        myStyle.setOnClickListener(this);
        miniPlayerSwipe.setOnSwipeListener(createSwipeListener());
    }

    /**
     * Only a swipe that reaches the clamp acts. The other callbacks are empty.
     */
    private SwipeLayout.OnSwipeListener createSwipeListener() {
        return new SwipeLayout.OnSwipeListener() {
            @Override
            public void onBeginSwipe(SwipeLayout swipeLayout, boolean moveToRight) {

            }

            @Override
            public void onSwipeClampReached(SwipeLayout swipeLayout, boolean moveToRight) {
                // Calls the player directly rather than pauseAudio, so the play/pause icons are
                // not switched here.
                if (audioPlayer != null) {
                    audioPlayer.pause();
                }
                if (mainActivity != null) {
                    mainActivity.hidePanel();
                }
            }

            @Override
            public void onLeftStickyEdge(SwipeLayout swipeLayout, boolean moveToRight) {

            }

            @Override
            public void onRightStickyEdge(SwipeLayout swipeLayout, boolean moveToRight) {

            }
        };
    }

    @Override
    public void onClick(View v) {
        // The full-player and mini-player buttons share one toggle, and the other ids map to
        // panel, seek or my-style actions.
        switch (v.getId()) {
            case R.id.play_pause:
            case R.id.mini_play_pause:
                playPauseAudio();
                break;
            case R.id.back_button:
                ((MainActivity) getActivity()).collapsePanel();
                break;
            case R.id.rew:
                seekREW();
                break;
            case R.id.ff:
                seekFF();
                break;
            case R.id.my_style:
                // Sends the opposite of the current flag, so each tap toggles my-style. Nothing
                // happens before an audio has been loaded.
                if (currentAudio != null) {
                    if (currentAudio.isMyStyle()) {
                        submitIsMyStyle(0);
                    } else {
                        submitIsMyStyle(1);
                    }
                }
                break;
            case R.id.preview_lock:
                // This listener is only registered for preview audio in playNewAudio. The tap
                // pauses playback before opening the subscriptions screen.
                Intent intent = new Intent(getActivity(), SubscriptionsActivity.class);
                pauseAudio();
                startActivity(intent);
                break;
        }
    }

    /**
     * Removes any tint from the three transport buttons and makes them clickable. The tint-list
     * setters exist from API 21, hence the version check.
     */
    private void enablePlayerButtons() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            playPause.setBackgroundTintList(null);
            playPause.setImageTintList(null);
            rew.setBackgroundTintList(null);
            rew.setImageTintList(null);
            ff.setBackgroundTintList(null);
            ff.setImageTintList(null);
        }
        playPause.setClickable(true);
        rew.setClickable(true);
        ff.setClickable(true);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starting and then pausing right away leaves the player paused at the start, with both
        // icons set to play.
        audioPlayer.start();
        pauseAudio();
        // Cleared here so the preparation dialog is shown again for the newly prepared audio.
        preparationRead = false;
        duration = audioPlayer.getDuration();
        seekBar.setMax(duration);
        // A single ticker run draws the initial progress. The player is paused, so the ticker does
        // not post itself again until playAudio runs.
        seekBar.postDelayed(onEverySecond, 1000);

        enablePlayerButtons();

        mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Compares the played percentage with the buffered percentage. Example: position
                // 30000 of 600000 gives 5.0, and with percent 5 the difference 0 is below 1, so
                // one buffering failure is counted.
                float progress = (float) mp.getCurrentPosition() / mp.getDuration();
                progress *= 100;
                if (Math.abs(percent - progress) < 1) {
                    bufferFail++;
                    // The equality test logs the warning only when the count reaches exactly 15,
                    // not on later failures.
                    if (bufferFail == 15) {
                        SmartLog.Log(SmartLog.LogLevel.WARN, "bufferFail", "buffering failed");
                    }
                }
            }
        });

        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                pauseAudio();

                // Rewinds to the start so the next play begins from the beginning.
                mp.seekTo(0);

                // Shows the audio's length value followed by ":00", the same text playNewAudio
                // shows before playback.
                totalTime.setText(currentAudio.getLength() + ":00");

                MainActivity mainActivity = (MainActivity) getActivity();

                if (mainActivity != null) {
                    // Asks the host activity to run its rating prompt after each completion, when
                    // the fragment is still attached.
                    mainActivity.rateApp();
                }

                // Asks about "my style" only after the first counted view of a non-preview audio.
                // The flag stops it from appearing again for this audio.
                if (!currentAudio.isPreview() && currentAudio.getViews() == 1 && !myStyleDialogShown) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.do_this_lesson_fit_your_style)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    submitIsMyStyle(1);
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            submitIsMyStyle(0);
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    myStyleDialogShown = true;
                }
            }
        });
    }

    /**
     * Shows the elapsed time and the remaining time as mm:ss. Example: duration 605000 and
     * position 65000 give 540000 ms left, shown as "09:00", and an elapsed "01:05".
     */
    private void updateTime() {
        currentTimeInt = audioPlayer.getCurrentPosition();

        int seconds = (duration - currentTimeInt) / 1000 % 60;
        int minutes = (duration - currentTimeInt) / 60000 % 60;
        int secondsPassed = currentTimeInt / 1000 % 60;
        int minutesPassed = currentTimeInt / 60000 % 60;

        currentTime.setText(String.format("%02d:%02d", minutesPassed, secondsPassed));
        totalTime.setText(String.format("%02d:%02d", minutes, seconds));
    }

    /**
     * Toggles playback. A full audio with preparation text shows that text once before its first
     * play, and the dialog starts playback when the user confirms.
     */
    public void playPauseAudio() {
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            pauseAudio();
        } else {
            // The preparation text is compared with the literal string "null" to tell when an
            // audio has no preparation text.
            if (currentAudio != null && !currentAudio.isPreview() && !preparationRead &&
                    !currentAudio.getPreparation(lang).equals("null")) {
                if (getContext() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(false);
                    builder.setTitle(getString(R.string.before_you_start));
                    builder.setMessage(currentAudio.getPreparation(lang))
                            .setPositiveButton(R.string.im_ready, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    preparationRead = true;
                                    playAudio();
                                }
                            });
                    builder.create().show();
                }
            } else {
                playAudio();
            }
        }
    }

    /**
     * Jumps forward 120000 ms, which is two minutes. The sum is passed to the player unclamped.
     */
    public void seekFF() {
        if (audioPlayer != null) audioPlayer.seekTo(audioPlayer.getCurrentPosition() + 120000);
    }

    /**
     * Jumps back 120000 ms, which is two minutes, passing the difference to the player unclamped.
     */
    public void seekREW() {
        if (audioPlayer != null) audioPlayer.seekTo(audioPlayer.getCurrentPosition() - 120000);
    }

    /**
     * The isAdded check keeps icon updates from running while the fragment is detached, for
     * example when called from focus callbacks.
     */
    public void pauseAudio() {
        if (audioPlayer != null) audioPlayer.pause();
        if (isAdded()) {
            //noinspection deprecation
            playPause.setImageDrawable(getResources().getDrawable(R.drawable.play));
            //noinspection deprecation
            miniPlayerPause.setImageDrawable(getResources().getDrawable(R.drawable.play));
        }
    }

    /**
     * Restarts the ticker after starting playback, because the ticker stops posting itself while
     * the player is paused.
     */
    public void playAudio() {
        if (audioPlayer != null) audioPlayer.start();
        if (isAdded()) {
            //noinspection deprecation
            playPause.setImageDrawable(getResources().getDrawable(R.drawable.pause));
            //noinspection deprecation
            miniPlayerPause.setImageDrawable(getResources().getDrawable(R.drawable.pause));
        }
        if (seekBar != null) seekBar.postDelayed(onEverySecond, 1000);
    }

    /**
     * Shows either the full toolbar or the mini-player strip, never both. It does nothing while
     * the fragment is detached.
     */
    public void switchMiniPlayer(boolean isActive) {
        if (isAdded()) {
            if (isActive) {
                playerToolbar.setVisibility(View.GONE);
                miniPlayerSwipe.setVisibility(View.VISIBLE);
            } else {
                playerToolbar.setVisibility(View.VISIBLE);
                miniPlayerSwipe.setVisibility(View.GONE);
            }
        }
    }

    @SuppressWarnings("deprecation")
    public void playNewAudio(Meditation meditationItem) {
        currentAudio = meditationItem;
        // A view and the my-style question are counted anew for each audio.
        viewCounted = false;
        myStyleDialogShown = false;

        // Relies on currentAudio having been set on the line above, because the week lookup reads
        // its week id.
        currentWeek = DBUtils.getWeekById(currentAudio.getWeekId());
        // Stores this meditation's id in shared preferences as the last one played.
        SharedPrefUtils.getInstance(getActivity()).saveLastMeditationId(currentAudio.getId());
        // This local lang shadows the field, so the views use the language as it is stored right
        // now.
        String lang = SharedPrefUtils.getInstance(getContext()).loadLang();

        // The same thumbnail is loaded twice, at a large size for the full player and at a small
        // size for the mini-player.
        Picasso.get().load(currentAudio.getDownloadedThumbLocation(getContext(), lang)).centerCrop().resize(700, 557).into(audioThumb);
        Picasso.get().load(currentAudio.getDownloadedThumbLocation(getContext(), lang)).centerCrop().resize(74, 59).into(miniPlayerImageView);
        playPause.setImageDrawable(getResources().getDrawable(R.drawable.play));
        miniPlayerPause.setImageDrawable(getResources().getDrawable(R.drawable.play));
        miniPlayerText.setText(currentAudio.getName(lang));
        playerTitle.setText(currentAudio.getName(lang));
        if (currentWeek != null) {
            weekText.setText(currentWeek.getName(lang));
        }
        descriptionText.setText(currentAudio.getDescription(lang));
        // An empty recommendation hides the benefits header and text, and a non-empty one shows
        // both with the text.
        if (currentAudio.getRecommendation(lang).equals("")) {
            benefitsHeader.setVisibility(View.GONE);
            benefitsText.setVisibility(View.GONE);
        } else {
            benefitsHeader.setVisibility(View.VISIBLE);
            benefitsText.setVisibility(View.VISIBLE);
            benefitsText.setText(currentAudio.getRecommendation(lang));
        }
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "myStyle", String.valueOf(currentAudio.isMyStyle()));
        // The heart icon reflects the stored my-style flag. submitIsMyStyle switches it later.
        if (currentAudio.isMyStyle()) {
            myStyle.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_favourite_active));
        } else {
            myStyle.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_favourite));
        }

        // Setting meditation information
        switch (currentAudio.getPosture()) {
            case 0:
                postureIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_sitting));
                postureText.setText(getResources().getString(R.string.posture_sitting));
                break;
            case 1:
                postureIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_lying));
                postureText.setText(getResources().getString(R.string.posture_lying));
                break;
            case 2:
                postureIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_sitting_lying));
                postureText.setText(getResources().getString(R.string.posture_sitting_lying));
                break;
        }

        switch (currentAudio.getDifficulty()) {
            case 0:
                difficultyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_level_1));
                difficultyText.setText(R.string.difficulty_easy);
                break;
            case 1:
                difficultyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_level_2));
                difficultyText.setText(R.string.difficulty_medium);
                break;
            case 2:
                difficultyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_level_3));
                difficultyText.setText(R.string.difficulty_advanced);
                break;
        }

        switch (currentAudio.getElement()) {
            case 0:
                elementIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_body));
                elementText.setText(getString(R.string.element_body));
                break;
            case 1:
                elementIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_breath));
                elementText.setText(getString(R.string.element_breath));
                break;
            case 2:
                elementIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_mind));
                elementText.setText(getString(R.string.element_mind));
                break;
            case 3:
                elementIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_heart));
                elementText.setText(getString(R.string.element_heart));
                break;
            case 4:
                elementIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_thought));
                elementText.setText(getString(R.string.element_thought));
                break;
            case 5:
                elementIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_eye));
                elementText.setText(getString(R.string.element_eyes));
                break;
        }

        switch (currentAudio.getActivity()) {
            case 0:
                activityIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_feeling));
                activityText.setText(getString(R.string.activity_feeling));
                break;
            case 1:
                activityIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_imagination));
                activityText.setText(getString(R.string.activity_imagination));
                break;
            case 2:
                activityIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_awareness));
                activityText.setText(getString(R.string.activity_awareness));
                break;
            case 3:
                activityIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_observation));
                activityText.setText(getString(R.string.activity_observation));
                break;
            case 4:
                activityIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_concentration));
                activityText.setText(getString(R.string.activity_concentration));
                break;
        }

        // Preview audio shows the lock overlay, whose tap opens subscriptions, and hides the
        // my-style button. Full audio hides the lock and shows the button.
        if (currentAudio.isPreview()) {
            previewLock.setVisibility(View.VISIBLE);
            previewLock.setOnClickListener(this);
            myStyle.setVisibility(View.GONE);
        } else {
            previewLock.setVisibility(View.GONE);
            myStyle.setVisibility(View.VISIBLE);
        }

        // Shows the stored view count with an "x" suffix. countView refreshes it when a view is
        // recorded.
        viewsText.setText(currentAudio.getViews() + "x");

        currentTime.setText("00:00");
        // Placeholder times shown until updateTime runs during playback.
        totalTime.setText(currentAudio.getLength() + ":00");

        ((MainActivity) getActivity()).expandPanel();

        // A permanent focus loss released the player, so a new one is created.
        if (audioPlayer == null) audioPlayer = new MediaPlayer();
        // Order matters: reset returns the player to idle, then the stream type, the data source
        // and the wake mode are set before prepareAsync, which returns at once.
        try {
            // The player is reset to idle, so a previous audio's data source is dropped first.
            audioPlayer.reset();
            audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepareAsync reports readiness through onPrepared.
            audioPlayer.setDataSource(currentAudio.getDownloadedAudioLocation(getActivity(), lang));
            // A partial wake lock keeps the CPU running during playback while the screen is off,
            // which lets onPause skip pausing then.
            audioPlayer.setWakeMode(getActivity(), PowerManager.PARTIAL_WAKE_LOCK);
            audioPlayer.prepareAsync();
            audioPlayer.setOnPreparedListener(this);
        } catch (IOException e) {
            // If the source cannot be set, prepareAsync is not reached, so onPrepared does not run
            // and the player stays idle.
            e.printStackTrace();
        }

        playerTextsWrapper.setVisibility(View.VISIBLE);
        // Fades the description block in over 250 ms after it is made visible.
        YoYo.with(Techniques.FadeIn).duration(250).playOn(playerTextsWrapper);
    }

    /**
     * Releases the player's native resources when one exists.
     */
    public void releasePlayer() {
        if (audioPlayer != null) {
            audioPlayer.release();
        }
    }

    /**
     * A self-reposting one-second ticker that moves the seek bar and refreshes the times. It keeps
     * posting only while the player is playing.
     */
    private Runnable onEverySecond = new Runnable() {

        @Override
        public void run() {
            try {
                if (seekBar != null && audioPlayer != null) {
                    // setProgress triggers onProgressChanged with fromUser false, which is how
                    // plain listening reaches the view-counting check.
                    seekBar.setProgress(audioPlayer.getCurrentPosition());
                }

                // Once the player stops, the chain ends here. playAudio and onPrepared post it
                // again.
                if (audioPlayer != null && audioPlayer.isPlaying()) {
                    if (seekBar != null) {
                        seekBar.postDelayed(onEverySecond, 1000);
                    }

                    updateTime();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns the toolbar view, which is null until onCreateView has run.
     */
    public RelativeLayout getPlayerToolbar() {
        return playerToolbar;
    }

    /**
     * Returns the mini-player view, which is null until onCreateView has run.
     */
    public RelativeLayout getMiniPlayer() {
        return miniPlayer;
    }

    @SuppressWarnings("ConstantConditions")
    private void countView() {
        if (currentAudio != null && !currentAudio.isPreview()) {
            currentAudio.addOneView();
            // Selection that matches only the meditation row with this id.
            String where = MeditationContent.Meditations.Columns.ID.getName() + "=? ";
            String[] selectionArgs = {String.valueOf(currentAudio.getId())};
            viewsText.setText(currentAudio.getViews() + "x");
            // Writes the whole meditation, including the new view count, back to its row.
            MeditationEasyApplication.ContentResolver().update(MeditationContent.Meditations.CONTENT_URI,
                    currentAudio.toContentValues(), where, selectionArgs);
            MeditationView meditationView = new MeditationView(currentAudio.getId());
            MeditationEasyApplication.ContentResolver().insert(MeditationContent.Views.CONTENT_URI,
                    meditationView.toContentValues());
            SmartLog.Log(SmartLog.LogLevel.DEBUG, "meditationViewCounted: ", String.valueOf(currentAudio.getId()));
            // Starts the service after the view record is inserted. Requires an attached activity.
            getActivity().startService(new Intent(getActivity(), BufferSubmitService.class));
        }
    }

    @SuppressWarnings("deprecation")
    private void submitIsMyStyle(int isMyStyle) {
        // Only 0 and 1 change the flag and icon. Any other value still rewrites the row and
        // inserts a record with that value.
        switch (isMyStyle) {
            case 0:
                currentAudio.setIsMyStyle(false);
                myStyle.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_favourite));
                break;
            case 1:
                currentAudio.setIsMyStyle(true);
                myStyle.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_favourite_active));
                break;
        }
        String where = MeditationContent.Meditations.Columns.ID.getName() + "=? ";
        String[] selectionArgs = {String.valueOf(currentAudio.getId())};
        MeditationEasyApplication.ContentResolver().update(MeditationContent.Meditations.CONTENT_URI,
                currentAudio.toContentValues(), where, selectionArgs);
        // A separate my-style record with the chosen value is inserted alongside the row update.
        MeditationMyStyle meditationMyStyle = new MeditationMyStyle(currentAudio.getId(), isMyStyle);
        MeditationEasyApplication.ContentResolver().insert(MeditationContent.MyStyle.CONTENT_URI,
                meditationMyStyle.toContentValues());
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "submitIsMyStyle: ", String.valueOf(currentAudio.getId()));
        // Starts the service once the my-style record has been inserted.
        getActivity().startService(new Intent(getActivity(), BufferSubmitService.class));
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek the player. The ticker's own setProgress calls would otherwise seek
        // to the current spot.
        if (fromUser && audioPlayer != null) {
            audioPlayer.seekTo(progress);
            updateTime();
        }
        // Counts one view once playback reaches VIEW_COUNTED_PERCENT of the duration. This also
        // fires for the ticker's setProgress calls, so plain listening counts, not only dragging.
        // Example: duration 600000 ms and progress 300000 gives 50.0, so the view is counted.
        // viewCounted is reset by playNewAudio, so each audio counts at most once.
        if (((((double) progress) / duration) * 100) >= VIEW_COUNTED_PERCENT && !viewCounted) {
            viewCounted = true;
            countView();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Reacts to focus changes granted through the request in onResume.
        switch (focusChange) {
            // Regained focus restores the full volume after a duckable loss.
            case AudioManager.AUDIOFOCUS_GAIN:
                if (audioPlayer != null) audioPlayer.setVolume(1f, 1f);
                break;
            // After a permanent loss the player is released and set to null. Its callers check for
            // null, and playNewAudio creates a new one.
            case AudioManager.AUDIOFOCUS_LOSS:
                if (audioPlayer != null) {
                    try {
                        if (audioPlayer.isPlaying()) {
                            pauseAudio();
                        }
                        audioPlayer.release();
                        audioPlayer = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // A duckable loss lowers the volume to a tenth while playing. The GAIN case restores
            // full volume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (audioPlayer != null) {
                    try {
                        if (audioPlayer.isPlaying()) audioPlayer.setVolume(0.1f, 0.1f);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // A transient loss pauses playback. Regaining focus only restores the volume and does
            // not restart playback.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (audioPlayer != null) {
                    try {
                        if (audioPlayer.isPlaying()) pauseAudio();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }
}
