package plus.sbs.DeshExpressPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Arrays;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Complaints and their threads, the notices of a login, and the offers, each reached from the dashboard. */
public class ComplainsNoticesOffersTest extends AppTestBase {

    /**
     * setup() runs the activity through create, start and resume, so the screen is live when
     * returned.
     */
    private static <T extends Activity> T build(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * The adapter can still be null when waiting starts, so that is checked before the count.
     */
    private static ListView thread(ChatActivity chat, int count) throws Exception {
        ListView messages = (ListView) chat.findViewById(R.id.messagesContainer);
        waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == count);
        return messages;
    }

    /** Waits for `count` complaints, and for the empty next page that the list asks for when they all fit. */
    private static RecyclerView complaints(Activity screen, int count) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view_complain);
        waitFor(() -> list.getAdapter().getItemCount() > count);
        // Idling the main looper runs the next-page request and the callbacks it posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Back at exactly `count`: the empty page has taken the extra row away.
        waitFor(() -> list.getAdapter().getItemCount() == count);
        return layOut(list);
    }

    @Test
    public void newComplaintIsStoredOpenAndListedWithItsStatus() throws Exception {
        ComplainActivity list = openFromMenu(R.id.action_complains, ComplainActivity.class);
        assertEquals("Answered", text(complaints(list, 2).getChildAt(0), R.id.tv_complain_status));
        list.findViewById(R.id.btn_add_complain).performClick();
        ComplainNewActivity form = start(list, ComplainNewActivity.class);
        type(form, R.id.input_subject, "Late recharge");
        type(form, R.id.input_complain, "My 50 Tk recharge to 01712345678 is late.");
        form.findViewById(R.id.btn_sendCoplain).performClick();
        waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);

        JSONObject added = last("complaints");
        assertEquals("Late recharge", added.getString("title"));
        assertEquals(2, added.getInt("user_id"));
        // Status 1 is what the list shows as "Open" below.
        assertEquals(1, added.getInt("status"));
        // Two seeded complaints plus the new one make 3, and the newest comes first.
        View first = complaints(start(form, ComplainActivity.class), 3).getChildAt(0);
        assertEquals("Late recharge", text(first, R.id.tv_sub));
        assertEquals("Open", text(first, R.id.tv_complain_status));
    }

    @Test
    public void newComplaintWithoutSubjectStopsAtTheCheck() throws Exception {
        ComplainNewActivity form = build(ComplainNewActivity.class,
                new Intent(context(), ComplainNewActivity.class).putExtra("KEY_userKey", "any"));
        type(form, R.id.input_complain, "No subject here.");
        form.findViewById(R.id.btn_sendCoplain).performClick();
        assertEquals("Enter Subject", String.valueOf(((TextInputLayout) form.findViewById(R.id.input_layout_subject)).getError()));
        // A failed subject check opens no dialog and starts nothing.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(form).getNextStartedActivity());
        // The backend's threads change backend.data, so it is read under its lock; the 3
        // complaints there are left as they were.
        synchronized (backend.data) {
            assertEquals(3, backend.data.getJSONArray("complaints").length());
        }
    }

    @Test
    public void replyInAThreadIsStoredAndShownAfterTheReload() throws Exception {
        ComplainActivity list = openFromMenu(R.id.action_complains, ComplainActivity.class);
        complaints(list, 2).getChildAt(0).performClick();
        ChatActivity chat = start(list, ChatActivity.class);
        // The answered complaint holds 2 messages, so the reply lands at index 2 after the reload.
        thread(chat, 2);
        type(chat, R.id.messageEdit, "Sent again, it worked.");
        chat.findViewById(R.id.chatSendButton).performClick();
        // Sending restarts ChatActivity, which is what gets waited for.
        waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);

        ListView messages = thread(start(chat, ChatActivity.class), 3);
        View last = messages.getAdapter().getView(2, null, messages);
        assertEquals("Sent again, it worked.", text(last, R.id.tv_chat_message));
        assertEquals("reseller1", text(last, R.id.tv_chat_sender));
        assertEquals(1, last("complaint_messages").getInt("complaint_id"));
    }

    @Test
    public void aRefusedReplyGivesTheSendButtonBack() throws Exception {
        ComplainActivity list = openFromMenu(R.id.action_complains, ComplainActivity.class);
        // The second complaint is the closed one, which the backend refuses to take a reply on.
        complaints(list, 2).getChildAt(1).performClick();
        ChatActivity chat = start(list, ChatActivity.class);
        thread(chat, 3);
        type(chat, R.id.messageEdit, "One more question.");
        chat.findViewById(R.id.chatSendButton).performClick();
        waitFor(() -> ShadowToast.showedToast("This complaint is closed."));
        // After the refusal the button must be usable again.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chatSendButton).getVisibility());
    }

    @Test
    public void scrollingToTheEndOfTheComplaintsLoadsTheNextPage() throws Exception {
        SecondActivity dashboard = dashboard();
        for (int i = 1; i <= 20; i++) {
            // With 20 new complaints plus the 2 seeded, 22 do not fit on a first page of 20.
            post(sessionKey(dashboard), "/complainNew", "SUBJECT", "Question " + i, "MESSAGE", "Text " + i);
        }
        shadowOf(dashboard).clickMenuItem(R.id.action_complains);
        RecyclerView list = waitForRows(start(dashboard, ComplainActivity.class), R.id.recycler_view_complain, 20);
        // Scrolling far past the end of the 20 rows asks for page two.
        list.scrollBy(0, 100000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> list.getAdapter().getItemCount() >= 22);
        list.scrollToPosition(21);
        // Index 21 is the last row, the oldest seeded complaint.
        assertEquals("bKash agent rate", text(layOut(list).getLayoutManager().findViewByPosition(21), R.id.tv_sub));
    }

    @Test
    public void loginNoticesArriveOnceAsNotificationsThatOpenTheList() throws Exception {
        SecondActivity dashboard = dashboard();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
        Set<String> titles = new HashSet<>();
        for (Notification n : notifications.getAllNotifications()) {
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        }
        // Compared as a set, so the order they were posted in does not matter.
        assertEquals(new HashSet<>(Arrays.asList("Eid holiday", "Payment approved")), titles);
        // Building the dashboard again with the same intent must not post the notices a second
        // time.
        build(SecondActivity.class, dashboard.getIntent());
        assertEquals(2, notifications.size());

        Intent tap = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(sessionKey(dashboard), tap.getStringExtra("KEY_userKey"));
        AllNoticeActivity notices = build(AllNoticeActivity.class, tap);
        waitForRows(notices, R.id.recycler_view_all_notice, 2).getChildAt(0).performClick();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("Subject: Payment approved", text(shown, R.id.tv_subject));
        // By here the notifications are gone.
        assertEquals(0, notifications.size());
    }

    @Test
    public void deleteAllEmptiesTheNoticeList() throws Exception {
        AllNoticeActivity notices = openFromMenu(R.id.action_notices, AllNoticeActivity.class);
        waitForRows(notices, R.id.recycler_view_all_notice, 2);
        shadowOf(notices).clickMenuItem(R.id.action_delete_all_notice);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The delete is confirmed through the negative button, after which the screen starts a
        // dashboard.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SecondActivity dashboard = build(SecondActivity.class, waitForStart(notices, SecondActivity.class));
        shadowOf(dashboard).clickMenuItem(R.id.action_notices);
        AllNoticeActivity again = start(dashboard, AllNoticeActivity.class);
        // Zero rows, with the empty-list text shown instead.
        waitForRows(again, R.id.recycler_view_all_notice, 0);
        assertEquals(View.VISIBLE, again.findViewById(R.id.tv_no_notice).getVisibility());
    }

    @Test
    public void offersShowTheBackendsOffers() throws Exception {
        // a phone creates the manifest's providers at start (Picasso's gives Picasso.get() its context); Robolectric on first use
        context().getContentResolver().acquireContentProviderClient("plus.sbs.DeshExpressPro.com.squareup.picasso").close();
        OffersViewActivity offers = openFromMenu(R.id.action_offers, OffersViewActivity.class);
        View first = waitForRows(offers, R.id.recycler_view_offers, 5).getChildAt(0);
        assertEquals("Grameenphone", text(first, R.id.tv_country));
        assertEquals("1GB, 3 days", text(first, R.id.tv_offer));
        assertEquals("Amout: 49", text(first, R.id.tv_amount));
        assertEquals("discount: 1.5%", text(first, R.id.tv_disc));
    }
}
