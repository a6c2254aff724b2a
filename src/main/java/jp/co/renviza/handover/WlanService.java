/*
 * Runs an Android foreground service whose background thread checks Wi-Fi on each pass and sleeps
 * Param.sleepTime seconds between passes, for as long as the class named by Param.SERVICE_NAME
 * shows as running. Each pass stores the SSID, RSSI and average RSSI in static Param fields and
 * posts status text to Param.crSt through mHandler. When the average falls below
 * Param.rssiAvgValue, the thread scans and enables a configured network seen in the scan results.
 * After a reconnect it sets Param.stopMonitoringFlg, which blocks further reconnects until the
 * sleep time counted in Param.stopMonitoringTime reaches Param.monitoringWait.
 */
package jp.co.renviza.handover;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import java.util.List;

public class WlanService extends Service {
	Handler mHandler = new Handler();
	Thread wlanCheckThread = null;
	
	
	/**
	 * コンストラクタ
	 */
	public WlanService() {
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered, so the service is only used through start requests.
		return null;
	}

	@Override @TargetApi(Build.VERSION_CODES.ECLAIR)
	public void onStart(Intent intent, int startId) {
		
		//フォアグラウンドサービス化(※API ver.5以上)
		startForeground(1,new Notification());
		
		Param.stopMonitoringTime = 0;
		
		//★監視スレッド
		wlanCheckThread = new Thread(new Runnable() {
			@Override
			public void run() {
				//サービス停止を検知する迄監視を継続
				while(isServiceRunning(Param.SERVICE_NAME)) {

					//スキャン停止時間が監視回避時間を超えている場合
					if(Param.stopMonitoringFlg && Param.stopMonitoringTime >= Param.monitoringWait) {
						// Ends the reconnect pause. For example, with sleepTime 5 and
						// monitoringWait 30, six sleeps bring the counter to 30, and the next pass
						// clears the flag.
						Param.stopMonitoringFlg = false;
						Param.stopMonitoringTime = 0;
					}
					
					//AP監視処理
					switch(checkWlan()) {
						//AP接続中
						case Param.RESULT_WLAN_OK:
							// Views are updated through mHandler, so the text is set on the thread
							// that created the service, not on the monitoring thread.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									//画面情報更新
									Param.crSt.setText(
										 "　サービス動作中\n"
										+"　　　　RSSI:" + Param.currentRssiValue + "dB\n"
										+"　　平均RSSI:" + Param.currentRssiAvg   + "dB\n"
										+"　　　　SSID:" + Param.ssidName         + "\n"
									);
								}
							});
						break;
								
						//AP未接続中
						case Param.RESULT_WLAN_NO_CONNECT:
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									//画面情報更新
									Param.crSt.setText("　サービス動作中\n　　AP未接続");
								}
							});
						break;
								
