/*
 * Covers sign up, the registration link, the check-mail screen and the merge-accounts screen
 * against the backend. signUp fills the register form and launches the completion screen with the
 * intent the signup click started; tests then wait for its progress view to go or its newsletter
 * row to show, and read field errors, dialogs and toasts. answered waits until every Volley
 * request queued during an action has finished, for cases where nothing on screen changes. mail
 * gives each sign up a fresh address so backend accounts do not collide.
 */
package cz.peldedex.contracts.android.meditationeasy;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.RequestQueue;

import cz.peldedex.contracts.android.meditationeasy.activity.CompleteRegistrationActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.MainActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.MergeAccountsActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.RegisterActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.RegistrationConfirmActivity;
import cz.peldedex.contracts.android.meditationeasy.factory.RequestFactory;
import cz.peldedex.contracts.android.meditationeasy.model.Subscription;
import cz.peldedex.contracts.android.meditationeasy.model.User;
import cz.peldedex.contracts.android.meditationeasy.service.MyRequestService;
import cz.peldedex.contracts.android.meditationeasy.utils.DBUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SharedPrefUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign up, the registration link, the check-mail and merge-accounts screens. */
public class SignUpTest extends AppTest {

    protected static Intent started() {
        // Waits until an activity start is queued, for starts that follow a network answer, then
        // pops it.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return nextStarted();
    }

