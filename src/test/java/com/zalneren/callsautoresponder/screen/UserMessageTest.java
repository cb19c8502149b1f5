package com.zalneren.callsautoresponder.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;

import com.zalneren.callsautoresponder.AppTestRunner;
import com.zalneren.callsautoresponder.ServerJobs;
import com.zalneren.callsautoresponder.StubServer;
import com.zalneren.callsautoresponder.service.ServerRequestService;
import com.zalneren.web.keywordsmsautoreply.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.billing.model.SettingsHandler;

/** Bug report, feature request and bad-rating message posted to the stand-in's report.php. */
@RunWith(AppTestRunner.class)
@Config(shadows = ServerJobs.Scheduler.class)
public class UserMessageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        SettingsHandler.getInstance(app).saveBoolean("application_activated", true, true);
    }

    @After
    public void tearDown() {
        ServerJobs.PENDING.clear();
    }

    private Request send(Class<? extends Request> screen, String email, String message) {
        Request request = Robolectric.buildActivity(screen).setup().get();
        ((EditText) request.findViewById(R.id.email)).setText(email);
        ((EditText) request.findViewById(R.id.user_msg)).setText(message);
        request.findViewById(R.id.btn_send).performClick();
        return request;
    }

    @Test
    public void eachMessageArrivesAtTheCollectorWithItsEmailAndType() throws Exception {
        Object[][] cases = {{BugReport.class, "bug"}, {FeatureRequest.class, "feature"}, {SendBadRaiting.class, "bug"}};
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked") Class<? extends Request> screen = (Class<? extends Request>) c[0];
            String message = screen.getSimpleName() + " " + System.nanoTime();
            assertTrue(send(screen, "ann@example.com", message).isFinishing());
            ServerJobs.runUntil(() -> ServerJobs.posted("/report.php", message) != null);
            JSONObject form = ServerJobs.posted("/report.php", message);
            assertEquals(" email: ann@example.com " + message, form.getString("text"));
            assertEquals(c[1], form.getString("type"));
            assertTrue(form.getString("deviceInfo").contains("appVersion=12.0"));
        }
    }

    @Test
    public void emptyMessageIsNotSent() throws Exception {
        assertTrue(send(BugReport.class, "ann@example.com", "").isFinishing());
        assertEquals(0, ServerJobs.pending(ServerRequestService.class).size());
    }
}
