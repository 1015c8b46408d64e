package cz.peldedex.contracts.android.meditationeasy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperToast;

import com.squareup.picasso.PicassoProvider;

import cz.peldedex.contracts.android.meditationeasy.model.Subscription;
import cz.peldedex.contracts.android.meditationeasy.model.User;
import cz.peldedex.contracts.android.meditationeasy.service.MyRequestService;
import cz.peldedex.contracts.android.meditationeasy.utils.SharedPrefUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import backend.BackendStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: one backend stand-in on loopback for the whole run, the app pointed at it,
 * and the providers the host would create.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static BackendStandIn backend;

    /** The app's background work (AsyncTask) runs here, counted, so a test can wait for all of it. */
    private static final ExecutorService background = Executors.newCachedThreadPool();
    private static final AtomicInteger backgroundTasks = new AtomicInteger();

    @Before
    public void setUpHost() throws Exception {
        // The app keeps its preferences in a static singleton: each test starts on a fresh one.
        Field prefs = SharedPrefUtils.class.getDeclaredField("sharedPrefUtils");
        prefs.setAccessible(true);
        prefs.set(null, null);
        if (backend == null) {
            backend = BackendStandIn.start(0);
            System.setProperty("backend.url", backend.url());
        }
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            backgroundTasks.incrementAndGet();
            background.execute(() -> {
                try {
                    task.run();
                } finally {
                    backgroundTasks.decrementAndGet();
                }
            });
        });
        // SuperToast's manager outlives a test: a toast left showing would hold back the next ones.
        SuperToast.cancelAllSuperToasts();
        Robolectric.setupContentProvider(PicassoProvider.class, "cz.peldedex.contracts.android.meditationeasy.com.squareup.picasso");
    }

    @After
    public void stopLeftovers() {
        // Answers and background work of one test must not land in the next one's database.
        MyRequestService.getRequestQueue().cancelAll(request -> true);
        waitFor(() -> backgroundTasks.get() == 0);
    }

    /** A new account on the stand-in, saved in the app as the logged-in user. */
    protected static BackendStandIn.Account signedIn() {
        BackendStandIn.Account account = backend.addAccount("user" + System.nanoTime() + "@example.com", "Anna", "secret1");
        User.login(RuntimeEnvironment.getApplication(), new User(account.id, account.email, account.firstname, "", account.token, new ArrayList<Subscription>(), -1));
        return account;
    }

    protected static SharedPrefUtils prefs() {
        return SharedPrefUtils.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Texts of the SuperToasts on the screen. */
    protected static List<String> superToasts() {
        List<String> texts = new ArrayList<>();
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            TextView t = v.findViewById(com.github.johnpersano.supertoasts.R.id.message_textview);
            if (t != null) {
                texts.add(t.getText().toString());
            }
        }
        return texts;
    }

    /** Lets the main looper's clock run on, for what the app posts with a delay. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, as the app's answers arrive there. */
    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The next activity the app started, or null. */
    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static <T extends Activity> T launch(Class<T> clazz, Intent intent) {
        return Robolectric.buildActivity(clazz, intent).setup().get();
    }
}
