package com.ss.android.newmedia.feedback;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends AppTestSupport {

    /** Clicks the main screen's feedback button and opens the feedback screen it starts. */
    static FeedbackActivity openFeedback(MainActivity main) throws Exception {
        main.findViewById(R.id.feedback).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
        final FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        waitFor(10, () -> ((ListView) feedback.findViewById(R.id.normal_item_list)).getAdapter() != null);
        return feedback;
    }

    @Test
    public void postedMessageIsListedAndItsReplyMarksTheMainScreen() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        final FeedbackActivity feedback = openFeedback(first.get());
        String text = "Please add more vintage cars " + System.nanoTime();
        ((EditText) feedback.findViewById(R.id.feedback_input_text)).setText(text);
        feedback.findViewById(R.id.feedback_send_button).performClick();
        waitFor(10, () -> visibleTexts(root(feedback)).contains(text));
        assertEquals("", ((EditText) feedback.findViewById(R.id.feedback_input_text)).getText().toString());
        // the stand-in answers two seconds after the message
        assertFalse(visibleTexts(root(feedback)).contains("Thanks for your feedback: Please add more vintage"));
        feedback.finish();
        first.pause().stop().destroy();

        Thread.sleep(3000);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View indicator = main.findViewById(R.id.indicator_new);
        waitFor(10, () -> indicator.getVisibility() == View.VISIBLE);

        final FeedbackActivity again = openFeedback(main);
        assertEquals(View.GONE, indicator.getVisibility());
        String shown = visibleTexts(root(again));
        assertTrue(shown, shown.contains(text));
        assertTrue(shown, shown.contains("Thanks for your feedback: Please add more vintage ..."));
    }
}
