/*
 * Drives the QQ login path from UnityThirdPartyLoginUtil.QQLogin through QQLoginActivity and reads
 * the reply from the UnityPlayer log tag. The helper starts the login, builds the activity from
 * the started intent, answers its for-result request with a chosen result code and intent, and
 * returns the first logged message. Success, error and cancel each produce a different payload.
 */
package com.renravio.androidutil.sharesdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class QQLoginTest {
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    /** Logs in as Unity does, answers the Tencent login; returns what Unity heard. */
    private String login(int resultCode, Intent answer) {
        UnityThirdPartyLoginUtil.QQLogin("Player", "OnQQ", host, "1105");
        Intent start = shadowOf(host).getNextStartedActivity();
        // QQLogin itself only starts QQLoginActivity; the activity then forwards the app id as the
        // app_id extra of its own for-result request.
        assertEquals(QQLoginActivity.class.getName(), start.getComponent().getClassName());
        QQLoginActivity qq = Robolectric.buildActivity(QQLoginActivity.class, start).setup().get();
        ShadowActivity.IntentForResult tencent = shadowOf(qq).getNextStartedActivityForResult();
        assertEquals("1105", tencent.intent.getStringExtra("app_id"));
        // Clears earlier starts and log lines so that the returned message is the one produced by
        // this result.
        shadowOf(qq).clearNextStartedActivities();
        ShadowLog.clear();
        shadowOf(qq).receiveResult(tencent.intent, resultCode, answer);
        // Every result, whether success, error or cancel, finishes the login activity.
        assertTrue(qq.isFinishing());
        return ShadowLog.getLogsForTag("UnityPlayer").get(0).msg;
    }

    @Test
    public void qqLoginReportsTheResultToUnity() {
        assertEquals("UnitySendMessage Player.OnQQ({\"openid\":\"7\"})",
                login(Activity.RESULT_OK, new Intent().putExtra("response", "{\"openid\":\"7\"}")));
    }

    @Test
    public void errorAndCancelReachUnityAndEmptyArgumentsStartNothing() {
        assertEquals("UnitySendMessage Player.OnQQ(error: denied)",
                login(Activity.RESULT_OK, new Intent().putExtra("error", "denied")));
        assertEquals("UnitySendMessage Player.OnQQ(cancel)", login(Activity.RESULT_CANCELED, null));
        // An empty app id or an empty object name makes QQLogin start no activity at all.
        UnityThirdPartyLoginUtil.QQLogin("Player", "OnQQ", host, "");
        UnityThirdPartyLoginUtil.QQLogin("", "OnQQ", host, "1105");
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
