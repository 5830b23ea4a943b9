/*
 * Exercises the two web-service clients, Service1 and ServiceData, against the stored data that
 * comes with the ScreenBackEnd rule, under Robolectric. Synchronous calls are checked by their
 * return values. Asynchronous calls report through an Events recorder, which turns each callback
 * into a string and marks any that did not arrive on the main looper. Events.await drives the main
 * looper until enough requests have ended, so each async test starts its requests, awaits them,
 * then compares the recorded sequence exactly. A closed port shows the failure path: an exception
 * callback and the no-data return values.
 */
package com.FensaLio.WebServices;

import static com.renvino.connectandroidclient.ScreenBackEnd.JOHN_ENC;
import static com.renvino.connectandroidclient.ScreenBackEnd.MARY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.FensaLio.WebServices.Service1.Service1;
import com.FensaLio.WebServices.ServiceData.ServiceData;
import com.renvino.connectandroidclient.ScreenBackEnd;

import java.io.InputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceClientsTest {

    /**
     * A JUnit rule, so it is set up around each test; the tokens and stored records the assertions
     * expect come with it.
     */
    @Rule
    public final ScreenBackEnd backEnd = new ScreenBackEnd();

    /** Records each callback as text, and whether it ran on the main thread. */
    static class Events implements com.FensaLio.WebServices.Service1.IFensaLioEvents,
            com.FensaLio.WebServices.ServiceData.IFensaLioEvents {
        final List<String> list = new ArrayList<>();

        private void add(String event) {
            // Tagging off-thread callbacks instead of failing keeps the whole sequence visible,
            // and an exact list comparison then also proves that every callback arrived on the
            // main thread.
            list.add(Looper.myLooper() == Looper.getMainLooper() ? event : "off main thread: " + event);
        }

        public void FensaLioStartedRequest() { add("started"); }
        public void FensaLioFinished(String methodName, Object Data) { add(methodName + "=" + Data); }
        public void FensaLioEndedRequest() { add("ended"); }
        public void FensaLioFinishedWithException(Exception ex) { add("exception"); }

        /** Runs the main looper until the given number of requests has ended (5 s at most). */
        List<String> await(int requests) throws InterruptedException {
            // The deadline is 5 s after the call; on timeout the partial list is returned, so a
            // stuck request shows as a failed comparison rather than a hung test.
            long end = System.currentTimeMillis() + 5000;
            // Only exact "ended" entries count, so an end reported off the main thread is not
            // counted and the loop runs on to the deadline.
            while (Collections.frequency(list, "ended") < requests && System.currentTimeMillis() < end) {
                // Running the main looper delivers callbacks posted there by background work; the
                // short sleep gives that work time to progress between runs.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return list;
        }
    }

    @Test
    public void syncCallsReturnStoredData() throws Exception {
        Service1 service = new Service1();

        assertEquals(1, service.GetUserOrg(MARY));
        assertEquals("John", new JSONObject(service.GetUser(MARY, JOHN_ENC)).getString("FirstName"));
    }

    @Test
    public void asyncCallReportsOnMainThreadUnderItsMethodName() throws Exception {
        Events events = new Events();
        Service1 service = new Service1();
        service.eventHandler = events;

        service.GetUserIDEncAsync(MARY);

        // The order is started, then the result named after the method without its Async suffix,
        // then ended; await(1) waits for that single ended.
        assertEquals(Arrays.asList("started", "GetUserIDEnc=enc-mary-9f31", "ended"), events.await(1));
    }

    @Test
    public void addedMessageIsInTheNextMessageStream() throws Exception {
        Events events = new Events();
        ServiceData service = new ServiceData();
        service.eventHandler = events;

        // The body carries <, > and &, which must come back unchanged through the request and the
        // stored stream.
        service.AddMessageAsync(MARY, JOHN_ENC, 1, true, "Bring <cakes> & pies", "");
        service.GetMessageStreamAsync(MARY, JOHN_ENC, 0, true, 10, true);
        List<String> list = events.await(2);

        // Both requests start at once; the serial task queue answers them in order.
        assertEquals(Arrays.asList("started", "started", "AddMessage=true", "ended"), list.subList(0, 4));
        // Index 4 is the second request's result; stripping its method-name prefix leaves the JSON
        // array text of the stream.
        String stream = list.get(4).substring("GetMessageStream=".length());
        assertEquals("Bring <cakes> & pies", new JSONArray(stream).getJSONObject(0).getString("MessageBody"));
    }

    @Test
    public void unknownTokenGetsTheNoDataAnswer() {
        Service1 service = new Service1();

        // An unknown token gives -1, as a string from GetUserIDEnc and as an int from GetUserOrg.
        assertEquals("-1", service.GetUserIDEnc("tok-unknown"));
        assertEquals(-1, service.GetUserOrg("tok-unknown"));
    }

    @Test
    public void serverDownGivesExceptionCallbackAndFailureValues() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("connect.service.url", "http://localhost:" + closedPort + "/");
        Events events = new Events();
        ServiceData service = new ServiceData();
        service.eventHandler = events;

        service.GetNotificationsAsync(MARY);

        // A failed request still sends started and ended around the exception callback, with no
        // result callback.
        assertEquals(Arrays.asList("started", "exception", "ended"), events.await(1));
        // On failure, synchronous calls return null or -1, including calls from a newly created
        // client.
        assertNull(service.GetImage(MARY, "img-avatar"));
        assertEquals(-1, new Service1().GetUserOrg(MARY));
    }

    @Test
    public void imageBytesArriveWhole() throws Exception {
        String seed;
        try (InputStream in = getClass().getResourceAsStream("/connectbackend/seed.json")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file.
            seed = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        // The MIME decoder accepts the line breaks that the base64 text may contain.
        byte[] stored = Base64.getMimeDecoder().decode(new JSONObject(seed).getJSONObject("images").getString("img-avatar"));

        // Comparing every byte shows that the image is neither cut short nor altered on its way
        // through the client.
        assertArrayEquals(stored, new ServiceData().GetImage(MARY, "img-avatar").toBytes());
    }
}
