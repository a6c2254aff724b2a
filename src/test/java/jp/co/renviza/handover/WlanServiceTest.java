/*
 * Runs WlanService against a shadowed WifiManager that reports a connection to "home" at -70 dB,
 * with MainActivity showing the status. startService presses the start button, lists the service
 * as running and builds it from the recorded start intent. The service's monitoring thread runs
 * for real, so waitFor polls with sleeps and drains the main looper to apply the status updates.
 * Each test ends by emptying the running list and joining wlanCheckThread.
 */
package jp.co.renviza.handover;

import static jp.co.renviza.handover.MainActivityTest.setServiceRunning;
import static jp.co.renviza.handover.MainActivityTest.shadowApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class WlanServiceTest
{
	private MainActivity activity;
	private WifiManager wifi;

	@Before
	public void setUp()
	{
		wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("home");
		shadowOf(info).setBSSID("00:00:00:00:00:01");
		shadowOf(info).setRssi(-70);
		// Connection info is set before the activity is built, so the first screen and the service
		// read the same AP.
		shadowOf(wifi).setConnectionInfo(info);
		activity = Robolectric.setupActivity(MainActivity.class);
	}

	/** Starts the service as the start button and Android do, with the init settings (1, -60, 10, -55). */
	private WlanService startService()
	{
		// Under Robolectric the click only records the start intent, after the activity has
		// checked the fields and copied the initial values into Param.
		activity.findViewById(R.id.button_startService).performClick();
		setServiceRunning(true);
		// startCommand passes flags 0 and startId 1.
		return Robolectric.buildService(WlanService.class, shadowApp().getNextStartedService())
				.create().startCommand(0, 1).get();
	}

	/** Runs the screen updates until the condition holds. */
	private static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// At most 200 polls of 50 ms, about 10 s; the final assertion fails the test if the
		// condition never held.
		for(int i = 0; i < 200 && !condition.call(); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	private String status()
	{
		return ((TextView) activity.findViewById(R.id.textViewCurrentStatus)).getText().toString();
	}

	@Test
	public void monitoringShowsTheConnectionUntilTheServiceStops() throws Exception
	{
		shadowOf(wifi.getConnectionInfo()).setRssi(-50);
		WlanService service = startService();

		waitFor(() -> status().contains("SSID"));
		assertEquals("　サービス動作中\n　　　　RSSI:-50dB\n　　平均RSSI:-50dB\n　　　　SSID:\"home\"\n", status());
		assertNull(shadowOf(wifi).getLastEnabledNetwork());

		// With Wi-Fi off, the status must switch to the not-connected text.
		wifi.setWifiEnabled(false);
		waitFor(() -> status().equals("　サービス動作中\n　　AP未接続"));

		setServiceRunning(false);
		service.wlanCheckThread.join(5000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("　サービス停止中", status());
		// After the thread ends, ssidName is cleared and stopMonitoringFlg is false again.
		assertNull(Param.ssidName);
		assertFalse(Param.stopMonitoringFlg);
	}

	private static ScanResult ap(String ssid, String bssid, int level)
	{
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.BSSID = bssid;
		r.level = level;
		return r;
	}

	private int save(String ssid)
	{
		WifiConfiguration c = new WifiConfiguration();
		// The SSID is quoted the way WifiConfiguration stores it; addNetwork returns the id that
		// getLastEnabledNetwork reports.
		c.SSID = "\"" + ssid + "\"";
		return wifi.addNetwork(c);
	}

	@Test
	public void aWeakAverageHandsOverToTheFirstStrongerSavedApThenPauses() throws Exception
	{
		int home = save("home");
		int office = save("office");
		// The current -70 dB is below -60, so the scan list is searched in order. The first saved
		// AP that is not the current BSSID and is above -55 wins. Here that is home at -50, ahead
		// of the stronger office at -40.
		shadowOf(wifi).setScanResults(Arrays.asList(
				ap("home", "00:00:00:00:00:01", -30),		// the current AP
				ap("guest", "00:00:00:00:00:02", -30),		// not saved
				ap("office", "00:00:00:00:00:03", -55),		// not above AP切替しきい値
				ap("home", "00:00:00:00:00:04", -50),		// the one to take
				ap("office", "00:00:00:00:00:05", -40)));
		Param.monitoringWait = 2;
		WlanService service = startService();

		waitFor(() -> Param.stopMonitoringFlg);
		long handedOver = System.currentTimeMillis();
		assertEquals(home, (int) shadowOf(wifi).getLastEnabledNetwork().first);
		assertTrue(shadowOf(wifi).wasConfigurationSaved());
		waitFor(() -> "Wi-Fiを再接続します".equals(ShadowToast.getTextOfLatestToast()));

		// monitoring resumes after monitoringWait seconds, and the next scan hands over again
		shadowOf(wifi).setScanResults(Arrays.asList(ap("office", "00:00:00:00:00:05", -40)));
		// The connection info still reports home at -70, so once the pause ends the new scan hands
		// over to office.
		waitFor(() -> shadowOf(wifi).getLastEnabledNetwork().first == office);
		assertTrue(System.currentTimeMillis() - handedOver >= 1500);

		setServiceRunning(false);
		service.wlanCheckThread.join(5000);
	}
}
