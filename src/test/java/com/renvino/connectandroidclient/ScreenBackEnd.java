package com.renvino.connectandroidclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.FensaLio.WebServices.Service1.Service1;

import connectbackend.BackEndServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * For screen tests: a fresh back-end stand-in for each test, the screens a test opens (destroyed
 * after it, since the shared LocalBroadcastManager would keep their receivers), the broadcasts it
 * records, and a wait for the clients' callbacks on the main looper.
 */
public class ScreenBackEnd extends ExternalResource {

    /** The seed's users: their tokens and encrypted ids. */
    public static final String MARY = "tok-mary-5b2e8c", MARY_ENC = "enc-mary-9f31";
    public static final String JOHN = "tok-john-a91f03", JOHN_ENC = "enc-john-4c07";
    public static final String ANNE = "tok-anne-3c77d1", ANNE_ENC = "enc-anne-2d58";

    private BackEndServer server;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    @Override
    protected void before() throws Throwable {
        forgetFileProviderRoots();
        server = BackEndServer.start(0);
        System.setProperty("connect.service.url", "http://localhost:" + server.getPort() + "/");
    }

    @Override
    protected void after() {
        drainClients();
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        for (BroadcastReceiver receiver : receivers) {
            manager.unregisterReceiver(receiver);
        }
        server.stop();
        System.clearProperty("connect.service.url");
        forgetFileProviderRoots();
    }

    /**
     * FileProvider keeps each authority's folders in a static map, and statics outlive a test
     * while each test gets a new app data folder: emptied around each test.
     */
    private static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Holds back the requests queued on AsyncTask's serial executor from now on, as on a slow network, until the latch is counted down. */
    public static CountDownLatch holdClients() {
        CountDownLatch held = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return held;
    }

    /** Lets the requests still queued on AsyncTask's serial executor (picture and user look-ups) end. */
    public static void drainClients() {
        for (int round = 0; round < 2; round++) {
            CountDownLatch reached = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(reached::countDown);
            try {
                waitFor(() -> reached.getCount() == 0);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Builds the screen with the intent its starter puts and brings it to the front. */
    public <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type));
        screens.add(screen);
        return screen.setup().get();
    }

    /** The controller of a screen this opened: to send it to the back and bring it to the front again. */
    public ActivityController<?> controller(Activity screen) {
        return screens.stream().filter(s -> s.get() == screen).findFirst().get();
    }

    /** The mail the back end has sent: records of an address and a password. */
    public JSONArray mail() {
        return server.mail();
    }

    /** Collects the local broadcasts of one action from now on. */
    public List<Intent> record(String action) {
        final List<Intent> sent = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, new IntentFilter(action));
        return sent;
    }

    /** Runs the main looper (its clock too, so that layout passes happen) until the condition holds, 5 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs a tap with the clients pointed at a port where no back end listens, as when the network is gone. */
    public static void offline(Runnable tap) throws IOException {
        String url = System.getProperty("connect.service.url");
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("connect.service.url", "http://localhost:" + socket.getLocalPort() + "/");
        }
        try {
            tap.run();
        } finally {
            System.setProperty("connect.service.url", url);
        }
    }

    /** The view of the screen that shows this text, for the buttons a layout gives no id. */
    public static View withText(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** One call to a web method of "Service1" or "ServiceData", answered as text. */
    public static String call(String service, String method, String names, Object... args) {
        String url = System.getProperty("connect.service.url") + service + ".svc";
        return (String) Service1.call(url, null, method, names, args);
    }
}
