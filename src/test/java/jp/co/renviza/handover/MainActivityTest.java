/*
 * Drives MainActivity under Robolectric through the settings fields, the status text, the start
 * and stop buttons and the back key. The static helpers are shared with the other test classes.
 * setServiceRunning fakes the system's running-service list that decides whether the service
 * counts as running. pref reads the preferences holding PREF_AUTO_STOP and the saved settings.
 * shadowApp exposes the recorded start and stop requests. Tests fill the four fields, press a
 * button, then check the dialog message, the Param fields and the recorded service intents.
 */
package jp.co.renviza.handover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/** Puts WlanService into, or takes it out of, the system's running-service list. */
	static void setServiceRunning(boolean running)
	{
		// Only the component is filled in, since that is all that ties an entry to WlanService.
		Context app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, WlanService.class);
		// setServices replaces the whole list, so passing false leaves no service running at all.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(running ? Collections.singletonList(info)
						: Collections.<ActivityManager.RunningServiceInfo>emptyList());
	}

	static SharedPreferences pref()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE);
	}

	static ShadowApplication shadowApp()
	{
		// The shadow queues every startService and stopService intent; getNext pops the oldest or
		// gives null when none is left.
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	private static String text(MainActivity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The argument order matches Param's sleepTime, rssiAvgValue, rssiAvgRecord and
	 * apReconnectVal, as startWithGoodValuesStartsTheService checks.
	 */
	private static void fill(MainActivity a, String period, String avgRssi, String avgRecord, String apReconnect)
	{
		((EditText) a.findViewById(R.id.editTextPeriod)).setText(period);
		((EditText) a.findViewById(R.id.editTextAvgRssi)).setText(avgRssi);
		((EditText) a.findViewById(R.id.editTextAvgRecord)).setText(avgRecord);
		((EditText) a.findViewById(R.id.editTextApReconnect)).setText(apReconnect);
	}

	private static void assertFields(MainActivity a, String period, String avgRssi, String avgRecord, String apReconnect)
	{
		// Comparing whole lists makes one failure report all four fields at once.
		assertEquals(Arrays.asList(period, avgRssi, avgRecord, apReconnect), Arrays.asList(
				text(a, R.id.editTextPeriod), text(a, R.id.editTextAvgRssi),
				text(a, R.id.editTextAvgRecord), text(a, R.id.editTextApReconnect)));
	}

	/** Presses the button and returns the error dialog's message, or null when none was shown. */
	private static String press(MainActivity a, int button)
	{
		// Clearing the last dialog first means a dialog from an earlier press is not read as this
		// press's error.
		ShadowAlertDialog.reset();
		a.findViewById(button).performClick();
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void opensWithInitValuesAndStoppedStatus()
	{
		MainActivity a = Robolectric.setupActivity(MainActivity.class);

		// With nothing saved, the fields show the initial values 1, -60, 10 and -55.
		assertFields(a, "1", "-60", "10", "-55");
		assertEquals("　サービス停止中", text(a, R.id.textViewCurrentStatus));
	}

	@Test
	public void statusShowsRunningOrAutoStopped()
	{
		// commit writes at once, so the activity built next already sees the flag.
		pref().edit().putBoolean(Param.PREF_AUTO_STOP, true).commit();
		assertEquals("　サービス停止中　[自動停止]",
				text(Robolectric.setupActivity(MainActivity.class), R.id.textViewCurrentStatus));

		// The flag is still true here, yet a listed service makes the status show running and drop
		// the auto-stop mark.
		setServiceRunning(true);
		assertEquals("　サービス動作中",
				text(Robolectric.setupActivity(MainActivity.class), R.id.textViewCurrentStatus));
	}

	@Test
	public void pauseKeepsTheSettingsAndAnEmptyOrNonNumericFieldKeepsTheSavedValue()
	{
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		fill(first.get(), "5", "-70", "3", "-50");
		// Pausing stores the four fields, and the next activity loads them.
		first.pause().stop().destroy();

		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
		// "" and "-" do not parse, so period and avgRssi keep the saved 5 and -70, while 4 and -45
		// replace the others.
		fill(second.get(), "", "-", "4", "-45");
		second.pause().stop().destroy();

		MainActivity third = Robolectric.setupActivity(MainActivity.class);
		assertFields(third, "5", "-70", "4", "-45");
	}

	@Test
	public void startWithGoodValuesStartsTheService()
	{
		// The flag is set first so the last assertion shows that a successful start clears it.
		pref().edit().putBoolean(Param.PREF_AUTO_STOP, true).commit();
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		// each value at an edge of its range
		fill(a, "10", "-90", "1", "-20");

		// null means no error dialog was shown, so the values passed every check.
		assertNull(press(a, R.id.button_startService));
		assertEquals(10, Param.sleepTime);
		assertEquals(-90, Param.rssiAvgValue);
		assertEquals(1, Param.rssiAvgRecord);
		assertEquals(-20, Param.apReconnectVal);
		assertEquals(WlanService.class.getName(),
				shadowApp().getNextStartedService().getComponent().getClassName());
		assertEquals("　サービス動作中", text(a, R.id.textViewCurrentStatus));
		assertFalse(pref().getBoolean(Param.PREF_AUTO_STOP, true));
	}

	@Test
	public void startRefusesEmptyOutOfRangeAndNonNumericValues()
	{
		MainActivity a = Robolectric.setupActivity(MainActivity.class);

		// Each fill breaks one field: empty, then 11 > 10, -19 > -20, 0 < 1 and -91 < -90. Each
		// message therefore names that field and its range.
		fill(a, "1", "", "10", "-55");
		assertEquals("設定値はすべて入力してください", press(a, R.id.button_startService));
		fill(a, "11", "-60", "10", "-55");
		assertEquals("監視間隔は1～10秒の範囲で入力してください", press(a, R.id.button_startService));
		fill(a, "1", "-19", "10", "-55");
		assertEquals("AP検索しきい値は-90dB～-20dBの範囲で入力してください", press(a, R.id.button_startService));
		fill(a, "1", "-60", "0", "-55");
		assertEquals("サンプル数は1～10件の範囲で入力してください", press(a, R.id.button_startService));
		fill(a, "1", "-60", "10", "-91");
		assertEquals("AP切替しきい値は-90dB～-20dBの範囲で入力してください", press(a, R.id.button_startService));
		// 99999999999 is beyond the int maximum of 2147483647, yet it gets the range message
		// rather than a crash.
		fill(a, "99999999999", "-60", "10", "-55");
		assertEquals("監視間隔は1～10秒の範囲で入力してください", press(a, R.id.button_startService));

		// A rejected press neither starts the service nor copies its period into Param.sleepTime.
		assertNull(shadowApp().getNextStartedService());
		assertEquals(Param.initSleepTime, Param.sleepTime);
	}

	@Test
	public void startWhileRunningShowsAnError()
	{
		// A listed service makes start refuse with an error dialog and record no start intent.
		setServiceRunning(true);
		MainActivity a = Robolectric.setupActivity(MainActivity.class);

		assertEquals("既にサービスは動作しています", press(a, R.id.button_startService));
		assertNull(shadowApp().getNextStartedService());
	}

	@Test
	public void stopWhenRunningStopsTheServiceElseShowsAnError()
	{
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		// With an empty list, stop shows an error and sends no stop intent.
		assertEquals("既にサービスは停止しています", press(a, R.id.button_stopService));
		assertNull(shadowApp().getNextStoppedService());

		setServiceRunning(true);
		a = Robolectric.setupActivity(MainActivity.class);
		assertNull(press(a, R.id.button_stopService));
		assertEquals(WlanService.class.getName(),
				shadowApp().getNextStoppedService().getComponent().getClassName());
		// The fake list still holds the service, so this stopped text comes from the stop press,
		// not from a new look at the list.
		assertEquals("　サービス停止中", text(a, R.id.textViewCurrentStatus));
	}

	@Test
	public void backKeyMovesTheTaskBackWhileRunningElseFinishes()
	{
		setServiceRunning(true);
		MainActivity running = Robolectric.setupActivity(MainActivity.class);
		// onKeyDown is called directly: it consumes the back key (true), moves the task back and
		// leaves the activity running.
		assertTrue(running.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shadowOf(running).isTaskMovedToBack());
		assertFalse(running.isFinishing());

		setServiceRunning(false);
		MainActivity stopped = Robolectric.setupActivity(MainActivity.class);
		// The full down and up pair goes through normal back handling, which finishes the activity
		// when no service runs.
		stopped.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		stopped.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(shadowOf(stopped).isTaskMovedToBack());
		assertTrue(stopped.isFinishing());
	}
}
