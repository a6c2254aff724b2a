/*
 * Checks how Wi-Fi state broadcasts affect WlanService: turning Wi-Fi off stops a running service
 * and sets PREF_AUTO_STOP. Turning it on starts the service again and clears that flag. Turning it
 * on without the flag, or off while nothing runs, changes nothing. The running-service list, the
 * preferences and the record of started and stopped services come from MainActivityTest's static
 * helpers. Each broadcast is followed by draining the main looper, so the receiver has run before
 * any assertion.
 */
package jp.co.renviza.handover;

import static jp.co.renviza.handover.MainActivityTest.pref;
import static jp.co.renviza.handover.MainActivityTest.setServiceRunning;
import static jp.co.renviza.handover.MainActivityTest.shadowApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BroadcastRcvTest
{
	private static void sendWifiState(int state)
	{
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
		// Without this idle the broadcast stays queued on the main looper, and the assertions
		// would see no stopped or started service.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void wifiOffStopsTheServiceAndWifiOnStartsItAgain()
	{
		// A running entry is needed for the off state to stop anything; the second test shows that
		// with an empty list no stop is recorded.
		setServiceRunning(true);
		sendWifiState(WifiManager.WIFI_STATE_DISABLED);
		assertEquals(WlanService.class.getName(),
				shadowApp().getNextStoppedService().getComponent().getClassName());
		assertTrue(pref().getBoolean(Param.PREF_AUTO_STOP, false));

		// The list is emptied so the on state meets a stopped service; the flag written by the off
		// step is what lets it start again.
		setServiceRunning(false);
		sendWifiState(WifiManager.WIFI_STATE_ENABLED);
		assertEquals(WlanService.class.getName(),
				shadowApp().getNextStartedService().getComponent().getClassName());
		assertFalse(pref().getBoolean(Param.PREF_AUTO_STOP, true));
	}

	@Test
	public void wifiOnWithoutTheRecordOrOffWhileStoppedChangesNothing()
	{
		// A fresh test has no PREF_AUTO_STOP in the preferences, so the on state must not start
		// the service.
		sendWifiState(WifiManager.WIFI_STATE_ENABLED);
		assertNull(shadowApp().getNextStartedService());

		sendWifiState(WifiManager.WIFI_STATE_DISABLED);
		assertNull(shadowApp().getNextStoppedService());
		assertFalse(pref().getBoolean(Param.PREF_AUTO_STOP, false));
	}
}
