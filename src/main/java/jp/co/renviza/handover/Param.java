/*
 * Holds process-wide static state used by MainActivity and BroadcastRcv: preference key names, the
 * current settings, status flags, the WifiManager and status TextView, and a ten-slot buffer for a
 * running RSSI average. MainActivity fills the settings through initStaticVal and its start
 * button. calcAvgRssi appends one reading per call and returns the mean of the last recordNum
 * readings, or of all readings so far until that many have arrived. Because the buffer index and
 * full flag persist between calls, initAvgRssi is what starts a new series.
 */
package jp.co.renviza.handover;

import android.net.wifi.WifiManager;
import android.widget.TextView;

/* ************************************************************************************
 * 機能概要　：パラメータ定義クラス
 * 　　　　　　基本設定やメインアクティビティ・サービスで使うパラメータを定義する。
 ************************************************************************************ */
public class Param 
{		
	//サービス名
	static final String SERVICE_NAME = "jp.co.renviza.handover.WlanService";
	//Wi-Fiが無効にされた際にサービスの自動停止をしたことを保存する値
	static final String PREF_AUTO_STOP = "WlanAutoStopService";
	//Wi-Fi状態確認間隔
	static final String PREF_PERIOD = "WlanCheckPeriod";
	//接続状態確認待ち時間
	static final String PREF_CN_WAIT = "WlanConnectWait";
	//RSSIサンプル数
	static final String PREF_RSSI_RECORD = "WlanRssiRecord";
    //RSSI平均値電界強度
	static final String PREF_RSSI_AVG = "WlanRssiAvg";
    //候補APへ切替するRSSIのしきい値
    static final String PREF_AP_RECON = "WlanApReconnect";
    
	//監視対象SSID名
	static String ssidName;
	
	//各種配備情報
	
	//現在のRSSI値
	static int currentRssiValue;
	//監視間隔(秒)
	static int	sleepTime;	
	//RSSI平均をとる閾値
	static int rssiAvgValue;
	//RSSIの平均値
	static int currentRssiAvg;
	//現在のWIFI接続確認周期(秒)
	static int monitoringWait;
	//候補APへ切替するRSSIのしきい値
	static int apReconnectVal;
	//監視を休止している時間(秒)
	static int stopMonitoringTime;
	
	//インスタンス
	
	//Wi-Fi管理クラス
	static WifiManager wifiManager;	
	//パラメータ表示用テキストビュー
	static TextView crSt = null;
	
	//フラグ指標
	
	//Wi-Fi再接続後に監視を休止しているか否か
	static boolean stopMonitoringFlg;
	//Wi-Fi再接続をしているか否か
	static boolean wlanHandOverFlg;
	
	//RSSI平均でんぱ強度をとるロジックで使う
	
	//サンプリング件数
	static int rssiAvgRecord;
	//サンプリング数を超えたことを示すフラグ
	static boolean rssiFullFlg;
	//サンプリングバッファのインデックス
	static int rssiBufIndex;
	//サンプリングバッファ配列
	static int  rssiBuf[] = new int[10];
        
	//RSSIサンプル数初期値
	static final int  initRssiRecord = 10;
    //RSSI平均電界強度の初期値
	static final int initRssiAvg = -60;
    //現在のRSSI値初期値
	static final int initRssiValue = -60;
	//スレッドの監視間隔(秒)
	static final int initSleepTime = 1;
	//WIFI接続確認周期(秒)
	static final int initMonitoringWait = 10;
	//初期自動停止
	static final boolean initAutoStop = false;
    //候補APへ切替するRSSIのしきい値
    static final int initApReconnectVal = -55;
	
	//マジック値
	
	static final int RESULT_UNKNOWN = 500;
	static final int RESULT_WLAN_OK = 100;
	static final int RESULT_WLAN_RESTART = 101;
	static final int RESULT_WLAN_DISCONNECT = 102;
	static final int RESULT_WLAN_NO_CONNECT = 103;
	static final int WLAN_RESTART = 0;
	static final int WLAN_DISCONNECT = 1;
	static final int WLAN_RECONNECT = 1;
	//エラーinteger値
	static final int UNKNOWN = -999;
	
	/**
	 * This resets the settings, the averaging state and stopMonitoringFlg. wifiManager, crSt and
	 * wlanHandOverFlg are left as they are.
	 */
	public static void initStaticVal()
	{
		currentRssiValue = 0;
		sleepTime = initSleepTime;
		rssiAvgValue = initRssiAvg;
		rssiAvgRecord = initRssiRecord;
		currentRssiAvg = 0;
		monitoringWait = initMonitoringWait;
		apReconnectVal = initApReconnectVal;
		ssidName = null;
		stopMonitoringFlg = false;
		// Clears the averaging buffer so the next calcAvgRssi starts a fresh series.
		initAvgRssi();
	}
			
	/* ******************************************************************************** 
    * 機能概要		:電界強度の平均値を算出する（算出単位：RSSI）
	* 
	* 引数内容		:newRssi = 今回のRSSI値、recordNum = サンプリング数
	* 
	* 返却値		:電界強度 平均値（算出単位：RSSI）
	* 備考			:指定のサンプリング数に足りないうちは取得した件数で平均をとる。
	*******************************************************************************/
	public static int calcAvgRssi(int newRssi, int recordNum)
	{
		int i;
		int sum = 0;
		int ave = UNKNOWN;
		
		// recordNum is capped at 10, the length of rssiBuf, and readings below -100 are refused;
		// either case returns UNKNOWN (-999) without touching the buffer.
		if((recordNum <= 0) || (recordNum > 10) || (newRssi < -100))
		{
			return ave;
		}
		else
		{
			//指定のサンプリング数を過ぎた場合は一周目の処理を行わない。
			if(recordNum <= rssiBufIndex)
			{
				// Wraps once recordNum slots are filled: with recordNum 3, calls one to three fill
				// slots 0 to 2, and the fourth call sees index 3, resets it to 0 and marks the
				// buffer full, so its reading overwrites the oldest.
				rssiBufIndex = 0;
				rssiFullFlg = true;
			}

			//配列に対する追加処理
			rssiBuf[rssiBufIndex] = newRssi;
			rssiBufIndex++;

			//平均値の算出を行う。
			if(rssiFullFlg)
			{
				for(i = 0; i < recordNum; i++)
					sum += rssiBuf[i];

				// Integer division truncates toward zero, so readings -61, -62 and -64 sum to -187
				// and give -62.
				ave = (sum / recordNum);

			}
			else
			{
				for(i = 0; i < rssiBufIndex; i++)
					sum += rssiBuf[i];

				// Before the buffer is full the mean covers only the readings so far; the index
				// was just incremented, so it is at least 1 and never divides by zero.
				ave = (sum / rssiBufIndex);
			}
		
			return ave;
		
		}
	}
		
	/* ******************************************************************************** 
     * 機能概要		:電界強度平均バッファを初期化する
	 * 
	 * 引数内容		:なし
	 * 
	 * 返却値		:なし
	 *******************************************************************************/
	public static void initAvgRssi()
	{
		// All ten slots are zeroed, whatever recordNum is in use.
		for(int i = 0; i < 10; i++)
		rssiBuf[i] = 0;
		
		rssiBufIndex = 0;
		// Resetting the flag makes calcAvgRssi divide by the reading count again until recordNum
		// readings arrive.
		rssiFullFlg = false;
	}
}
