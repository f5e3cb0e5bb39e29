package com.dorrenor.androidlib;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AndroidLibMainTest {
    @Test
    public void connectReportsTheLaunchDeepLink() throws Exception {
        UnityHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("texasholdem://table/join?room=7#seat2")));
        List<JSONObject> links = UnityHost.events("main_deeplink_response");
        assertEquals(1, links.size());
        assertEquals("texasholdem", links.get(0).getString("scheme"));
        assertEquals("table", links.get(0).getString("host"));
        assertEquals("room=7", links.get(0).getString("query"));
        assertEquals("seat2", links.get(0).getString("fragment"));
        assertEquals("", links.get(0).getString("source"));
    }
}
