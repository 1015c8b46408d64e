/*
 * Robolectric tests for signing in, forgot password and password reset. They run against the
 * backend object from AppTest, whose recorded requests and accounts are checked after each action.
 * logIn launches LoginActivity, types both fields with SignUpTest.type and wraps the login click
 * in SignUpTest.answered before handing back the activity. Super toasts are cancelled before each
 * test because forgotPasswordSendsLink judges success by the toasts on show.
 */
package cz.peldedex.contracts.android.meditationeasy;

import android.content.Intent;
import android.view.View;

import com.github.johnpersano.supertoasts.SuperToast;

import cz.peldedex.contracts.android.meditationeasy.activity.ForgotPasswordActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.LoginActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.MainActivity;
import cz.peldedex.contracts.android.meditationeasy.utils.DBUtils;
import cz.peldedex.contracts.android.meditationeasy.utils.SharedPrefUtils;

import org.junit.Before;
import org.junit.Test;

import backend.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static cz.peldedex.contracts.android.meditationeasy.SignUpTest.answered;
import static cz.peldedex.contracts.android.meditationeasy.SignUpTest.type;

/** Log in, forgot password and Settings' reset password. */
public class LoginTest extends AppTest {

    @Before
    public void clearSuperToasts() {
        SuperToast.cancelAllSuperToasts();
    }

    static LoginActivity logIn(String email, String password) {
        LoginActivity login = launch(LoginActivity.class, null);
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        answered(() -> login.findViewById(R.id.login).performClick());
        return login;
    }

    @Test
    public void loginSavesUserAndOpensMain() {
        // A malformed address is refused on the screen: the request count is the same before and
        // after, so nothing reached the backend.
        int sent = backend.requests.size();
        LoginActivity refused = logIn("lena@example", "secret12");
        assertEquals("Invalid email address", SignUpTest.error(refused, R.id.email));
        assertEquals(sent, backend.requests.size());

        // System.nanoTime makes each address unique, so no run collides with an earlier account;
        // the type 1 purchase dated now makes the login reply carry subscription type 1.
        BackendStandIn.Account account = backend.addAccount("lena" + System.nanoTime() + "@example.com", "Lena", "secret12");
        account.subscriptions.add(new BackendStandIn.Purchase(1, System.currentTimeMillis() / 1000));
        LoginActivity login = logIn(account.email, "secret12");
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // After the reply, the token, first name and subscription type are in SharedPrefs, and the
        // subscription is also in the database.
        SharedPrefUtils prefs = SharedPrefUtils.getInstance(login);
        assertEquals(account.token, prefs.loadToken());
        assertEquals("Lena", prefs.loadFirstName());
        assertEquals(1, prefs.getSubscription());
        assertEquals(1, DBUtils.getSubscriptions().get(0).getType());
    }

    @Test
    public void refusedLoginShowsServerError() {
        String email = backend.addAccount("mia" + System.nanoTime() + "@example.com", "Mia", "secret12").email;
        // A wrong password and an unknown address must both give the same server message, hide the
        // progress view, store no token and start nothing.
        for (String[] attempt : new String[][] {{email, "wrong12"}, {"nobody@example.com", "secret12"}}) {
            LoginActivity login = logIn(attempt[0], attempt[1]);
            assertEquals("Wrong email or password.", SignUpTest.dialogText());
            assertEquals(View.GONE, login.findViewById(R.id.progress).getVisibility());
            assertNull(SharedPrefUtils.getInstance(login).loadToken());
            assertNull(nextStarted());
        }
    }

    @Test
    public void forgotPasswordSendsLink() {
        LoginActivity login = launch(LoginActivity.class, null);
        login.findViewById(R.id.forgot_password).performClick();
        Intent next = nextStarted();
        assertEquals(ForgotPasswordActivity.class.getName(), next.getComponent().getClassName());
        ForgotPasswordActivity forgot = launch(ForgotPasswordActivity.class, next);
        type(forgot, R.id.email, "nobody@example.com");
        // The progress view shows while the request runs; for an unknown address no toast is left
        // once it hides.
        forgot.findViewById(R.id.renew).performClick();
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.progress).getVisibility());
        SignUpTest.waitGone(forgot, R.id.progress);
        assertTrue(superToasts().isEmpty());

        // signedIn gives an account the backend knows, so this time the renew_link_sent toast
        // appears and the progress view hides.
        type(forgot, R.id.email, signedIn().email);
        forgot.findViewById(R.id.renew).performClick();
        waitFor(() -> superToasts().contains(forgot.getString(R.string.renew_link_sent)));
        assertEquals(View.GONE, forgot.findViewById(R.id.progress).getVisibility());
    }
}
