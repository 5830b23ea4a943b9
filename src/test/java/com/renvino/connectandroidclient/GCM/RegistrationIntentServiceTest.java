/*
 * Checks that a push-token refresh reaches the registration job, and that running that job
 * replaces the stored token, sets the sent-to-server flag and broadcasts registration complete.
 * The test seeds a stale token and triggers onTokenRefresh on the listener service. It then does
 * the job scheduler's part itself: it binds the registration service and starts the pending job
 * with a callback binder that hands out one queued work item. It waits until the service asks for
 * more work and gets none.
 */
package com.renvino.connectandroidclient.GCM;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.renvino.connectandroidclient.ThirdParty.Security.SecurePreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

    /**
     * Clears the Firebase apps after each test, so the next test's provider setup starts without
     * the apps this one registered.
     */
    @After
    public void forgetFirebaseApps() {
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void refreshedTokenIsStoredAndRegistrationCompleteIsBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's providers at the app's start; Robolectric leaves that out.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        // commit() writes synchronously, so the stale value is in place before the service runs.
        // The final assertNull can then only pass if the job overwrote it.
        new SecurePreferences(app).edit().putString("PushToken", "stale-token").commit();
        List<Intent> completions = new ArrayList<>();
        // Local broadcasts are delivered through the main looper, which is why the looper is idled
        // again after the work finishes.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completions.add(intent);
            }
        }, new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));

        Robolectric.setupService(MyInstanceIDListenerService.class).onTokenRefresh();

        // Robolectric's JobScheduler keeps the enqueued job but runs nothing, so do its part: start
        // the job in the service it names and hand out the work (the intent onTokenRefresh queued).
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(RegistrationIntentService.JOB_ID);
        // Confirms that the pending job names the registration service, so binding that service
        // below starts the job the platform would have started.
        assertEquals(RegistrationIntentService.class.getName(), job.getService().getClassName());
        Queue<JobWorkItem> work = new ArrayDeque<>(List.of(new JobWorkItem(new Intent(app, RegistrationIntentService.class))));
        // Counts down once dequeueWork answers null: after finishing the single item the service
        // asks again, and the empty queue tells it the work is done.
        CountDownLatch allWorkDone = new CountDownLatch(1);
        Binder scheduler = new Binder();
        // attachInterface makes IJobCallback.Stub.asInterface on this binder return the local
        // object rather than a proxy. The service's dequeueWork and completeWork calls therefore
        // land in these overrides directly.
        scheduler.attachInterface(new IJobCallback.Default() {
            @Override
            public JobWorkItem dequeueWork(int jobId) {
                JobWorkItem next = work.poll();
                if (next == null) allWorkDone.countDown();
                return next;
            }

            @Override
            public boolean completeWork(int jobId, int workId) {
                // Accepts completion of every item; the job id and work id are not checked.
                return true;
            }
        }, IJobCallback.Stub.DESCRIPTOR);
        // onBind returns the job service's binder; startJob through it hands onStartJob to the
        // main looper, which the following idle runs.
        IJobService.Stub.asInterface(Robolectric.setupService(RegistrationIntentService.class).onBind(null))
                .startJob(new JobParameters(scheduler, null, job.getId(), job.getExtras(), null, null, 0,
                        false, false, false, null, null, null));
        shadowOf(getMainLooper()).idle();
        // Bounds the wait for the service's own work to 60 seconds; a false result fails the test
        // instead of hanging it.
        assertTrue(allWorkDone.await(60, TimeUnit.SECONDS));
        // Runs what the finished work posted to the main looper, such as the REGISTRATION_COMPLETE
        // broadcast counted below.
        shadowOf(getMainLooper()).idle();

        assertEquals(1, completions.size());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
        // getToken() is null without Google Play services: the stored token is replaced by it.
        assertNull(new SecurePreferences(app).getString("PushToken", null));
    }
}
