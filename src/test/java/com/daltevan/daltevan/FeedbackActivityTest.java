/*
 * Drives the feedback form against the local BackendServer. An incomplete form is refused on the
 * device. A full one is posted with device details and a signature and then cleared. A server-side
 * error message is shown as a toast. openForm starts a fresh activity before each test.
 */
package com.daltevan.daltevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FeedbackActivityTest extends AppTest {

    private FeedbackActivity activity;
    private EditText content;
    private EditText contact;

    @Before
    public void openForm() {
        activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        content = activity.findViewById(R.id.feedback_content);
        contact = activity.findViewById(R.id.feedback_content2);
    }

    private void submit() {
        // The submit button carries the shareBtn id, so its label is checked before tapping.
        TextView submit = activity.findViewById(R.id.shareBtn);
        assertEquals("提交", submit.getText().toString());
        submit.performClick();
    }

    @Test
    public void anEmptyFieldSendsNothing() {
        // The FEEDBACK list outlives each test, so the test compares against its size beforehand.
        int sent = BackendServer.FEEDBACK.size();
        content.setText("屏幕很好");
        // Whitespace alone counts as an empty field.
        contact.setText("   ");
        submit();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("请填写完整", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, BackendServer.FEEDBACK.size());
    }

    @Test
    public void aFullFormIsPostedWithItsScodeAndCleared() {
        content.setText("希望增加夜间模式");
        contact.setText("reader@example.com");
        submit();

        until(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", content.getText().toString());
        Map<String, String> sent = BackendServer.FEEDBACK.get(BackendServer.FEEDBACK.size() - 1);
        assertEquals("希望增加夜间模式", sent.get("content"));
        assertEquals("reader@example.com", sent.get("contact"));
        assertEquals("android", sent.get("os"));
        assertEquals("1.0.0", sent.get("app_version"));
        // scode must equal the MD5 of the fixed prefix, the sent time and the fixed suffix.
        assertEquals(ChaHeZi.stringToMD5("YOUR_SCODE_PREFIX" + sent.get("time") + "YOUR_SCODE_SUFFIX"), sent.get("scode"));
    }

    @Test
    public void anErrorAnswerShowsTheServersMessage() {
        content.setText("留着");
        // Calling sendFeedBack directly skips the empty check, so the server answers with its
        // error. The content field is left as it was.
        activity.sendFeedBack("", "reader@example.com");

        until(() -> "反馈内容和联系方式不能为空".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("留着", content.getText().toString());
    }
}
