/*
 * Shows how much storage the downloaded offline content takes, lets the user delete it, and lists
 * the user's subscriptions fetched from the server. onCreate runs getUI and then setupUI, which
 * starts two independent jobs. One computes the folder size in the background and then updates the
 * size labels and the delete button. The other sends a user request whose reply arrives in
 * onSuccessResponse. Confirming deletion wipes the external files folder, marks audio as not
 * downloaded in the database, recomputes the size and sets RESULT_OK for the calling activity.
 * getUI must run before setupUI, because setupUI attaches listeners to the views that getUI looks
 * up.
 */
package cz.peldedex.contracts.android.meditationeasy.activity;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import cz.peldedex.contracts.android.meditationeasy.MeditationEasyApplication;
import cz.peldedex.contracts.android.meditationeasy.R;
import cz.peldedex.contracts.android.meditationeasy.adapter.SubscriptionsAdapter;
import cz.peldedex.contracts.android.meditationeasy.factory.RequestFactory;
import cz.peldedex.contracts.android.meditationeasy.factory.ResponseFactory;
import cz.peldedex.contracts.android.meditationeasy.model.RequestType;
import cz.peldedex.contracts.android.meditationeasy.model.Subscription;
import cz.peldedex.contracts.android.meditationeasy.model.User;
import cz.peldedex.contracts.android.meditationeasy.service.MyRequestService;
import cz.peldedex.contracts.android.meditationeasy.utils.DBUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.FileUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SharedPrefUtils;
import cz.peldedex.contracts.android.meditationeasy.view.ExpandedListView;

import java.util.ArrayList;

import org.json.JSONObject;

public class OfflineContentActivity extends BaseActivity implements View.OnClickListener {

    private ImageView back;
    private TextView size, sizeSuffix;
    private Button delete;
    private ExpandedListView subscriptionsList;
    /**
     * Backing list for the adapter; it is cleared before each successful user reply refills it, so
     * entries from earlier replies never pile up as duplicates.
     */
    private ArrayList<Subscription> subscriptions = new ArrayList<Subscription>();
    private SubscriptionsAdapter subscriptionsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offline_content_activity);

        getUI();
        setupUI();
    }

    /**
     * Measures the external files folder off the main thread. onPostExecute then runs on the main
     * thread, where it may touch the views and the delete button.
     */
    private void getAppSize() {
        new AsyncTask<Void, Void, String>(){
            @Override
            protected String doInBackground(Void... voids) {
                return FileUtils.readableFolderSize(getExternalFilesDir(""));
            }

            @Override
            protected void onPostExecute(final String folderSize) {
                // Labels are filled after a 300 ms delay and then faded in over 500 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // A result of exactly "0" is shown as 0 with the MB string resource. Any
                        // other result such as "12.5 MB" splits on the space into "12.5" for the
                        // size and "MB" for the suffix.
                        if (!folderSize.equals("0")) {
                            String number;
                            try {
                                number = folderSize.split(" ")[0];
                            } catch (Exception e) {
                                number = "";
                            }
                            size.setText(number);

                            String suffix;
                            try {
                                suffix = folderSize.split(" ")[1];
                            } catch (Exception e) {
                                suffix = "";
                            }
                            sizeSuffix.setText(suffix);
                        } else {
                            size.setText("0");
                            sizeSuffix.setText(getString(R.string.mb));
                        }
                        sizeSuffix.setVisibility(View.VISIBLE);

                        YoYo.with(Techniques.FadeIn)
                                .duration(500)
                                .playOn(size);

                        YoYo.with(Techniques.FadeIn)
                                .duration(500)
                                .playOn(sizeSuffix);
                    }
                }, 300);

                // Deleting is allowed only while nothing is downloading and the folder is not
                // empty. This check runs at once, before the delayed label update.
                if (!((MeditationEasyApplication)getApplication()).isDownloadingNow() && !folderSize.equals("0")) {
                    enableDeleteButton();
                } else {
                    disableDeleteButton();
                }
            }
        }.execute();
    }

    private void disableDeleteButton() {
        delete.setEnabled(false);
        // Background tinting needs Lollipop (API 21); on older versions only the enabled state
        // changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            delete.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.darker_grey)));
        }
    }

    private void enableDeleteButton() {
        delete.setEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            delete.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        }
    }

    private void getData() {
        // Asks the server for the current user using the stored token; the GET_USER branch of
        // onSuccessResponse handles the reply.
        JsonObjectRequest jsonObjectRequest = RequestFactory.getUser(this, this, SharedPrefUtils.getInstance(this).loadToken());
        MyRequestService.getRequestQueue().add(jsonObjectRequest);
    }

    private void setupUI() {
        back.setOnClickListener(this);
        delete.setOnClickListener(this);

        subscriptionsList.setAdapter(subscriptionsAdapter);

        getAppSize();
        getData();
    }

    private void getUI() {
        back = (ImageView) findViewById(R.id.back_button);
        size = (TextView) findViewById(R.id.size);
        sizeSuffix = (TextView) findViewById(R.id.size_suffix);
        subscriptionsList = (ExpandedListView) findViewById(R.id.subscriptions);
        delete = (Button) findViewById(R.id.delete);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;

            case R.id.delete:
                delete();
                break;
        }
    }

    /**
     * Deletion waits for confirmation in a dialog.
     */
    private void delete() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.confirm_delete)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Order matters: files go first, then the database flag. Only then does
                        // getAppSize measure the now-empty folder and disable the button.
                        FileUtils.deleteDir(getExternalFilesDir(""));
                        DBUtils.setAudioNotDownloaded();
                        getAppSize();
                        // RESULT_OK lets the caller know that the offline content changed.
                        setResult(RESULT_OK);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        dialog.show();
    }

    @Override
    public void onSuccessResponse(JSONObject response, RequestType type) {
        super.onSuccessResponse(response, type);

        switch (type) {
            case GET_USER:
                User user = ResponseFactory.parseUser(response);

                // If parsing yields no user, the current list stays as it is. Otherwise the
                // subscriptions are saved first, then the shown list is refilled and a new adapter
                // is attached.
                if (user != null) {
                    User.saveSubscriptions(user.getSubscriptions());
                    subscriptions.clear();
                    subscriptions.addAll(user.getSubscriptions());
                    subscriptionsAdapter = new SubscriptionsAdapter(this, R.layout.subscription, subscriptions);
                    subscriptionsList.setAdapter(subscriptionsAdapter);
                    subscriptionsAdapter.notifyDataSetChanged();
                }
                break;
        }
    }
}
