/*
 * Runs Robolectric tests of TutorialActivity. They move its four-page ViewPager with the next and
 * back buttons and check which buttons show on the last and first pages. They also check which
 * activity the finish, skip, register and login buttons start. A user with a saved token is sent
 * straight to MainActivity, and the tutorial finishes.
 */
package cz.peldedex.contracts.android.meditationeasy;

import android.support.v4.view.ViewPager;
import android.view.View;

import cz.peldedex.contracts.android.meditationeasy.activity.LoginActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.MainActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.RegisterActivity;
import cz.peldedex.contracts.android.meditationeasy.activity.TutorialActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The tutorial pages and its ways out. */
public class TutorialTest extends AppTest {

    /**
     * Returns the class name of the next started intent. It fails with a NullPointerException if
     * nothing was started.
     */
    static String startedName() {
        return nextStarted().getComponent().getClassName();
    }

    @Test
    public void pagesAndButtons() {
        TutorialActivity tutorial = launch(TutorialActivity.class, null);
        ViewPager pager = tutorial.findViewById(R.id.tutorial_pager);
        View next = tutorial.findViewById(R.id.next), back = tutorial.findViewById(R.id.back);
        View skip = tutorial.findViewById(R.id.skip), finish = tutorial.findViewById(R.id.finish);
        // Three next clicks from page 0 reach page 3, the last page.
        for (int page = 1; page <= 3; page++) {
            next.performClick();
            assertEquals(page, pager.getCurrentItem());
        }
        assertEquals(4, pager.getAdapter().getCount());
        // On the last page, next and skip are hidden and only finish is offered.
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.GONE, skip.getVisibility());
        assertEquals(View.VISIBLE, finish.getVisibility());
        finish.performClick();
        assertEquals(RegisterActivity.class.getName(), startedName());
        // One back click from the last page returns straight to page 0, where back hides and skip
        // shows again.
        back.performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.GONE, back.getVisibility());
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        assertEquals(RegisterActivity.class.getName(), startedName());
        tutorial.findViewById(R.id.register_button).performClick();
        assertEquals(RegisterActivity.class.getName(), startedName());
        tutorial.findViewById(R.id.already_have_account).performClick();
        assertEquals(LoginActivity.class.getName(), startedName());
    }

    @Test
    public void savedTokenGoesToMain() {
        signedIn();
        TutorialActivity tutorial = launch(TutorialActivity.class, null);
        assertEquals(MainActivity.class.getName(), startedName());
        // The tutorial must also finish itself, so back does not return to it from MainActivity.
        assertTrue(tutorial.isFinishing());
    }
}
