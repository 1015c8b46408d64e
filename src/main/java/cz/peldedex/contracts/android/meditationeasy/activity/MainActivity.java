/*
 * Hosts the app's main screen: a main fragment, a sliding-up panel holding the audio player, a
 * toolbar with settings and sync buttons, and a download hint. On creation it checks the saved
 * language, queues a user request whose reply may change the stored subscription, builds the UI,
 * registers a receiver for download broadcasts and may show a rating prompt. The sync button runs
 * subscription, connectivity and download-state checks that lead to dialogs, offline content or
 * the download service. While a download runs, a circular progress bar replaces the button and the
 * receiver drives it from the counts kept in queueCount and downloaded. Panel callbacks switch the
 * player between its mini and full layouts.
 */
package cz.peldedex.contracts.android.meditationeasy.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.kobakei.ratethisapp.RateThisApp;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import cz.peldedex.contracts.android.meditationeasy.MeditationEasyApplication;
import cz.peldedex.contracts.android.meditationeasy.R;
import cz.peldedex.contracts.android.meditationeasy.factory.RequestFactory;
import cz.peldedex.contracts.android.meditationeasy.factory.ResponseFactory;
import cz.peldedex.contracts.android.meditationeasy.fragment.AudioPlayerFragment;
import cz.peldedex.contracts.android.meditationeasy.fragment.MainFragment;
import cz.peldedex.contracts.android.meditationeasy.model.Meditation;
import cz.peldedex.contracts.android.meditationeasy.model.RequestType;
import cz.peldedex.contracts.android.meditationeasy.model.Subscription;
import cz.peldedex.contracts.android.meditationeasy.model.User;
import cz.peldedex.contracts.android.meditationeasy.service.BufferSubmitService;
import cz.peldedex.contracts.android.meditationeasy.service.DownloadService;
import cz.peldedex.contracts.android.meditationeasy.service.MyRequestService;
import cz.peldedex.contracts.android.meditationeasy.utils.DBUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.FileUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.NetworkUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SharedPrefUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SmartLog;

import java.util.ArrayList;

import org.json.JSONObject;

