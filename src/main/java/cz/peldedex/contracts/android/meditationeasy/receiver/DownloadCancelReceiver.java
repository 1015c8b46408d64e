/*
 * Handles the download-cancel broadcast by cancelling the running download through the service
 * reference held by the application. It then broadcasts the download-complete action, so receivers
 * that wait for completion also see the cancellation.
 */
package cz.peldedex.contracts.android.meditationeasy.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cz.peldedex.contracts.android.meditationeasy.MeditationEasyApplication;
import cz.peldedex.contracts.android.meditationeasy.service.DownloadService;

public class DownloadCancelReceiver extends BroadcastReceiver {
    private MeditationEasyApplication app;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        app = (MeditationEasyApplication) context.getApplicationContext();

        // Nothing happens when the application currently holds no download service reference.
        if (action.equals(DownloadService.DOWNLOAD_CANCEL) && app != null && app.getDownloadService() != null) {
            app.getDownloadService().cancelDownload();
            context.sendBroadcast(new Intent(DownloadService.DOWNLOAD_COMPLETE));
        }
    }

}
