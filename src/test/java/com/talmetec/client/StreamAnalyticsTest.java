package com.talmetec.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamAnalyticsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void identifyUserSavesSessionAndSecondIdentifyReadsItBack() throws Exception {
		context.deleteFile(".heapFile"); // saved by ApplicationClass's own identify at start
		StreamAnalytics first = new StreamAnalytics("app");
		first.identifyUser("viewer", context);
		String identity = first.getUser().getIdentity();
		assertEquals("viewer", identity);

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(".heapFile")))) {
			long saved = Long.parseLong(reader.readLine());
			assertTrue(Math.abs(System.currentTimeMillis() - saved) < 60_000);
			assertTrue(reader.readLine().contains("\"identity\":\"" + identity + "\""));
		}

		StreamAnalytics second = new StreamAnalytics("app");
		second.identifyUser("someone else", context);
		assertEquals(identity, second.getUser().getIdentity());
		assertEquals(Boolean.TRUE, second.getUser().getProperties().get("usingAndroidApp"));
	}

	@Test
	public void setUserPropertyStoresSanitizedPropertyAndRejectsOverlongValue() {
		StreamAnalytics analytics = new StreamAnalytics("app");
		analytics.identifyUser(42, context);
		analytics.setUserProperty(UserProperty.USERNAME, "Streamer");
		analytics.setUserProperty(UserProperty.DEVICE, "x".repeat(1025));

		assertEquals("Streamer", analytics.getUserProperties().get("username"));
		assertEquals(android.os.Build.MODEL, analytics.getUserProperties().get("device"));
	}
}
