/*
 * Uploads buffered meditation-view and My Style records from the local database to the server, one
 * row at a time per kind. Each intent runs init, which reads both buffers through DBUtils and
 * queues a request for the first row of each kind on the shared Volley queue. A successful
 * response deletes the sent row and sends the next row of that same kind, so each buffer drains
 * through a chain of callbacks. An error response carrying an "error" key also deletes the row,
 * and the failed kind is resent while retries remain. View responses arrive through viewListener,
 * so the error path can tell which kind failed.
 */
package cz.peldedex.contracts.android.meditationeasy.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import cz.peldedex.contracts.android.meditationeasy.MeditationEasyApplication;
import cz.peldedex.contracts.android.meditationeasy.data.provider.MeditationContent;
import cz.peldedex.contracts.android.meditationeasy.factory.RequestFactory;
import cz.peldedex.contracts.android.meditationeasy.factory.RequestFactoryListener;
import cz.peldedex.contracts.android.meditationeasy.model.MeditationMyStyle;
import cz.peldedex.contracts.android.meditationeasy.model.MeditationView;
import cz.peldedex.contracts.android.meditationeasy.model.RequestType;
import cz.peldedex.contracts.android.meditationeasy.utils.DBUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.JsonUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SharedPrefUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SmartLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BufferSubmitService extends IntentService implements RequestFactoryListener {
    public static final String NAME = "BufferSubmitService";

    /**
     * Reloaded from the database on every init call, so the buffers reflect the rows present at
     * the latest send.
     */
    private ArrayList<MeditationView> viewsBuffer;
    private ArrayList<MeditationMyStyle> myStyleBuffer;
    /**
     * The row whose request was sent last for each kind; the delete methods remove the row with
     * this row's id.
     */
    private MeditationView currentView;
    private MeditationMyStyle currentMyStyle;
    /**
     * Shared by both kinds, so an error from either uses up retries. Starting at 4, errors leave
     * it at 3, 2 and 1, each followed by a resend. The fourth error brings it to 0 and stops
     * resending.
     */
    private int retryCount = 4;

    /**
     * Takes the answers to the view request, so that its errors are told apart from those of the
     * My Style request, which come to this service directly.
     */
    private final RequestFactoryListener viewListener = new RequestFactoryListener() {
        @Override
        public void onSuccessResponse(JSONObject jsonResponse, RequestType requestType) {
            BufferSubmitService.this.onSuccessResponse(jsonResponse, requestType);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            BufferSubmitService.this.onErrorResponse(error, true);
        }
    };

    public BufferSubmitService() {
        super(NAME);
    }


    private void init() {
        init(true, true);
    }

    /**
     * The flags pick which kinds to send, yet both buffers are always reloaded. Checking that size
     * is above zero ensures the getFirst methods return non-null.
     */
    private void init(boolean views, boolean myStyle) {
        SmartLog.Log(SmartLog.LogLevel.DEBUG, NAME, "init");
        viewsBuffer = getViewsBuffer();
        myStyleBuffer = getMyStyleBuffer();
        String token = SharedPrefUtils.getInstance(getApplicationContext()).loadToken();

        JsonObjectRequest meditationViewRequest;
        JsonObjectRequest myStyleRequest;
        if (views && viewsBuffer.size() > 0) {
            currentView = getFirstViewToSend();
            // View answers go to viewListener; My Style answers below go straight to this service.
            meditationViewRequest = RequestFactory.postMeditationView(viewListener, token, currentView.getMeditationId(), this);
            MyRequestService.getRequestQueue().add(meditationViewRequest);
        }
        if (myStyle && myStyleBuffer.size() > 0) {
            currentMyStyle = getFirstMyStyleToSend();
            myStyleRequest = RequestFactory.postMyStyle(this, token, currentMyStyle.getMeditationId(), currentMyStyle.getState(), this);
            MyRequestService.getRequestQueue().add(myStyleRequest);
        }

    }




    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent's contents are ignored; every intent starts both kinds.
        init();
    }


    private ArrayList<MeditationView> getViewsBuffer() {
        return DBUtils.getViewsBuffer();
    }

    private ArrayList<MeditationMyStyle> getMyStyleBuffer() {
        return DBUtils.getMyStyleBuffer();
    }

    private MeditationView getFirstViewToSend() {
        if (viewsBuffer.size() > 0) {
            return viewsBuffer.get(0);
        }
        return null;
    }



    private MeditationMyStyle getFirstMyStyleToSend() {
        if (myStyleBuffer.size() > 0) {
            return myStyleBuffer.get(0);
        }
        return null;
    }

    /**
     * Relies on currentView having been set by an earlier init; deletes by that row's id.
     */
    private void deleteCachedViewRequest() {
        String where = MeditationContent.Views.Columns.ID.getName() + "=? ";
        String[] whereArgs = {String.valueOf(currentView.getId())};
        ContentResolver cr = MeditationEasyApplication.ContentResolver();
        cr.delete(MeditationContent.Views.CONTENT_URI, where, whereArgs);
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "onSuccessResponse", "viewCountSentToServer");
    }

    private void deleteCachedMyStyleRequest() {
        String where = MeditationContent.MyStyle.Columns.ID.getName() + "=? ";
        String[] whereArgs = {String.valueOf(currentMyStyle.getId())};
        ContentResolver cr = MeditationEasyApplication.ContentResolver();
        cr.delete(MeditationContent.MyStyle.CONTENT_URI, where, whereArgs);
        SmartLog.Log(SmartLog.LogLevel.DEBUG, "onSuccessResponse", "myStyleSentToServer");
    }

    /**
     * Success restarts only the kind that just finished, so the view and My Style chains advance
     * independently of each other.
     */
    @Override
    public void onSuccessResponse(JSONObject response, RequestType type) {
        switch (type) {
            case POST_MEDITATION_VIEW:
                deleteCachedViewRequest();
                init(true, false);
                break;

            case POST_MY_STYLE:
                deleteCachedMyStyleRequest();
                init(false, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        onErrorResponse(error, false);
    }

    /**
     * Handles a failed view request (views true) or My Style request: a rejected row is deleted,
     * and only that request's queue is sent again.
     */
    private void onErrorResponse(VolleyError error, boolean views) {
        SmartLog.Log(SmartLog.LogLevel.ERROR, "exception", error.toString());
        JSONObject data = JsonUtils.responseError(error, this);

        String err = "";
        try {
            if (data != null) {
                err = data.getString("error");
                if (data.has("error") && views) {
                    deleteCachedViewRequest();
                } else if (data.has("error")) {
                    deleteCachedMyStyleRequest();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!err.equals("")) {
            SmartLog.Log(SmartLog.LogLevel.ERROR, "error", err);
        }

        // A resend of the failed request's queue happens only while retries remain and either
        // buffer, freshly read from the database, still has rows.
        retryCount--;
        if (retryCount > 0 && (getViewsBuffer().size() > 0 || getMyStyleBuffer().size() > 0)) {
            // The condition looks at both buffers, but only the failed kind is resent; if that
            // kind's buffer is empty, init sends nothing.
            init(views, !views);
        }
    }

}
