/*
 * Tests of the feedback screen against StubServer. openFeedback plays the main screen's button,
 * builds FeedbackActivity from the intent it started and waits for the list adapter. send types a
 * text and presses send. indexOf and onTheRight read rows through the adapter, not the laid-out
 * children, so off-screen rows count too. The first test spans several main screen starts and real
 * sleeps to watch the delayed reply mark the main screen and then clear once seen; the second
 * covers blank input and link messages.
 */
package com.ss.android.newmedia.feedback;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ss.android.gallery.base.R;
import com.ss.android.gallery.car.activity.MainActivity;
import com.ss.android.newmedia.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends AppTestSupport {

    /** Clicks the main screen's feedback button and opens the feedback screen it starts. */
    public static ActivityController<FeedbackActivity> openFeedback(MainActivity main) throws Exception {
        main.findViewById(R.id.feedback).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails at once if the button started some other screen.
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
        // The controller is returned so a caller can pause and resume the screen.
        ActivityController<FeedbackActivity> c = Robolectric.buildActivity(FeedbackActivity.class, intent).setup();
        final ListView list = (ListView) c.get().findViewById(R.id.normal_item_list);
        // The adapter is set only when the first load finishes, so its presence means the list is
        // ready.
        waitFor(10, () -> list.getAdapter() != null);
        return c;
    }

    public static void send(FeedbackActivity feedback, String text) {
        ((EditText) feedback.findViewById(R.id.feedback_input_text)).setText(text);
        feedback.findViewById(R.id.feedback_send_button).performClick();
    }

    /** The index of the message in the list, -1 if it is not there. */
    public static int indexOf(ListView list, String content) {
        // A null adapter counts as no rows and gives -1; the first row whose content matches wins.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (content.equals(((FeedbackItem) list.getAdapter().getItem(i)).content)) {
                return i;
            }
        }
        return -1;
    }

    static boolean onTheRight(ListView list, int index) {
        // getView with a null convertView builds a fresh row, so the result does not depend on
        // scrolling.
        View row = list.getAdapter().getView(index, null, list);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) row.findViewById(R.id.feedback_item_area).getLayoutParams();
        // A row is on the right when its item area carries ALIGN_PARENT_RIGHT set to TRUE.
        return p.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] == RelativeLayout.TRUE;
    }

    static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void postedMessageIsListedAndItsReplyMarksTheMainScreen() throws Exception {
        MainActivity first = startMain();
        FeedbackActivity feedback = openFeedback(first).get();
        final ListView list = (ListView) feedback.findViewById(R.id.normal_item_list);
        // The nanoTime suffix keeps the text unique, so indexOf finds this message and not one
        // from an earlier run.
        final String text = "Please add more vintage cars " + System.nanoTime();
        send(feedback, text);
        waitFor(10, () -> indexOf(list, text) >= 0);
        assertEquals("", ((EditText) feedback.findViewById(R.id.feedback_input_text)).getText().toString());
        // After sending, the selection moves to the last row, the newest message.
        assertEquals(list.getAdapter().getCount() - 1, list.getSelectedItemPosition());
        // the stand-in answers two seconds after the message
        assertEquals(-1, indexOf(list, "Thanks for your feedback: Please add more vintage ..."));
        feedback.finish();

        // Three seconds of real time outlast the delay before the reply.
        Thread.sleep(3000);
        MainActivity main = startMain();
        final View indicator = main.findViewById(R.id.indicator_new);
        waitFor(10, () -> indicator.getVisibility() == View.VISIBLE);

        ListView again = (ListView) openFeedback(main).get().findViewById(R.id.normal_item_list);
        // Opening the feedback screen clears the main screen's mark.
        assertEquals(View.GONE, indicator.getVisibility());
        int reply = indexOf(again, "Thanks for your feedback: Please add more vintage ...");
        // The reply is listed after the message it answers.
        assertTrue(reply > indexOf(again, text));
        // own messages on the right, replies on the left
        assertTrue(onTheRight(again, indexOf(again, text)));
        assertFalse(onTheRight(again, reply));

        // seen: no newer reply, no mark on the next start
        View later = startMain().findViewById(R.id.indicator_new);
        // No waitFor here, because the expected state is the absence of a change; a fixed wait and
        // an idle give a late mark time to appear.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, later.getVisibility());
    }

    @Test
    public void blankInputIsDroppedAndALinkMessageOpensIt() throws Exception {
        ActivityController<FeedbackActivity> c = openFeedback(startMain());
        FeedbackActivity feedback = c.get();
        final ListView list = (ListView) feedback.findViewById(R.id.normal_item_list);
        // The row count is kept so the blank send can be shown to add nothing.
        int before = list.getAdapter().getCount();

        send(feedback, "   ");
        // Whitespace-only input clears the field but is not posted.
        assertEquals("", ((EditText) feedback.findViewById(R.id.feedback_input_text)).getText().toString());
        final ListAdapter shown = list.getAdapter();
        // Pausing and resuming makes the screen reload its list; a new adapter object shows the
        // reload finished before the count is compared.
        c.pause().resume();
        waitFor(10, () -> list.getAdapter() != shown);
        assertEquals(before, list.getAdapter().getCount());

        final String link = "https://downloads.example/bug/" + System.nanoTime();
        send(feedback, link);
        waitFor(10, () -> indexOf(list, link) >= 0);
        int at = indexOf(list, link);
        // A null view is passed; the screen opens the row's text as a link when it is only a link.
        list.performItemClick(null, at, at);
        Intent opened = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(link, opened.getDataString());

        send(feedback, "see " + link);
        waitFor(10, () -> indexOf(list, "see " + link) >= 0);
        // Here the id passed is 0 rather than the position; a message that only contains a link
        // starts nothing.
        list.performItemClick(null, indexOf(list, "see " + link), 0);
        assertNull(shadowOf(feedback).getNextStartedActivity());
    }
}