    protected static void answered(Runnable action) {
        AtomicInteger open = new AtomicInteger();
        // Counts queued minus finished requests through a Volley listener added before the action
        // runs.
        RequestQueue.RequestEventListener count = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                open.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                open.decrementAndGet();
            }
        };
        MyRequestService.getRequestQueue().addRequestEventListener(count);
        action.run();
        // If the action queues nothing the count is already 0 and the wait ends at once.
        waitFor(() -> open.get() == 0);
        // Removed afterwards so later requests are not counted.
        MyRequestService.getRequestQueue().removeRequestEventListener(count);
    }

    protected static String dialogText() {
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String error(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        // Gives null when the field shows no error.
        return e == null ? null : e.toString();
    }

    static void waitGone(Activity a, int id) {
        waitFor(() -> a.findViewById(id).getVisibility() == View.GONE);
    }

    static CompleteRegistrationActivity signUp(String email, String firstname, String password) {
        RegisterActivity register = launch(RegisterActivity.class, null);
        type(register, R.id.email, email);
        type(register, R.id.firstname, firstname);
        type(register, R.id.password, password);
        register.findViewById(R.id.signup).performClick();
        Intent next = nextStarted();
        assertEquals(CompleteRegistrationActivity.class.getName(), next.getComponent().getClassName());
        // Launched with the intent the click started, carrying whatever the register screen put in
        // it.
        return launch(CompleteRegistrationActivity.class, next);
    }

    static String mail() {
        // nanoTime makes each address unique within the run.
        return "new" + System.nanoTime() + "@example.com";
    }

    @Test
    public void signUpSavesUserAndNewsletter() {
        // A subscription is stored first so the test can see sign up clear it.
        User.saveSubscriptions(new ArrayList<>(Arrays.asList(new Subscription(9, 2, 1))));
        String email = mail();
        CompleteRegistrationActivity complete = signUp(email, "Eva", "secret12");
        waitFor(() -> complete.findViewById(R.id.newsletter_wrapper).getVisibility() == View.VISIBLE);
        SharedPrefUtils prefs = SharedPrefUtils.getInstance(complete);
        // After sign up the token, email and first name are stored, getSubscription gives -1 and
        // the earlier subscription is gone.
        assertEquals(backend.account(email).token, prefs.loadToken());
        assertEquals(email, prefs.loadEmail());
        assertEquals("Eva", prefs.loadFirstName());
        assertEquals(-1, prefs.getSubscription());
        assertTrue(DBUtils.getSubscriptions().isEmpty());
        // OK opens the main screen and turns the newsletter on at the backend.
        complete.findViewById(R.id.ok).performClick();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(Boolean.TRUE, backend.account(email).newsletter);
    }

    @Test
    public void refusedRegistrationShowsFieldErrors() {
        // Three invalid values yield one error per field, and the first name stays editable.
        CompleteRegistrationActivity complete = signUp("anna@", "", "abc");
        waitGone(complete, R.id.progress);
        assertEquals("Enter a valid email address.", error(complete, R.id.email));
        assertEquals("The password must have at least 6 characters.", error(complete, R.id.password));
        assertEquals("The first name must not be empty.", error(complete, R.id.firstname));
        assertTrue(complete.findViewById(R.id.firstname).isEnabled());

        String taken = signedIn().email;
        // A taken address gives an error on the email only: the password has none and is disabled,
        // the email stays editable and the newsletter row stays hidden.
        complete = signUp(taken, "Eva", "secret12");
        waitGone(complete, R.id.progress);
        assertEquals("This email is already registered.", error(complete, R.id.email));
        assertTrue(complete.findViewById(R.id.email).isEnabled());
        assertNull(error(complete, R.id.password));
        assertFalse(complete.findViewById(R.id.password).isEnabled());
        assertEquals(View.GONE, complete.findViewById(R.id.newsletter_wrapper).getVisibility());
    }

    @Test
    public void revokedTokenShowsErrorDialog() {
        String email = mail();
        CompleteRegistrationActivity complete = signUp(email, "Eva", "secret12");
        waitFor(() -> complete.findViewById(R.id.newsletter_wrapper).getVisibility() == View.VISIBLE);
        // The backend no longer accepts the stored token, so the newsletter request is refused.
        backend.account(email).token = "revoked";
        complete.findViewById(R.id.ok).performClick();
        waitGone(complete, R.id.progress);
        // The refusal shows as a dialog, the newsletter row hides and the backend keeps the
        // newsletter off.
        assertEquals("Invalid or missing token.", dialogText());
        assertEquals(View.GONE, complete.findViewById(R.id.newsletter_wrapper).getVisibility());
        assertEquals(Boolean.FALSE, backend.account(email).newsletter);
    }

    @Test
    public void registrationLinkFillsAndLocksFields() {
        String email = mail();
        // The link's query fills email and first name, and both fields are then locked.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-backend.example/register?email=" + email + "&firstname=Jan"));
        link.setClass(RuntimeEnvironment.getApplication(), CompleteRegistrationActivity.class);
        CompleteRegistrationActivity complete = launch(CompleteRegistrationActivity.class, link);
        EditText mailField = complete.findViewById(R.id.email), name = complete.findViewById(R.id.firstname);
        assertEquals(email, mailField.getText().toString());
        assertEquals("Jan", name.getText().toString());
        assertFalse(mailField.isEnabled());
        assertFalse(name.isEnabled());
        type(complete, R.id.password, "abc");
        complete.findViewById(R.id.claim_password).performClick();
        waitGone(complete, R.id.progress);
        // A too short password is refused while the email stays locked.
        assertEquals("The password must have at least 6 characters.", error(complete, R.id.password));
        assertFalse(mailField.isEnabled());
        type(complete, R.id.password, "secret12");
        complete.findViewById(R.id.claim_password).performClick();
        waitFor(() -> complete.findViewById(R.id.newsletter_wrapper).getVisibility() == View.VISIBLE);
        // The claim keeps the first name from the link and stores the new account's token.
        assertEquals("Jan", backend.account(email).firstname);
        assertEquals(backend.account(email).token, SharedPrefUtils.getInstance(complete).loadToken());
    }

    @Test
    public void checkMailResendsRegistration() {
        RegistrationConfirmActivity taken = launch(RegistrationConfirmActivity.class, new Intent().putExtra("email", signedIn().email));
        // For an address with an account, the resend request finishes but no toast appears.
        answered(() -> taken.findViewById(R.id.resend).performClick());
        assertTrue(superToasts().isEmpty());

        String email = mail();
        RegistrationConfirmActivity confirm = launch(RegistrationConfirmActivity.class, new Intent().putExtra("email", email));
        confirm.findViewById(R.id.resend).performClick();
        // A new address gets the sent toast and a pending registration on the backend.
        waitFor(() -> superToasts().contains(confirm.getString(R.string.registration_email_sent)));
        assertEquals(email, backend.pending(email).email);
    }

    @Test
    public void mergeAccountsResendsFacebookLogin() {
        String fbid = "fb" + System.nanoTime();
        // The cached fb id is what the resend sends in the fblogin query.
        SharedPrefUtils.getInstance(RuntimeEnvironment.getApplication()).saveFbTokenCache(fbid);
        MergeAccountsActivity merge = launch(MergeAccountsActivity.class, null);
        answered(() -> merge.findViewById(R.id.resend).performClick());
        assertTrue(backend.requests.contains("POST /api/v1/users/fblogin?fbid=" + fbid));
        assertTrue(superToasts().isEmpty());

        BackendStandIn.Account account = signedIn();
        RegisterActivity register = launch(RegisterActivity.class, null);
        type(register, R.id.email, account.email);
        // Queued directly with an fb id and an empty password for an address that already has an
        // account; the answer opens the merge screen.
        MyRequestService.getRequestQueue().add(RequestFactory.signup(register, account.email, "Anna", "", fbid, null, register));
        Intent next = started();
        assertEquals(MergeAccountsActivity.class.getName(), next.getComponent().getClassName());
        MergeAccountsActivity merging = launch(MergeAccountsActivity.class, next);
        // Resending from the merge screen opened this way shows the merge mail toast.
        merging.findViewById(R.id.resend).performClick();
        waitFor(() -> superToasts().contains(merging.getString(R.string.merge_email_sent)));
    }
}
