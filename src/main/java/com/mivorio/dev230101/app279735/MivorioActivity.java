package com.mivorio.dev230101.app279735;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the subclass's content view and toolbar, with the up
 * button when the parent screen is reachable, and calls onDelayedAdLoad a while after creation.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private static final long AD_LOAD_DELAY_MILLIS = 2000;

    /**
     * A Handler made without a looper posts to the thread that creates it, so delayedAdLoad runs
     * on the activity's main thread.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether an activity can navigate up to a parent: its parent is the activity listed
     * before it in its class list. The style names the navigation style the caller uses.
     */
    public static class NavigationHelper {
        public boolean isParentReachable(MivorioActivity activity, String style) {
            String[] classNames = activity.getParentClassNamesArray();
            String ownName = activity.getClass().getName();
            String packagePrefix = activity.getPackageName() + ".";
            // Only the entry equal to this class's full name counts. With {"Main", "Detail"}, Main
            // is at index 0 and has no parent, while Detail has one. A class that is not listed
            // has no parent either.
            for (int n = 0; n < classNames.length; n++) {
                if (ownName.equals(packagePrefix + classNames[n])) {
                    return n > 0;
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The app's activity class names, relative to the package, in navigation order.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the activity's content view; onCreate calls it before anything is looked up.
     */
    protected abstract void setContentView();

    /**
     * Called with the toolbar's colours once they are known; -1 stands for no colour.
     */
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
    }

    /**
     * Called a while after creation, when an ad can be loaded without slowing the start.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first, so that findViewById finds R.id.toolbar in the subclass's layout.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        // The first ad load is held back 2000 ms after onCreate.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending run keeps onDelayedAdLoad from firing on an activity that is closed
        // within the delay.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    public void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Ends a subclass's onCreateOptionsMenu(Menu) once it has inflated its items; the base adds
     * none, whatever the flag.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }
}
