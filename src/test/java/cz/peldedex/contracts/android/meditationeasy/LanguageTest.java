/*
 * Robolectric tests that switch the language from the register screen's dialog and from Settings'
 * LanguageActivity. Each switch is checked in the same order: the saved language in prefs(), then
 * the next started intent from nextStarted(), then the screen that intent launches, which must
 * show German texts. The third test saves German before starting and checks that the terms and
 * privacy links load the German asset pages. It also checks that a WebViewActivity launched with a
 * null intent loads nothing.
 */
package cz.peldedex.contracts.android.meditationeasy;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cz.peldedex.contracts.android.meditationeasy.activity.LanguageActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.MainActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.RegisterActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.SettingsActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.WebViewActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Switching the language, and the bundled terms and privacy pages. */
public class LanguageTest extends AppTest {

    /**
     * Reads the text of a TextView found by id in any activity; the cast throws ClassCastException
     * if the id names another kind of view.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // The register screen's language dialog saves German and reopens the screen in German.
    @Test
    public void registerDialogSwitchesToGerman() {
        RegisterActivity register = launch(RegisterActivity.class, null);
        assertEquals("Language", text(register, R.id.language));
        register.findViewById(R.id.language).performClick();
        // The dialog opened by the click is the latest one Robolectric recorded; its list adapter
        // holds the language names, with German at position 1.
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("German", choices.getAdapter().getItem(1));
        // Position 1 is clicked with a null view; idling the main looper lets any work the click
        // posted run before the saved language and started intent are read.
        choices.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("de", prefs().loadLang());
        // The register screen restarts itself; launching the captured intent shows the label in
        // German, Sprache.
        Intent next = nextStarted();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Sprache", text(launch(RegisterActivity.class, next), R.id.language));
    }

    // Settings → LanguageActivity; back changes nothing, German reopens the main screen in German.
    @Test
    public void settingsLanguageScreenReopensMainInGerman() {
        signedIn();
        SettingsActivity settings = launch(SettingsActivity.class, null);
        // Before any switch, Settings names English as the current language.
        assertEquals("English", text(settings, R.id.actual_language));
        settings.findViewById(R.id.language_wrapper).performClick();
        Intent languageIntent = nextStarted();
        assertEquals(LanguageActivity.class.getName(), languageIntent.getComponent().getClassName());

        LanguageActivity language = launch(LanguageActivity.class, languageIntent);
        // Back only finishes the language screen: the stored language stays en and no intent is
        // started.
        language.findViewById(R.id.back_button).performClick();
        assertTrue(language.isFinishing());
        assertEquals("en", prefs().loadLang());
        assertNull(nextStarted());

        // The same intent is launched again because the first LanguageActivity is already
        // finishing.
        language = launch(LanguageActivity.class, languageIntent);
        language.findViewById(R.id.german).performClick();
        assertTrue(language.isFinishing());
        assertEquals("de", prefs().loadLang());
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = launch(MainActivity.class, next);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // Tab 1's custom view carries the German title, so MainActivity was built in the new
        // language; a fresh Settings then names Deutsch.
        assertEquals("MEDITATIONEN", ((TextView) tabs.getTabAt(1).getCustomView()).getText().toString());
        assertEquals("Deutsch", text(launch(SettingsActivity.class, null), R.id.actual_language));
    }

    // Terms and privacy open the saved language's bundled page; no address loads nothing.
    @Test
    public void termsAndPrivacyOpenTheSavedLanguagesPage() throws Exception {
        // Both values are saved before the screen is launched, so RegisterActivity starts with
        // German already chosen.
        prefs().saveLang("de");
        prefs().saveLangDetected();
        RegisterActivity register = launch(RegisterActivity.class, null);
        // Flat pairs: index 2*i is the asset file for link i and 2*i+1 is a phrase that file must
        // contain, so i=0 checks terms_and_conditions_de.html for Allgemeine Geschäftsbedingungen
        // and i=1 checks the privacy page for Datenschutzerklärung.
        String[] pages = {"terms_and_conditions_de.html", "Allgemeine Geschäftsbedingungen", "privacy_policy_de.html", "Datenschutzerklärung"};
        int[] links = {R.id.terms, R.id.privacy};
        for (int i = 0; i < 2; i++) {
            register.findViewById(links[i]).performClick();
            WebViewActivity page = launch(WebViewActivity.class, nextStarted());
            // The shadow WebView records the last URL handed to it, which must point into the
            // bundled html assets.
            String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
            assertEquals("file:///android_asset/html/" + pages[2 * i], url);
            // Opening the same asset through the activity's AssetManager shows that the file
            // exists and is in German; try-with-resources closes the stream even when the
            // assertion fails.
            try (InputStream in = page.getAssets().open("html/" + pages[2 * i])) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(pages[2 * i + 1]));
            }
        }

        // With a null intent there is no address, so getLastLoadedUrl stays null; back still
        // finishes the screen.
        WebViewActivity empty = launch(WebViewActivity.class, null);
        assertNull(shadowOf((WebView) empty.findViewById(R.id.webview)).getLastLoadedUrl());
        empty.findViewById(R.id.back_button).performClick();
        assertTrue(empty.isFinishing());
    }
}
