/*
 * Carries a signed-in account's id, email, names, token and subscriptions, and moves that session
 * into and out of local storage. login writes each scalar field through SharedPrefUtils and then
 * replaces the cached subscription rows in the content provider. logout clears the stored user
 * data, asks the download service to stop and deletes the app's external files directory. The
 * subscription rows are written through the application-wide content resolver rather than the
 * Context passed in.
 */
package cz.peldedex.contracts.android.meditationeasy.model;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import cz.peldedex.contracts.android.meditationeasy.MeditationEasyApplication;
import cz.peldedex.contracts.android.meditationeasy.data.provider.MeditationContent;
import cz.peldedex.contracts.android.meditationeasy.data.provider.MeditationProvider;
import cz.peldedex.contracts.android.meditationeasy.service.DownloadService;
import cz.peldedex.contracts.android.meditationeasy.utils.FileUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SharedPrefUtils;

import java.util.ArrayList;

public class User {
    private int id;
    private String email;
    private String firstName;
    private String lastName;
    private String token;
    private ArrayList<Subscription> subscriptions;
    /**
     * A single int saved to preferences on its own, separate from the subscriptions list; it is
     * the only final field.
     */
    private final int subscription;

    public User(int id, String email, String firstName, String lastName, String token, ArrayList<Subscription> subscriptions, int subscription) {
        this.id = id;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.token = token;
        this.subscriptions = subscriptions;
        this.subscription = subscription;
    }

    /**
     * Each field goes to preferences through its own SharedPrefUtils call, and then the
     * subscription table is rewritten from the user's list.
     */
    public static void login(Context context, User user) {
        SharedPrefUtils.getInstance(context)
                .saveEmail(user.getEmail());
        SharedPrefUtils.getInstance(context)
                .saveToken(user.getToken());
        SharedPrefUtils.getInstance(context)
                .saveFirstName(user.getFirstName());
        SharedPrefUtils.getInstance(context)
                .saveLastName(user.getLastName());
        SharedPrefUtils.getInstance(context)
                .saveUserId(user.getId());
        SharedPrefUtils.getInstance(context)
                .saveSubscription(user.getSubscription());
        // The user's subscription list must be non-null, because saveSubscriptions calls size on
        // it.
        saveSubscriptions(user.getSubscriptions());
    }

    public static void logout(Context context) {
        SharedPrefUtils.getInstance(context).deleteUserData();
        Intent downloadServiceIntent = new Intent(context, DownloadService.class);
        context.stopService(downloadServiceIntent);
        // The external files are removed last, after the stored user data is cleared and the
        // download service has been asked to stop.
        FileUtils.deleteDir(context.getExternalFilesDir(null));
    }

    public int getId() {
        return id;
    }


    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }


    public String getLastName() {
        return lastName;
    }

    public String getToken() {
        return token;
    }

    public ArrayList<Subscription> getSubscriptions() {
        return subscriptions;
    }


    public int getSubscription() {
        return subscription;
    }

    /**
     * Clears the whole subscriptions table, then inserts one row per list entry in a single batch.
     * The delete is a separate call made before the batch, so it takes effect whether or not the
     * batch later succeeds. An empty list leaves the table empty.
     */
    public static void saveSubscriptions(ArrayList<Subscription> subscriptions) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        MeditationEasyApplication.ContentResolver().delete(MeditationContent.Subscriptions.CONTENT_URI, null, null);

        for (int i = 0; i < subscriptions.size(); i++) {
            Subscription subscription = subscriptions.get(i);
            operations.add(ContentProviderOperation.newInsert(MeditationContent.Subscriptions.CONTENT_URI)
                    .withValues(subscription.toContentValues())
                    .build());
        }
        try {
            MeditationEasyApplication.ContentResolver().applyBatch(MeditationProvider.AUTHORITY, operations);
        } catch (RemoteException | OperationApplicationException e) {
            // A batch failure is only printed; callers such as login get no signal that the rows
            // were not written.
            e.printStackTrace();
        }

    }

}
