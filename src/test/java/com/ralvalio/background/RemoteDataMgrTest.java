/*
 * Exercises four parts of RemoteDataMgr: reply-status parsing, contact text formatting, the kept
 * copy of posted replies and the restoring of the session token. The last two run against the
 * member API stub started through AppHost.
 */
package com.ralvalio.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ralvalio.ux.AppHost;

import memberapi.MemberApiStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RemoteDataMgrTest {
	/**
	 * Joins msg and code with "|" so one assertion checks both.
	 */
	String status(String json) throws Exception {
		RemoteDataMgr.RESPONSE_STATUS status = RemoteDataMgr.getResponseStatus(new JSONObject(json));
		return status.msg + "|" + status.code;
	}

	@Test
	public void responseStatusTellsSuccessFromRefusal() throws Exception {
		// A "200" code with an empty message reads as "ok" with that code.
		assertEquals("ok|200", status("{\"status\":{\"code\":\"200\",\"message\":\"\"}}"));
		// A capitalized "Message" of "OK" also reads as success, with an empty code when none is
		// sent.
		assertEquals("ok|", status("{\"status\":{\"Message\":\"OK\"}}"));
		assertEquals("Your session has ended.|401", status("{\"status\":{\"code\":\"401\",\"message\":\"Your session has ended.\"}}"));
		// Without a status object the result is ERROR_UNKNOWN with code -1.
		assertEquals(RemoteDataMgr.ERROR_UNKNOWN + "|-1", status("{\"message\":\"ok\"}"));
	}

	@Test
	public void contactTextLinesAreJoinedByNewLines() {
		RemoteDataMgr.SHPContactInfo info = new RemoteDataMgr.SHPContactInfo();
		assertEquals("", info.getFormatDesc());
		info.textLines.addAll(Arrays.asList("a", "b"));
		assertEquals("a\nb", info.getFormatDesc());
	}

	@Test
	public void postedRepliesAreKeptForWhenTheServerIsAway() throws Exception {
		String body = new JSONObject().put("Username", AppHost.SINGLE_USER).put("Password", AppHost.SINGLE_PASSWORD).toString();
		String reply;
		MemberApiStub stub = AppHost.startStub();
		try {
			reply = RemoteDataMgr.getJStrThroughPost("signin", body, KApplication.getInstance(), true);
			assertTrue(reply, reply.contains("bearerToken"));
		} finally {
			stub.stop();
		}
		// The stub is stopped by now, so with the flag false the same reply can only come from
		// what the first call kept.
		assertEquals(reply, RemoteDataMgr.getJStrThroughPost("signin", body, KApplication.getInstance(), false));
	}

	@Test
	public void sessionTokenIsRestoredFromItsEncryptedCopy() throws Exception {
		MemberApiStub stub = AppHost.startStub();
		try {
			assertEquals("", RemoteDataMgr.performLogin(AppHost.FAMILY_USER, AppHost.FAMILY_PASSWORD).get("error"));
			String token = RemoteDataMgr.mSessionToken;
			// The stored preference value differs from the in-memory token, so the token is not
			// stored as plain text.
			assertNotEquals(token, com.ralvalio.util.KSharedPreference.getSharePreferenceString(KApplication.getInstance(), "bearer_toaken"));

			RemoteDataMgr.mSessionToken = null;
			// With the in-memory token cleared, this call has to recover the token from the stored
			// copy, and the summary of 2 still comes back.
			assertEquals(2, RemoteDataMgr.getNotificationSummary(true, KApplication.getInstance()));
			assertEquals(token, RemoteDataMgr.mSessionToken);
		} finally {
			stub.stop();
		}
	}
}
