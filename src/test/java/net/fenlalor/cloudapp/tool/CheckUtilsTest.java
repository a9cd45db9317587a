/*
 * Checks CheckUtils on plain inputs under Robolectric: phone and email formats, membership lookup
 * in a list of maps, and the network check through the shadowed ConnectivityManager.
 */
package net.fenlalor.cloudapp.tool;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** CheckUtils' input rules, the group-member lookup and the network check. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CheckUtilsTest {

	@Test
	public void mobileAndEmailRules() {
		assertTrue(CheckUtils.isMobile("15012345678"));
		// Ten digits are rejected where eleven pass, and an email address is not taken as a mobile
		// number.
		assertFalse(CheckUtils.isMobile("1501234567"));
		assertFalse(CheckUtils.isMobile("a@b.cn"));
		assertTrue(CheckUtils.isEmail("a@b.cn"));
		assertFalse(CheckUtils.isEmail("15012345678"));
		// An address with no dot after the @ is rejected.
		assertFalse(CheckUtils.isEmail("a@b"));
	}

	@Test
	public void groupMemberMatchesUserIdKey() {
		List<Map<String, String>> members = new ArrayList<Map<String, String>>();
		Map<String, String> m = new HashMap<String, String>();
		m.put("userId", "12");
		m.put("userName", "7");
		members.add(m);
		assertTrue(CheckUtils.isGroupMember(members, "12"));
		// Only the userId value counts; a match on userName does not.
		assertFalse(CheckUtils.isGroupMember(members, "7"));
		assertFalse(CheckUtils.isGroupMember(members, "1"));
		// An empty list and a null list both give false.
		assertFalse(CheckUtils.isGroupMember(Collections.<Map<String, String>> emptyList(), "12"));
		assertFalse(CheckUtils.isGroupMember(null, "12"));
	}

	@Test
	public void networkFollowsActiveConnection() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Robolectric's default connectivity has an active network; removing it must turn the
		// check false.
		assertTrue(CheckUtils.checkNetwork(ctx));
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(CheckUtils.checkNetwork(ctx));
	}
}
