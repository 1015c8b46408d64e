/*
 * Runs under Robolectric and checks how SplashActivity starts up with different device locales.
 * The splash screen always starts TutorialActivity next. It saves "de" for a German locale and
 * "en" for a French one through SharedPrefUtils. For German, the tutorial started from the splash
 * screen's own intent shows German strings.
 */
package cz.peldedex.contracts.android.meditationeasy;

import android.content.Intent;

import cz.peldedex.contracts.android.meditationeasy.activity.SplashActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.TutorialActivity;
import cz.peldedex.contracts.android.meditationeasy.utils.SharedPrefUtils;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The launcher hands over to the tutorial in the saved language. */
public class StartTest extends AppTest {

    @After
    public void restoreLocale() {
        // Locale.setDefault changes the whole JVM, so the locale is put back after every test to
        // keep it from leaking into later tests.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void germanDeviceStartsTutorialInGerman() {
        Locale.setDefault(Locale.GERMANY);
        launch(SplashActivity.class, null);

        Intent next = nextStarted();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("de", SharedPrefUtils.getInstance(RuntimeEnvironment.getApplication()).loadLang());
        TutorialActivity tutorial = launch(TutorialActivity.class, next);
        assertEquals(tutorial.getString(R.string.german), "Deutsch");
    }

    @Test
    public void otherDeviceStartsInEnglish() {
        // French is not a supported language here, so the saved language falls back to "en".
        Locale.setDefault(Locale.FRANCE);
        launch(SplashActivity.class, null);
        assertEquals("en", SharedPrefUtils.getInstance(RuntimeEnvironment.getApplication()).loadLang());
        assertEquals(TutorialActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
