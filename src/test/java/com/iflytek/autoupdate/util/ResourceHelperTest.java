package com.iflytek.autoupdate.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.vallatro.robin.R;

import com.iflytek.autoupdate.config.AutoUpdateConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ResourceHelperTest {
	@Test
	public void findsTheAppsResourcesByName() {
		ResourceHelper helper = ResourceHelper.getInstance(RuntimeEnvironment.getApplication());
		assertEquals(R.id.iflytek_update_content, helper.getIdRes("iflytek_update_content"));
		assertEquals(R.layout.autoupdate_dialog_layout, helper.getLayoutRes("autoupdate_dialog_layout"));
		assertEquals(R.string.autoupdate_server_url, helper.getStringRes("autoupdate_server_url"));

		assertEquals(0, helper.getLayoutRes("no_such_layout"));
		assertTrue(ShadowLog.getLogsForTag(AutoUpdateConstants.TAG).get(0).msg.contains("no_such_layout"));
	}
}
