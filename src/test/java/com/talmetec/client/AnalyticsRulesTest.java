package com.talmetec.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class AnalyticsRulesTest {

	@Test
	public void eventHasDefaultsAndNormalisesValues() {
		AnalyticsEvent event = new AnalyticsEvent(EventType.values()[0]);
		String json = event.toString();
		assertTrue(json, json.contains("\"source\":\"mobile\""));
		assertTrue(json, json.contains("\"islive\":\"false\""));
		assertTrue(json, json.contains("\"provider\":\"other\""));

		event.addProperty(EventProperty.UPDATED_STATUS, "Hello WORLD");
		event.addProperty(EventProperty.UPDATED_GAME, "G".repeat(2000));
		assertEquals("hello world", event.getProperty(EventProperty.UPDATED_STATUS));
		assertEquals("g".repeat(1024), event.getProperty(EventProperty.UPDATED_GAME));
	}

	@Test
	public void emptyValueBlocksLaterProperties() {
		AnalyticsEvent event = new AnalyticsEvent(EventType.values()[0]);
		event.addProperty(EventProperty.UPDATED_STATUS, "");
		event.addProperty(EventProperty.UPDATED_GAME, "chess");
		assertTrue(event.toString(), !event.toString().contains("chess"));
	}

	@Test
	public void addPropertyUnlessSameSkipsWhenOtherHoldsTheValue() {
		AnalyticsEvent other = new AnalyticsEvent(EventType.values()[0]);
		other.addProperty(EventProperty.UPDATED_GAME, "chess");
		AnalyticsEvent event = new AnalyticsEvent(EventType.values()[0]);
		event.addPropertyUnlessSame(EventProperty.UPDATED_GAME, "Chess", other);
		assertNull(event.getProperty(EventProperty.UPDATED_GAME));

		event.addPropertyUnlessSame(EventProperty.UPDATED_GAME, "Go", other);
		assertEquals("go", event.getProperty(EventProperty.UPDATED_GAME));
		assertEquals("go", other.getProperty(EventProperty.UPDATED_GAME));
	}

	@Test
	public void sanitizeIdentityBranches() {
		AnalyticsValidator validator = AnalyticsValidator.Companion.get(null);
		assertEquals("7", validator.sanitizeIdentity(7));
		assertEquals("8", validator.sanitizeIdentity(8L));
		assertEquals(36, validator.sanitizeIdentity("").length());
		assertEquals("a".repeat(255), validator.sanitizeIdentity("a".repeat(300)));
		assertNull(validator.sanitizeIdentity(1.5));
	}

	@Test
	public void toJsonWithoutIdentityDropsIdentityEmptyAndNull() {
		Map<String, Object> map = new HashMap<>();
		map.put("identity", "me");
		map.put("empty", "");
		map.put("none", null);
		map.put("name", "kept");
		assertEquals("{\"name\":\"kept\"}", new UserProfile(map).toJsonWithoutIdentity());
	}
}
