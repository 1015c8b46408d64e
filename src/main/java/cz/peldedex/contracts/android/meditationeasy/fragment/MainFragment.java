/*
 * Hosts a three-page ViewPager under a TabLayout whose tabs use hand-built TextView labels.
 * onAttach keeps the activity, onCreate builds or recovers the three page fragments, and
 * onCreateView inflates the layout and then wires the pager and tabs, in that order. Tapping a tab
 * reaches onTabSelected. A page swipe moves the tab selection through the page-change listener,
 * which also reaches onTabSelected. That method moves the pager and restyles the labels so only
 * the current tab's text is plain white.
 */
package cz.peldedex.contracts.android.meditationeasy.fragment;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.peldedex.contracts.android.meditationeasy.R;
import cz.peldedex.contracts.android.meditationeasy.utils.DimensUtils;

public class MainFragment extends Fragment implements TabLayout.OnTabSelectedListener {

    /**
     * Public constant for other classes to use; nothing in this class reads it.
     */
    public static final String TAG = "main_fragment";
    
    /**
     * Set in onAttach before the parent call.
     */
    private FragmentActivity context;
    private TabLayout tabLayout;
    private ViewPager pager;
    
    /**
     * Page fragments that the adapter returns for positions 0, 1 and 2 in this order.
     */
    private DashboardFragment dashboardFragment;
    private LessonsFragment lessonsFragment;
    private TipsFragment tipsFragment;
    
    /**
     * Custom tab labels; their add order (dashboard, meditations, overview) must match the adapter
     * positions, because setTabActiveFont maps the same indexes.
     */
    private TextView dashboard;
    private TextView meditations;
    private TextView overview;

    @Override
    public void onAttach(final Activity activity) {
        // The cast throws ClassCastException if the host activity is not a FragmentActivity.
        context = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are created once per MainFragment instance. The adapter and the public getters
        // therefore hand out the same instances each time the view is rebuilt. After a recreation
        // the pager shows the pages that the child manager restored, so those are handed out.
        dashboardFragment = new DashboardFragment();
        lessonsFragment = new LessonsFragment();
        tipsFragment = new TipsFragment();
        // On first creation the child manager holds no pages, so the fresh instances stay. After
        // recreation, each restored page replaces the fresh one of its type. If two of one type
        // were listed, the last one wins.
        for (Fragment page : getChildFragmentManager().getFragments()) {
            if (page instanceof DashboardFragment) dashboardFragment = (DashboardFragment) page;
            if (page instanceof LessonsFragment) lessonsFragment = (LessonsFragment) page;
            if (page instanceof TipsFragment) tipsFragment = (TipsFragment) page;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.main_fragment, container, false);
        // Must run before setupUI, which dereferences tabLayout and pager.
        getUI(root);
        setupUI();
        return root;
    }

    private void getUI(final ViewGroup root) {
        tabLayout = (TabLayout) root.findViewById(R.id.tab_layout);
        pager = (ViewPager) root.findViewById(R.id.pager);
    }
    
    private void setupUI() {
        // Using the child manager nests the pages in this fragment, so they are saved and restored
        // with it and found again by the loop in onCreate.
        pager.setAdapter(new MainFragmentsAdapter(getChildFragmentManager()));
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // With three pages, a limit of 2 keeps every page alive: from page 0, pages 1 and 2 are
        // both within two steps.
        pager.setOffscreenPageLimit(2);
        
        dashboard = new TextView(getContext());
        dashboard.setText(getString(R.string.dashboard).toUpperCase());
        dashboard.setTextColor(getResources().getColor(R.color.please_check_color));
        dashboard.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        dashboard.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        dashboard.setTextSize(12);
        // Tabs are added in order, so this label becomes tab 0.
        tabLayout.addTab(tabLayout.newTab().setCustomView(dashboard));

        meditations = new TextView(getContext());
        meditations.setText(getString(R.string.meditations).toUpperCase());
        meditations.setTextColor(getResources().getColor(R.color.please_check_color));
        meditations.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        meditations.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        meditations.setTextSize(12);
        tabLayout.addTab(tabLayout.newTab().setCustomView(meditations));
        
        overview = new TextView(getContext());
        overview.setText(getString(R.string.overview).toUpperCase());
        overview.setTextColor(getResources().getColor(R.color.please_check_color));
        overview.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        overview.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        overview.setTextSize(12);
        tabLayout.addTab(tabLayout.newTab().setCustomView(overview));
        
        // Replaces any listener set earlier; taps and swipes both reach onTabSelected through it.
        tabLayout.setOnTabSelectedListener(this);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.white));
        // The indicator is 4 dp converted to pixels; the cast drops any fraction.
        tabLayout.setSelectedTabIndicatorHeight((int) DimensUtils.pxFromDp(getContext(), 4));
        
        // Starting state: all labels are dimmed, then tab 0 is brightened to match the pager's
        // first page. Without this, every label keeps please_check_color until a tab is selected.
        resetTabsFont();
        setTabActiveFont(0);
    }

    /**
     * Returns the stored instances instead of creating new ones, so the getters and the pager
     * refer to the same fragments.
     */
    private class MainFragmentsAdapter extends FragmentStatePagerAdapter {

        public MainFragmentsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return dashboardFragment;
                case 1:
                    return lessonsFragment;
                case 2:
                    return tipsFragment;
            }
            // Reached only for positions outside 0–2, which getCount keeps the pager from asking
            // for.
            return null;
        }

        @Override
        public int getCount() {
            return 3;
        }

    }

    @Override
    public void onTabSelected(final TabLayout.Tab tab) {
        // The reset must come before the highlight: reset turns every label transparent white,
        // then one label is set to white. Reversed, no tab would look active.
        pager.setCurrentItem(tab.getPosition(), true);
        resetTabsFont();
        setTabActiveFont(tab.getPosition());
    }
    
    /**
     * Positions outside 0–2 leave every label dimmed.
     */
    private void setTabActiveFont(int tabPosition) {
        switch (tabPosition) {
            case 0:
                dashboard.setTextColor(getResources().getColor(R.color.white));
                break;
            case 1:
                meditations.setTextColor(getResources().getColor(R.color.white));
                break;
            case 2:
                overview.setTextColor(getResources().getColor(R.color.white));
                break;
            default: break;
        }
    }
    
    private void resetTabsFont() {
        // The asset font is loaded again on every call, which means on every tab selection.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-Regular.ttf");
        dashboard.setTypeface(typeface, Typeface.BOLD);
        dashboard.setTextColor(getResources().getColor(R.color.transparent_white));
        overview.setTypeface(typeface, Typeface.BOLD);
        overview.setTextColor(getResources().getColor(R.color.transparent_white));
        meditations.setTypeface(typeface, Typeface.BOLD);
        meditations.setTextColor(getResources().getColor(R.color.transparent_white));
    }

    /**
     * No work is needed here because onTabSelected restyles all three labels.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * These may return restored instances after recreation, as picked in onCreate.
     */
    public DashboardFragment getDashboardFragment() {
        return dashboardFragment;
    }

    public LessonsFragment getLessonsFragment() {
        return lessonsFragment;
    }

    public TipsFragment getTipsFragment() {
        return tipsFragment;
    }

}
