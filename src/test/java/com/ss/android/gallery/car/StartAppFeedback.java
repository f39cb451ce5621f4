package com.ss.android.gallery.car;

import android.view.View;
import android.widget.ListView;

import com.ss.android.common.util.NetworkUtils;
import com.ss.android.gallery.car.activity.MainActivity;
import com.ss.android.newmedia.AppTestSupport;
import com.ss.android.newmedia.feedback.FeedbackActivity;
import com.ss.android.newmedia.feedback.FeedbackTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start tour of the feedback (mvn -Pstart test): from the main screen the user writes to the app's
 * team; the stand-in's reply marks the feedback button on the next start, and the screen shows it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppFeedback extends AppTestSupport {

    @Test
    public void start() throws Exception {
        MainActivity main = StartApp.openMain();
        FeedbackActivity feedback = FeedbackTest.openFeedback(main).get();
        StartApp.show(feedback, "feedback-1-open");

        final String text = "Could you add more convertibles?";
        // The sent message is found by its text, so the text is kept in one variable for both the
        // send and the search.
        FeedbackTest.send(feedback, text);
        final ListView list = (ListView) feedback.findViewById(R.id.normal_item_list);
        // Wait until the message shows in the screen's list before the screenshot.
        waitFor(10, () -> FeedbackTest.indexOf(list, text) >= 0);
        StartApp.show(feedback, "feedback-2-sent");
        System.out.println("the stand-in holds: " + NetworkUtils.executeGet(-1,
                "https://api.example/feedback/1/list/?appkey=" + GalleryApplication.FEEDBACK_APPKEY));
        feedback.finish();

        // the stand-in replies two seconds later; the user starts the app again after that
        Thread.sleep(3000);
        restartApp();
        MainActivity again = StartApp.openMain();
        final View mark = again.findViewById(R.id.indicator_new);
        waitFor(10, () -> mark.getVisibility() == View.VISIBLE);
        StartApp.show(again, "feedback-3-main-marked");
        StartApp.show(FeedbackTest.openFeedback(again).get(), "feedback-4-reply");
    }
}
