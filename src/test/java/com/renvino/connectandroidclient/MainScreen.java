package com.renvino.connectandroidclient;

import static com.renvino.connectandroidclient.ScreenBackEnd.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

/** For screen tests: the main screen as a seed user reaches it, through the login screen. */
public final class MainScreen {

    private MainScreen() {
    }

    /** Starts the launcher, logs in on the login screen it opens and opens the main screen it hands over to. */
    public static StartViewController logIn(ScreenBackEnd backEnd, String user, String password) throws InterruptedException {
        return logIn(backEnd, new Intent(), user, password);
    }

    /** The same from a launch with the given intent, such as a tapped push notification's. */
    public static StartViewController logIn(ScreenBackEnd backEnd, Intent launch, String user, String password) throws InterruptedException {
        StartViewController launcher = backEnd.open(StartViewController.class, launch);
        LoginViewController login = backEnd.open(LoginViewController.class, shadowOf(launcher).getNextStartedActivity());
        ((EditText) login.findViewById(R.id.userNameTextfield)).setText(user);
        ((EditText) login.findViewById(R.id.passwordTextfield)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        waitFor(login::isFinishing);
        StartViewController main = backEnd.open(StartViewController.class, shadowOf(login).getNextStartedActivity());
        // The feed's title comes last of the requests the main screen starts.
        TextView header = main.findViewById(R.id.headerBarButtonItem);
        waitFor(() -> header.getText().toString().endsWith("News Feed"));
        return main;
    }

    /** Taps the tab bar's button with that tag (1 feed, 2 messaging, 3 notifications, 4 forms, 5 menu). */
    public static void tab(StartViewController main, int tag) throws InterruptedException {
        ViewGroup tabBar = main.findViewById(R.id.startTabBar);
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            if (Integer.valueOf(tag).equals(tabBar.getChildAt(i).getTag())) {
                tabBar.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the news feed shows its posts (the blogs' lookup is built by then) and returns it. */
    public static FeedViewController feed(StartViewController main) throws InterruptedException {
        waitFor(() -> StartViewController.blogLookupMutableDictionary.length() > 0 && shown(main) instanceof FeedViewController
                && ((GridView) shown(main).getView().findViewById(R.id.feedCollectionView)).getCount() > 0);
        return shown(main);
    }

    /** The position of the Logout row (feature 13) in the menu's list once the menu has loaded, else -1. */
    public static int logoutRow(ListView menu) {
        for (int i = 0; i < menu.getCount() - menu.getFooterViewsCount(); i++) {
            JSONObject details = ((JSONObject) menu.getItemAtPosition(i)).optJSONObject("Details");
            if (details != null && details.optInt("FeatureID") == 13) {
                return i;
            }
        }
        return -1;
    }

    /** The screen shown in the main screen's content area. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T shown(StartViewController main) {
        return (T) main.getSupportFragmentManager().findFragmentById(R.id.viewSpace);
    }
}