public class MainActivity extends BaseActivity implements SlidingUpPanelLayout.PanelSlideListener,
        View.OnClickListener{

    private MainFragment mainFragment;
    private AudioPlayerFragment audioPlayerFragment;
    private Toolbar toolbar;
    private ImageButton settingsButton;
    private ImageButton syncButton;
    private CircularProgressBar syncProgress;
    private RelativeLayout downloadHint;
    private SlidingUpPanelLayout panelLayout;
    private MeditationEasyApplication app;
    /**
     * Refilled from the database on each resume by getData.
     */
    private ArrayList<Subscription> subscriptions = new ArrayList<>();
    private BroadcastReceiver syncReceiver;
    /**
     * Total and finished download counts, reloaded by notifyDownloadCountChange on start and
     * complete broadcasts. Both stay zero until the first such broadcast, and the progress update
     * is skipped while queueCount is zero, so it never divides by zero.
     */
    private int queueCount;
    private int downloaded;


    @Override
    protected void onResume() {
        super.onResume();

        // The method does not return after logout, so the service start and UI refresh below still
        // run.
        if (SharedPrefUtils.getInstance(this).loadToken() == null){
            logout(true);
        }

        // Runs on every resume, and the button and hint are refreshed here too, because the
        // subscription or download state may have changed while another screen was shown.
        startService(new Intent(this, BufferSubmitService.class));
        updateSyncButton();
        updateDownloadHint();
        getData();
    }

    private void getData(){
        // Clearing before addAll replaces the contents, so repeated resumes don't duplicate
        // entries.
        subscriptions.clear();
        subscriptions.addAll(DBUtils.getSubscriptions());
    }

    private void createSyncReceiver(){
        syncReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action != null) {
                    // Both start and complete change whether a download is running and how many
                    // files are done, so the button is refreshed and the counts are reloaded.
                    if(action.equals(DownloadService.DOWNLOAD_STARTED) || action.equals(DownloadService.DOWNLOAD_COMPLETE)){
                        updateSyncButton();
                        notifyDownloadCountChange();
                    }
                    // The current file's progress is read from an extra whose key equals the
                    // action name; if the extra is missing it counts as 0.
                    if(action.equals(DownloadService.SYNC_PROGRESS)) {

                        if (queueCount != 0){
                            // Integer arithmetic. With queueCount 4 and downloaded 1, this gives
                            // 100/4*1 = 25, and an extra of 60 adds 60/4 = 15, for 40. With
                            // queueCount 3, 100/3 truncates to 33, so each finished file is worth
                            // 33.
                            int progress = 100 / queueCount * downloaded;
                            int percent = intent.getIntExtra(DownloadService.SYNC_PROGRESS, 0) / queueCount;
                            syncProgress.setProgress(progress + percent);
                        }

                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadService.SYNC_PROGRESS);
        filter.addAction(DownloadService.DOWNLOAD_COMPLETE);
        filter.addAction(DownloadService.DOWNLOAD_STARTED);
        // Registered in onCreate and unregistered in onDestroy, so broadcasts arrive for the
        // activity's whole life, including while it is stopped.
        registerReceiver(syncReceiver, filter);
    }

    public void notifyDownloadCountChange(){
        // queueCount is the size of all cached meditations and downloaded is the size of the
        // downloaded list; the receiver divides by the first and scales by the second.
        queueCount = DBUtils.getAllCachedMeditations().size();
        downloaded = DBUtils.getDownloadedMeditations().size();
    }

    /**
     * The language is stored both in preferences and on the application object before
     * openWithNewLanguage from the base class reopens MainActivity.
     */
    public void refreshActivityWithLanguage(String language){
        SharedPrefUtils.getInstance(this).saveLang(language);
        ((MeditationEasyApplication) MeditationEasyApplication.Context()).setLang(language);
        openWithNewLanguage(language, this, MainActivity.class, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        app = (MeditationEasyApplication) getApplication();

        // Any device language other than German maps to "en". For example, a French locale gives
        // "en", so a saved "en" causes no reopen.
        String actualLanguage = "en";

        if (getResources().getConfiguration().locale.getLanguage().equals("de"))
            actualLanguage = "de";

        String savedLanguage = SharedPrefUtils.getInstance(this).loadLang();

        SmartLog.Log(SmartLog.LogLevel.INFO, "savedLanguage", savedLanguage);
        SmartLog.Log(SmartLog.LogLevel.INFO, "actualLanguage", actualLanguage);

        // A mismatch reopens the activity in the saved language. onCreate does not return here, so
        // the request, UI setup and receiver registration below still run in this instance.
        if (!savedLanguage.equals(actualLanguage)){
            SmartLog.Log(SmartLog.LogLevel.INFO, "changing language", null);
            refreshActivityWithLanguage(savedLanguage);
        }
        // The activity is passed as the listener, so the reply arrives in onSuccessResponse as
        // GET_USER.
        JsonObjectRequest request = RequestFactory.getUser(this, this, SharedPrefUtils.getInstance(this).loadToken());
        MyRequestService.getRequestQueue().add(request);
        getUI();
        setupUI(savedInstanceState);
        // Must follow getUI, because the receiver's callback writes to syncProgress.
        createSyncReceiver();
        rateApp();
    }

    public void rateApp(){
        // Whether the dialog appears is decided by this method's own view-count thresholds below,
        // which call showRateDialog directly.
        RateThisApp.Config config = new RateThisApp.Config(0, 0);
        config.setMessage(R.string.rate_app_message);
        config.setCancelButtonText(R.string.not_now);
        RateThisApp.init(config);
        // Each threshold of 5, 10 and 15 views has a preference flag, and each later branch also
        // sets the earlier flags. Because the branches are chained, at most one dialog shows per
        // call. For example, with 12 views and no flags set, the first call shows the 5-view
        // prompt and the next call shows the 10-view prompt.
        if(DBUtils.getViewedMeditationsCount() >= 5 &&
                !SharedPrefUtils.getInstance(this).loadRateAt5ViewsShown()){
            RateThisApp.showRateDialog(this);
            SharedPrefUtils.getInstance(this).setRateAt5ViewsShown(true);
        } else if(DBUtils.getViewedMeditationsCount() >= 10 &&
                !SharedPrefUtils.getInstance(this).loadRateAt10ViewsShown()){
            RateThisApp.showRateDialog(this);
            SharedPrefUtils.getInstance(this).setRateAt5ViewsShown(true);
            SharedPrefUtils.getInstance(this).setRateAt10ViewsShown(true);
        } else if(DBUtils.getViewedMeditationsCount() >= 15 &&
                !SharedPrefUtils.getInstance(this).loadRateAt15ViewsShown()){
            RateThisApp.showRateDialog(this);
            SharedPrefUtils.getInstance(this).setRateAt5ViewsShown(true);
            SharedPrefUtils.getInstance(this).setRateAt10ViewsShown(true);
            SharedPrefUtils.getInstance(this).setRateAt15ViewsShown(true);
        }
    }

    @Override
    protected void onDestroy() {
        // The null check covers the activity being destroyed before createSyncReceiver ran.
        if(syncReceiver != null)
            unregisterReceiver(syncReceiver);
        super.onDestroy();
    }

    /**
     * Must run after setContentView, because every later UI step uses these fields.
     */
    private void getUI(){
        panelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_up_panel_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        settingsButton = (ImageButton) findViewById(R.id.settings_button);
        syncButton = (ImageButton) findViewById(R.id.sync_button);
        syncProgress = (CircularProgressBar) findViewById(R.id.sync_progress);
        downloadHint = (RelativeLayout) findViewById(R.id.download_hint);
    }

    private void setupUI(Bundle savedInstanceState){
        // On recreation the fragment manager restores the existing fragments, so a fresh
        // MainFragment is added only on first creation to avoid stacking two; otherwise the
        // restored main and player fragments are used.
        if (savedInstanceState == null) {
            // The panel starts hidden until playNewAudio expands it; on recreation the restored
            // panel state is kept.
            hidePanel();
            mainFragment = new MainFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_fragment, mainFragment);
            transaction.commit();
        } else {
            // After recreation, audioPlayerFragment is null if no player had been added;
            // adjustLayout and onPanelSlide check for that.
            mainFragment = (MainFragment) getSupportFragmentManager().findFragmentById(R.id.main_fragment);
            audioPlayerFragment = (AudioPlayerFragment) getSupportFragmentManager().findFragmentByTag(AudioPlayerFragment.TAG);
        }

        // Has an effect only on Lollipop and later; see changeStatusBarColor.
        changeStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        toolbar.setTitle(getString(R.string.app_name));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        panelLayout.setPanelSlideListener(this);
        settingsButton.setOnClickListener(this);
        syncButton.setOnClickListener(this);
        downloadHint.setOnClickListener(this);
        updateSyncButton();
        updateDownloadHint();
    }

    private void updateDownloadHint(){
        // This method only ever hides the hint: for subscription -1, or once the hint has been
        // dismissed. Otherwise its visibility is whatever the layout sets.
        if (SharedPrefUtils.getInstance(this).getSubscription() == -1 ||
                SharedPrefUtils.getInstance(this).loadDownloadHint()){
            downloadHint.setVisibility(View.GONE);
        }
    }

    private void hideDownloadHint(){
        // The fade plays only if the hint is visible, but the dismissal flag is saved either way.
        if (downloadHint.getVisibility() == View.VISIBLE) {
            YoYo.with(Techniques.FadeOut)
                    .duration(500)
                    .playOn(downloadHint);
        }

        SharedPrefUtils.getInstance(this).saveDownloadHint(true);

        // The 500 ms delay matches the fade duration, so GONE is set once the animation ends.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                downloadHint.setVisibility(View.GONE);
            }
        }, 500);
    }

    public void updateSyncButton(){
        // The downloaded check comes before the subscription check, so the downloaded icon wins
        // even when the subscription is -1. Otherwise -1 gives the disabled icon and any other
        // value the download icon.
        if (app.isDownloadingNow()){
            syncButton.setVisibility(View.GONE);
            syncProgress.setVisibility(View.VISIBLE);
        } else {
            syncButton.setVisibility(View.VISIBLE);
            syncProgress.setVisibility(View.GONE);
            if (FileUtils.checkIfAudioIsDownloaded(this)){
                syncButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_cloud_downloaded));
            }else {
                if (SharedPrefUtils.getInstance(this).getSubscription() == -1){
                    syncButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_cloud_download_disabled));
                } else {
                    syncButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_cloud_download));
                }
            }
        }
    }

    public void playNewAudio(final Meditation meditation){
        // A new player replaces any previous one under TAG, so findFragmentByTag in setupUI finds
        // it after recreation.
        audioPlayerFragment = new AudioPlayerFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.player_fragment, audioPlayerFragment, AudioPlayerFragment.TAG);
        transaction.commit();
        expandPanel();
        // Fragment commits run asynchronously, so playback starts 600 ms later, once the fragment
        // is attached and the panel is expanding.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.getAudioPlayerFragment().playNewAudio(meditation);
            }
        }, 600);
        // Dashboard data is reloaded only if that fragment exists.
        if (mainFragment.getDashboardFragment() != null){
            mainFragment.getDashboardFragment().getData();
        }
    }

    public MainFragment getMainFragment(){
        return mainFragment;
    }

    private void adjustLayout(){
        // When expanded, the full player shows and its toolbar becomes the drag handle. Any other
        // state (collapsed, hidden, anchored) shows the mini player and uses it as the drag
        // handle.
        if(panelLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)){
            if (audioPlayerFragment != null) {
                audioPlayerFragment.switchMiniPlayer(false);
                panelLayout.setDragView(audioPlayerFragment.getPlayerToolbar());
            }
        } else {
            if (audioPlayerFragment != null) {
                audioPlayerFragment.switchMiniPlayer(true);
                panelLayout.setDragView(audioPlayerFragment.getMiniPlayer());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.settings_button:
                startActivity(new Intent(MainActivity.this,
                                        SettingsActivity.class));
            break;
            case R.id.sync_button:
                sync();
            break;
            case R.id.download_hint:
                hideDownloadHint();
            break;
            // setupUI registers only the other three ids, so this case is reached only where this
            // activity is set as the mini player's click listener.
            case R.id.mini_player:
                if(panelLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)){
                    panelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    audioPlayerFragment.switchMiniPlayer(false);
                }
                break;
        }
    }

    private void freeAccountDialog(){
        new MaterialDialog.Builder(this)
                .title(R.string.upgrade_account)
                .content(R.string.free_account_dialog)
                .positiveText(R.string.upgrade)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog,
                                        @NonNull DialogAction which) {
                        dialog.dismiss();
                        Intent intent = new Intent(MainActivity.this, SubscriptionsActivity.class);
                        startActivity(intent);
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog,
                                        @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
    
    private void noConnectionDialog(){
        new MaterialDialog.Builder(this)
                .title(R.string.no_internet_connection_title)
                .content(R.string.no_internet_connection)
                .positiveText(R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog,
                                        @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void downloadMeditationsDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);

        String message = "";
        // Subscriptions 0 and 1 put the half size into the message and 2 the full size;
        // String.replace swaps every literal "X". Any other value, such as -1, leaves the message
        // empty.
        switch(SharedPrefUtils.getInstance(this).getSubscription()) {
            case 0:
            case 1:
                message = getString(R.string.download_meditations_message);
                message = message.replace("X", getString(R.string.half_size));
            break;
            case 2:
                message = getString(R.string.download_meditations_message);
                message = message.replace("X", getString(R.string.full_size));
            break;
        }

        builder.title(R.string.download_audio_files)
            .content(message)
            .positiveText(R.string.download)
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog,
                                    @NonNull DialogAction which) {
                    dialog.dismiss();

                    // On Wi-Fi the download starts at once; on any other connection the user is
                    // asked first whether mobile data may be used.
                    if(NetworkUtils.isConnectedWithWifi(MainActivity.this)){
                        startDownloadService();
                    }else {
                        downloadMeditationsMobileDataDialog();
                    }
                }
            })
            .negativeText(R.string.later)
            .onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog,
                                    @NonNull DialogAction which) {
                    dialog.dismiss();
                }
            })
            .show();
    }

    private void downloadMeditationsMobileDataDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.download_via_mobile_data)
                .content(R.string.download_meditations_mobile_data_message)
                .positiveText(R.string.allow)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog,
                                        @NonNull DialogAction which) {
                        startDownloadService();
                    }
                })
                .negativeText(R.string.dont_allow)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog,
                                        @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void startDownloadService(){
        // Announcing the start lets the receiver refresh the sync button and reload the counts;
        // the service is started right after.
        sendBroadcast(new Intent(DownloadService.DOWNLOAD_STARTED));
        startService(new Intent(this, DownloadService.class));
    }

    private void sync(){
        // The checks run in order: a free account (-1) gets the upgrade dialog, then no connection
        // gets the no-connection dialog, then downloaded audio opens offline content, and anything
        // else offers the download. Opening offline content therefore also needs a connection
        // here.
        if (SharedPrefUtils.getInstance(this).getSubscription() == -1){
            freeAccountDialog();
        } else {
            if (!NetworkUtils.isConnected(this)){
                noConnectionDialog();
            } else {
                if (FileUtils.checkIfAudioIsDownloaded(this)){
                    startActivity(new Intent(this, OfflineContentActivity.class));
                } else {
                    downloadMeditationsDialog();
                }
            }
        }
    }

    @Override
    public void onPanelSlide(View view, float slideOffset) {
        if (audioPlayerFragment != null){
            // Below a 0.2 offset, near collapsed, the mini player shows. For example, 0.1 gives
            // the mini player and 0.5 the full one.
            if (slideOffset < 0.2) {
                audioPlayerFragment.switchMiniPlayer(true);
            } else {
                audioPlayerFragment.switchMiniPlayer(false);
            }
        }
    }

    @Override
    public void onPanelCollapsed(View view) {
        // Besides the layout switch, collapsing reloads the dashboard and lessons data.
        adjustLayout();
        getMainFragment().getDashboardFragment().getData();
        getMainFragment().getLessonsFragment().refreshData();
    }

    @Override
    public void onPanelExpanded(View view) {
        adjustLayout();
    }

    @Override
    public void onPanelAnchored(View view) {}

    @Override
    public void onPanelHidden(View view) {}

    public void expandPanel(){
        panelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    public void collapsePanel(){
        panelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    public void hidePanel(){ panelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN); }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public AudioPlayerFragment getAudioPlayerFragment(){
        return audioPlayerFragment;
    }

    public boolean isPanelExpanded(){
        // The null check lets callers ask before getUI has run; it then answers false.
        return (panelLayout != null && panelLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED));
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded player; only a press while it is not expanded leaves
        // the activity.
        if (panelLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)){
            panelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }else {
            super.onBackPressed();
        }
    }

    private void changeStatusBarColor(int color){
        // setStatusBarColor exists from API 21, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed
        // for the window to paint the colour. Older versions keep the default.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    @Override
    public void onSuccessResponse(JSONObject response, RequestType requestType) {
        // The base handler runs first, then the request type picks the handling here.
        super.onSuccessResponse(response, requestType);

        switch (requestType) {

            case GET_USER:
                User user = ResponseFactory.parseUser(response);
                if (user != null){
                    int subscription = user.getSubscription();
                    // Work happens only when the server's subscription differs from the stored
                    // one. A drop to -1 deletes cached database entries and the whole external
                    // files directory, then notifies the lessons fragment.
                    if (subscription != SharedPrefUtils.getInstance(this).getSubscription()){
                        SharedPrefUtils.getInstance(this).saveSubscription(subscription);
                        updateSyncButton();
                        if (subscription == -1){
                            DBUtils.deleteCached();
                            FileUtils.deleteDir(getApplicationContext().
                                    getExternalFilesDir(null));
                            getMainFragment().getLessonsFragment().subscriptionChanged();
                        }
                    }
                }
            break;
        }
    }

}
