/*
 * Signs up through Instagram and then signs in again with the same Instagram id.
 * InstagramLoginActivity's WebView client must let the login page load but intercept the redirect
 * URL, whose query carries instagram_id and firstname. The first pass returns that result to
 * RegisterActivity, finishes registration with an email, and checks that the backend stored the
 * id. After the user data is deleted, a second redirect with the same id must open MainActivity
 * and save the backend account's token.
 */
package cz.peldedex.contracts.android.meditationeasy;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import cz.peldedex.contracts.android.meditationeasy.activity.CompleteRegistrationActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.InstagramLoginActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.MainActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.RegisterActivity;
import cz.peldedex.contracts.android.meditationeasy.utils.SharedPrefUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Instagram sign-up, then sign-in with the same Instagram account. */
public class InstagramTest extends AppTest {

    static InstagramLoginActivity redirect(Intent intent, String query) {
        InstagramLoginActivity instagram = launch(InstagramLoginActivity.class, intent);
        WebView web = instagram.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The Instagram login page is not overridden, so it loads in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.instagram.com/accounts/login"));
        // The configured redirect URL plus the query is intercepted; this is where the app reads
        // the id and name.
        assertTrue(client.shouldOverrideUrlLoading(web, instagram.getString(R.string.instagram_redirect_url) + query));
        return instagram;
    }

    @Test
    public void signUpThenSignIn() {
        // nanoTime suffixes keep the id and email unique on the backend shared by all tests.
        String id = "ig" + System.nanoTime(), email = "insta" + System.nanoTime() + "@example.com";
        RegisterActivity register = launch(RegisterActivity.class, null);
        register.findViewById(R.id.instagram_login).performClick();
        Intent request = shadowOf(register).getNextStartedActivity();
        InstagramLoginActivity instagram = redirect(request, "?instagram_id=" + id + "&firstname=Ivan");
        waitFor(instagram::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(instagram).getResultCode());
        // The result is passed back with the request intent the register screen started, as
        // onActivityResult would receive it.
        shadowOf(register).receiveResult(request, Activity.RESULT_OK, shadowOf(instagram).getResultIntent());

        CompleteRegistrationActivity complete = launch(CompleteRegistrationActivity.class, SignUpTest.started());
        // Instagram sign-up hides the password field and prefills the first name.
        assertEquals(View.GONE, complete.findViewById(R.id.password).getVisibility());
        assertEquals("Ivan", ((EditText) complete.findViewById(R.id.firstname)).getText().toString());
        SignUpTest.type(complete, R.id.email, email);
        complete.findViewById(R.id.claim_password).performClick();
        // The newsletter option appearing marks the sign-up answer as arrived.
        waitFor(() -> complete.findViewById(R.id.newsletter_wrapper).getVisibility() == View.VISIBLE);
        assertEquals(id, backend.account(email).instagramId);

        // With the stored user deleted, the same id is sent again with no intent. That must sign
        // in to the existing account rather than register.
        SharedPrefUtils.getInstance(complete).deleteUserData();
        InstagramLoginActivity again = redirect(null, "?instagram_id=" + id + "&firstname=Ivan");
        assertEquals(MainActivity.class.getName(), SignUpTest.started().getComponent().getClassName());
        assertEquals(backend.account(email).token, SharedPrefUtils.getInstance(again).loadToken());
    }
}
