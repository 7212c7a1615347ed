package com.wt.vote;

import static org.junit.Assert.assertTrue;

import app.log.LoginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    @Test
    public void aNewUserLogsInThroughTheAppsRequests() {
        TestSupport.login("13800000001");
        assertTrue(LoginManager.getInstance().isLoggedIn());
        assertTrue(TestSupport.post("getmyaccount", new java.util.HashMap<>(), true).contains("\"iStatus\":0"));
    }
}