						default: break;
					}//checkWlan()end
					
					try {
						// Param.sleepTime is in seconds and Thread.sleep takes milliseconds.
						Thread.sleep(Param.sleepTime * 1000);
					} catch (InterruptedException e) {
						// An interrupt does not end the loop; it ends only when the service check
						// fails.
						e.printStackTrace();
					}
					
					if(Param.stopMonitoringFlg) {
						// The counter grows by one sleep length per pass, and only while a pause
						// is active.
						Param.stopMonitoringTime += Param.sleepTime;
					}
				}//while()end
				
				//-- サービス停止時の処理 --//
				Param.initStaticVal();
				Param.stopMonitoringFlg = false;	//スキャン休止解除
				Param.stopMonitoringTime = 0;		//停止時間初期化
				
				// The final status text shows "[自動停止]" when the PREF_AUTO_STOP preference is true.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						
						//設定による自動監視サービス停止フラグ
						boolean AutoStopFlg = getSharedPreferences("pref", MODE_PRIVATE).
										getBoolean(Param.PREF_AUTO_STOP, Param.initAutoStop);
						
						if(AutoStopFlg) {
							Param.crSt.setText("　サービス停止中　[自動停止]");
						}else {
							Param.crSt.setText("　サービス停止中");
						}
					}
				});
			}
		});
		wlanCheckThread.start();
	}
	
	/**
	 * The thread is not stopped here; it exits once the service stops appearing in the
	 * running-service list.
	 */
	@Override @TargetApi(Build.VERSION_CODES.ECLAIR)
	public void onDestroy() {
		//フォアグラウンド状態を解除
		stopForeground(true);
	}
	
	
	/**
	 * 現在接続中のAPの状態をチェックする。
	 */
	private int checkWlan() {
		
		/** wifiの動作状態 */
		int wifiState = Param.wifiManager.getWifiState();
		/** Wi-Fi接続情報 */
		WifiInfo info = Param.wifiManager.getConnectionInfo();
		
		// ENABLED and any other state go to the default branch, which reads the connection info.
		switch(wifiState) {
			//Wi-Fiが有効でない場合はAP未接続扱い
			case WifiManager.WIFI_STATE_DISABLING:
			case WifiManager.WIFI_STATE_DISABLED:
			case WifiManager.WIFI_STATE_ENABLING:
				return Param.RESULT_WLAN_NO_CONNECT;
				
			default:
				//SSID取得（未取得の場合はAP未接続扱い）
				String ssid = info.getSSID();
				if(ssid == null) return Param.RESULT_WLAN_NO_CONNECT;
				Param.ssidName = ssid;
				
				
				/* ---RSSI / 平均RSSIの比較を行ってAP再接続を行う--- */
				
				
				//現在の信号強度を取得
				Param.currentRssiValue = info.getRssi();
				
				//RSSIが正常に取得できない場合は除外
				if(Param.currentRssiValue < -100) return Param.UNKNOWN;
				
				//平均RSSI値を取得する
				Param.currentRssiAvg = Param.calcAvgRssi(Param.currentRssiValue, Param.rssiAvgRecord);
				
				
				//平均RSSIが基準値より低く、スキャン休止中でない場合
				if( Param.currentRssiAvg   < Param.rssiAvgValue &&
					Param.stopMonitoringFlg == false) {
					//周辺状況を取得
					Param.wifiManager.startScan();
					//AP再接続処理
					apReconnect();
				}
				break;
		}
		
		// Returned both when the average is fine and after a reconnect attempt. The earlier
		// Param.UNKNOWN return for RSSI below -100 hits the caller's default case, so the screen
		// keeps its last text for that pass.
		return Param.RESULT_WLAN_OK;
	}

	
	/**
	 * 受信レベルが基準値を超える登録済みの別APへの再接続を試みる
	 */
	private void apReconnect() {
		
		//WLAN接続情報
		WifiInfo info = Param.wifiManager.getConnectionInfo();
		//周辺スキャン情報
		List<ScanResult> results = Param.wifiManager.getScanResults();
		//登録AP情報
		List<WifiConfiguration> wifiConfigList = Param.wifiManager.getConfiguredNetworks();
		
		/** 自動接続フラグ　1：自動接続済み -999:未接続 */
		int ReConnectFlg = Param.UNKNOWN;

		//サービス稼動中か判定
		boolean isService = isServiceRunning(Param.SERVICE_NAME);
		// Gives up without a running service, a current SSID, scan results or configured networks.
		if( !isService               || info.getSSID()  == null ||
			results            == null || wifiConfigList == null)
		{
			return;
		}
		
		// Configured SSIDs are stored in quotes, so each scan SSID is wrapped in quotes before
		// comparing. Once ReConnectFlg is set, later matches fail, so only the first qualifying
		// scan entry, in scan order, has its network enabled. A network also qualifies only if its
		// BSSID differs from the current one and its level exceeds Param.apReconnectVal.
		for(int i=0; i<results.size(); i++) {
			for(int t=0; t<wifiConfigList.size(); t++) {
				//登録AP（＆現在接続中以外）で登録済みの場合
				if(wifiConfigList.get(t).SSID.equals("\"" + results.get(i).SSID + "\"")
				&& !results.get(i).BSSID.equals(info.getBSSID())
				&& results.get(i).level > Param.apReconnectVal
				&& ReConnectFlg != Param.WLAN_RECONNECT) {
					//周辺スキャン結果の順で最初に条件を満たしたAPに接続する

					//再接続済みとする
					ReConnectFlg = Param.WLAN_RECONNECT;
					
					//SSID毎の登録番号取得
					int netID = wifiConfigList.get(t).networkId;
					
					//ネットワーク有効化
					Param.wifiManager.enableNetwork(netID, true);
				}
			}
		}
		
		//AP自動接続された場合
		if(ReConnectFlg == Param.WLAN_RECONNECT) {
			
			//Wi-Fi設定を保存
			Param.wifiManager.saveConfiguration();
			//ネットワークに強制的に再接続
			Param.wifiManager.reassociate();
			
			// Posted to mHandler so the toast is shown from the thread that owns the handler.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(
						WlanService.this,
						"Wi-Fiを再接続します", Toast.LENGTH_LONG
					).show();
				}
			});
			
			//平均RSSI記録用の配列を初期化
			Param.initAvgRssi();
			//Wi-Fi再接続の場合はスキャンを少し休止させる
			Param.stopMonitoringFlg = true;
		}
	}
	

	
	
	/**
	 * 指定したクラス名のサービスが稼働しているかを判定する
	 * @param className クラス名（例：com.example.myService）
	 * @return true:稼働中/false:停止中
	 */
	private boolean isServiceRunning(String className){
	    // Integer.MAX_VALUE asks for every running service. A match needs the full class name to
	    // be equal.
	    ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
	    List<ActivityManager.RunningServiceInfo> serviceInfo = manager.getRunningServices(Integer.MAX_VALUE);
	    
	    for(int i=0; i<serviceInfo.size(); i++) {
	    	if(serviceInfo.get(i).service.getClassName().equals(className)) {
	    		return true;
	    	}
	    }
	    return false;
	}
}
