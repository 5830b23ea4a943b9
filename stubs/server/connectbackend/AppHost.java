// Runs the app on this machine: the back-end stand-in, and the app's launcher activity under
// Robolectric (Android's host here). Not a test: the README's start command runs it by name.
package connectbackend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.renvino.connectandroidclient.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the stand-in on a free loopback port, launches the manifest's launcher activity, follows
 * it to the login screen, types the system properties user and password, presses Log In, and
 * writes a PNG of each screen shown to target/screens/: login.png, then (when the login is
 * accepted) main.png and menu.png, the drawer opened through the Menu tab.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {

    private static final File SCREENS = new File("target/screens");

    @Test
    public void run() throws Exception {
        BackEndServer server = BackEndServer.start(0);
        System.setProperty("connect.service.url", "http://localhost:" + server.getPort() + "/");
        System.out.println("Back-end stand-in on http://localhost:" + server.getPort() + "/");
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity start = launch(launch);

            // The launcher sends a first start to the login screen.
            Activity login = launch(shadowOf(start).getNextStartedActivity());
            settle(3000, () -> false);
            ((EditText) login.findViewById(R.id.userNameTextfield)).setText(System.getProperty("user", ""));
            ((EditText) login.findViewById(R.id.passwordTextfield)).setText(System.getProperty("password", ""));
            png(login, "login");

            login.findViewById(R.id.loginButton).performClick();
            settle(10000, () -> login.isFinishing() || ((TextView) login.findViewById(R.id.loginMessageLabel)).length() > 0);
            if (!login.isFinishing()) {
                png(login, "login");
                System.out.println("Login refused: " + ((TextView) login.findViewById(R.id.loginMessageLabel)).getText());
                return;
            }

            Activity main = launch(shadowOf(login).getNextStartedActivity());
            TextView header = (TextView) main.findViewById(R.id.headerBarButtonItem);
            settle(15000, () -> header.getText().toString().endsWith("News Feed"));
            settle(4000, () -> false);
            png(main, "main");

            ViewGroup tabBar = (ViewGroup) main.findViewById(R.id.startTabBar);
            for (int i = 0; i < tabBar.getChildCount(); i++) {
                if (Integer.valueOf(5).equals(tabBar.getChildAt(i).getTag())) {
                    tabBar.getChildAt(i).performClick();
                }
            }
            DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
                drawer.computeScroll();
            }
            settle(3000, () -> false);
            png(main, "menu");
        } finally {
            server.stop();
            System.clearProperty("connect.service.url");
        }
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper (the web calls answer on it) until done() or the time is up. */
    private static void settle(long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void png(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        File file = new File(SCREENS, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + name + ": " + file.getAbsolutePath());
    }
}
