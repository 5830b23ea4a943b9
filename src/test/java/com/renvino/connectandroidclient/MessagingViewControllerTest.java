/*
 * Robolectric tests open the one-to-one conversation activity directly, with the same extras the
 * main screen passes, and check its GridView of messages. They cover paging to older messages,
 * sending, retrying after a failed send, proxy mode and closing. open() fills every extra; empty
 * proxy strings mean normal mode and non-empty ones mean proxy mode. It waits until the adapter
 * holds rows. Adapter items are JSON objects read by body(), with position 0 the newest message.
 * Delivery is confirmed by reading the stream back through call() as the partner.
 */
package com.renvino.connectandroidclient;

import static com.renvino.connectandroidclient.ScreenBackEnd.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingViewControllerTest {

    @Rule
    public final ScreenBackEnd backEnd = new ScreenBackEnd();

    /** As StartViewController's feature 21 starts it; a proxy id and name make it proxy mode. */
    private MessagingViewController open(String partnerIDEnc, String partnerName, String proxyIDEnc, String proxyName) throws Exception {
        // The caller's token is MARY's, so every conversation here is seen from that account;
        // ColorTheme is an ARGB int and SecretaryName is left empty.
        MessagingViewController screen = backEnd.open(MessagingViewController.class, new Intent()
                .putExtra("TokenID", MARY).putExtra("ColorTheme", 0xFF3366CC)
                .putExtra("MessageConversationUserIDEnc", partnerIDEnc).putExtra("UserNamePartnerText", partnerName)
                .putExtra("SecretaryName", "").putExtra("ProxyUserNamePartnerText", proxyName)
                .putExtra("ProxyMessageConversationUserIDEnc", proxyIDEnc));
        // Messages are not in the adapter when the activity opens, so the helper waits for at
        // least one row.
        waitFor(() -> list(screen).getAdapter().getCount() > 0);
        return screen;
    }

    private static GridView list(MessagingViewController screen) {
        return screen.findViewById(R.id.messagingTableView);
    }

    private static String body(MessagingViewController screen, int position) {
        // Each adapter item is a JSONObject; optString returns an empty string rather than
        // throwing when MessageBody is absent.
        return ((JSONObject) list(screen).getAdapter().getItem(position)).optString("MessageBody");
    }

    private static String text(MessagingViewController screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void conversationShowsItsMessagesNewestFirst() throws Exception {
        MessagingViewController screen = open(JOHN_ENC, "Doe, John", "", "");

        assertEquals("Contact Staff: John Doe", text(screen, R.id.messagingNameLabel));
        // The back end starts with three messages in this conversation, newest first, so the
        // oldest sits at position 2.
        assertEquals(3, list(screen).getAdapter().getCount());
        assertEquals("Got it, thank you!", body(screen, 0));
        assertEquals("Hi Mary, the field trip form is due on Friday.", body(screen, 2));
        assertEquals(View.GONE, screen.findViewById(R.id.loadingLayout).getVisibility());
        // John's message to Mary on the left with his name, Mary's reply to John on the right.
        View johns = list(screen).getChildAt(0);
        View marys = list(screen).getChildAt(1);
        // The sender's name fills after the message text, so the test waits for it before
        // comparing.
        waitFor(() -> ((TextView) johns.findViewById(R.id.leftNameLabel)).getText().length() > 0);
        assertEquals("Got it, thank you!", ((TextView) johns.findViewById(R.id.leftMessageLabel)).getText().toString());
        assertEquals("John Doe", ((TextView) johns.findViewById(R.id.leftNameLabel)).getText().toString());
        // The side of a row shows who sent it: the partner's messages fill the left label, the
        // user's own fill the right, and the unused side is GONE.
        assertEquals(View.GONE, johns.findViewById(R.id.rightMessageLabel).getVisibility());
        assertEquals(View.VISIBLE, marys.findViewById(R.id.rightMessageLabel).getVisibility());
        assertEquals(View.GONE, marys.findViewById(R.id.leftMessageLabel).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsOlderMessages() throws Exception {
        // Nine extra messages from the partner give twelve in all with the three seeded ones, more
        // than one page holds.
        for (int i = 1; i <= 9; i++) {
            call("ServiceData", "AddMessage", "TokenID ToUserIDEnc MessageType MessageTypeSpecified MessageBody MessageData",
                    JOHN, MARY_ENC, 1, true, "Reminder " + i, "");
        }
        MessagingViewController screen = open(JOHN_ENC, "Doe, John", "", "");
        // Only the first page of ten is loaded at first, so two older messages remain on the back
        // end.
        assertEquals(10, list(screen).getAdapter().getCount());

        // Robolectric does not scroll by touch: show the last row, then end the scroll as a fling would.
        GridView list = list(screen);
        // Scrolls the tenth loaded row, the last one, into view.
        list.setSelection(9);
        waitFor(() -> list.getLastVisiblePosition() == 9);
        // Calls the screen's scroll listener with SCROLL_STATE_IDLE while the last row is visible;
        // that is the trigger for fetching the next page, which adds the remaining two (10 + 2 =
        // 12).
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> list.getAdapter().getCount() == 12);

        assertEquals(12, list(screen).getAdapter().getCount());
        // The oldest seeded message has moved from position 2 to the end of the twelve, at
        // position 11.
        assertEquals("Hi Mary, the field trip form is due on Friday.", body(screen, 11));
    }

    @Test
    public void sentMessageShowsAndReachesThePartner() throws Exception {
        MessagingViewController screen = open(JOHN_ENC, "Doe, John", "", "");

        ((TextView) screen.findViewById(R.id.messagingTextView)).setText("See you at pick-up");
        screen.findViewById(R.id.messagingSendButton).performClick();
        // The sent message joins the three loaded ones, 3 + 1 = 4, at the top of the list.
        waitFor(() -> list(screen).getAdapter().getCount() == 4);

        assertEquals("See you at pick-up", body(screen, 0));
        // The input field is cleared only once the send has succeeded.
        assertEquals("", text(screen, R.id.messagingTextView));
        // Reading the partner's stream as the partner (start 0, count 10) shows the message
        // reached the back end, not just the screen.
        JSONArray johns = new JSONArray(call("ServiceData", "GetMessageStream",
                "TokenID ConversationUserIDEnc Start StartSpecified Count CountSpecified", JOHN, MARY_ENC, 0, true, 10, true));
        assertEquals("See you at pick-up", johns.getJSONObject(0).getString("MessageBody"));
    }

    @Test
    public void aSendThatFailsCanBeSentAgain() throws Exception {
        MessagingViewController screen = open(JOHN_ENC, "Doe, John", "", "");

        // The first send finds no back end.
        ((TextView) screen.findViewById(R.id.messagingTextView)).setText("See you at pick-up");
        // offline() runs the click while the back end cannot be reached, so the send fails.
        offline(() -> screen.findViewById(R.id.messagingSendButton).performClick());
        waitFor(() -> screen.findViewById(R.id.loadingLayout).getVisibility() == View.GONE);
        // After the failure the typed text is kept in the field, so the same message can be sent
        // again with one tap.
        assertEquals("See you at pick-up", text(screen, R.id.messagingTextView));

        screen.findViewById(R.id.messagingSendButton).performClick();
        waitFor(() -> list(screen).getAdapter().getCount() == 4);

        assertEquals("See you at pick-up", body(screen, 0));
        assertEquals("", text(screen, R.id.messagingTextView));
    }

    @Test
    public void proxyModeTalksToTheProxyInThePartnersName() throws Exception {
        MessagingViewController screen = open(JOHN_ENC, "Doe, John", ANNE_ENC, "Lee, Anne");

        // Proxy mode tells the user that the partner is unavailable and who is taking their
        // messages.
        assertTrue(text(screen, R.id.messagingLabel).endsWith("John Doe is currently unavailable. His/Her messages are currently being taken by Anne Lee"));
        // The list shows the conversation with the proxy, whose last message is the bake sale one,
        // not the partner's thread.
        assertEquals("See you at the bake sale.", body(screen, 0));
        ((TextView) screen.findViewById(R.id.messagingTextView)).setText("Is the trip still on?");
        screen.findViewById(R.id.messagingSendButton).performClick();
        waitFor(() -> list(screen).getAdapter().getCount() == 2);

        // Sent messages go to the proxy with the partner's name added in front of the text, as
        // "Message for <name>: ".
        assertEquals("Message for John Doe: Is the trip still on?", body(screen, 0));
    }

    @Test
    public void closeFinishes() throws Exception {
        MessagingViewController screen = open(JOHN_ENC, "Doe, John", "", "");

        screen.findViewById(R.id.closeButton).performClick();

        // The close button finishes the activity.
        assertTrue(screen.isFinishing());
    }
}
