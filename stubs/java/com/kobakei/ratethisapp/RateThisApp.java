/*
 * Stand-in for RateThisApp (not served by any package registry here): shows a dialog with the
 * configured message whose positive button opens the app's store page and whose cancel button
 * closes it.
 */
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class RateThisApp {

    private static Config config;

    public static void init(Config config) {
        RateThisApp.config = config;
    }

    public static void showRateDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setMessage(config.message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage(context);
                    }
                })
                .setNegativeButton(config.cancelButtonText, null)
                .show();
    }

    private static void openStorePage(Context context) {
        String id = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            // No store app installed: fall back to the store's web page.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }

    public static class Config {
        private int message;
        private int cancelButtonText;

        /**
         * The criteria say after how many days since install and how many launches the library's
         * own launch tracking would offer the dialog. The app shows the dialog itself
         * (MainActivity.rateApp passes 0, 0), so they are not kept.
         */
        public Config(int criteriaInstallDays, int criteriaLaunchTimes) {
        }

        public void setMessage(int stringId) {
            message = stringId;
        }

        public void setCancelButtonText(int stringId) {
            cancelButtonText = stringId;
        }
    }
}
