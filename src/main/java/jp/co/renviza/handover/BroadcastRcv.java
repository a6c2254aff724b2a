/*
 * Reacts to Wi-Fi state broadcasts by stopping or restarting WlanService. When Wi-Fi turns off
 * while the service runs, it stops the service and sets PREF_AUTO_STOP to true in the "pref"
 * preferences. When Wi-Fi turns on and that flag is set, it starts the service and clears the
 * flag. MainActivity reads and writes the same flag, so only a stop made here leads to an
 * automatic restart.
 */
package jp.co.renviza.handover;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import java.util.List;

/* ************************************************************************************
 * 機能概要　：Broadcast受信クラス
 * 　　　　　　Wi-Fi状態変化を受信し、必要に応じてサービスの起動・停止を行う。
 ************************************************************************************ */
public class BroadcastRcv extends BroadcastReceiver 
{

	//**************************************************************************
	// 機能概要　：Wi-Fi状態が変化したことを受け取る
	// 引数内容　：context = 送信元コンテキスト
	//　　　　　　intent = 送信元Intent
	//**************************************************************************	
	@SuppressLint("WorldWriteableFiles")
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		boolean AutoStopFlg;
		
		//Wi-Fi状態変化のBroadcastか
		if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) 
		{	
			//Wi-Fiのステータス		
			int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
			
			//自動停止が動いたかどうかの記録を読み込む
			SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
			// Read once before the switch; only the enabled branch acts on this value.
			AutoStopFlg = pref.getBoolean(Param.PREF_AUTO_STOP, Param.initAutoStop);
			
			// Only DISABLED and ENABLED act; other states fall to the empty default, and a missing
			// extra reads as 0, which matches neither of them.
			switch(state) 
			{
	            case WifiManager.WIFI_STATE_DISABLED:			//Wi-Fi無効
	                
	            	//サービス動いていたら止める
	            	if(isServiceRunning(Param.SERVICE_NAME, context))
	            	{
	            		context.stopService(new Intent(context, WlanService.class));
	            	
	            		//自動停止状態を記録する
	            		SharedPreferences.Editor e = pref.edit();
	            		// The flag is set only when this receiver stopped a running service, so
	            		// turning Wi-Fi off while the service is already stopped never arms an
	            		// automatic restart.
	            		e.putBoolean(Param.PREF_AUTO_STOP, true);
	            		// commit writes synchronously, so the flag is stored before onReceive
	            		// returns.
	            		e.commit();
	            		
	            		//トースト
	            		Toast.makeText(context, "Wi-Fiが無効に変更されました。ハンドオーバーのサービスを自動停止します。",
	            				Toast.LENGTH_LONG).show();
	            	}
	            	
	                break;
	                
	            case WifiManager.WIFI_STATE_ENABLED:			//Wi-Fi有効
	            	
	            	//サービス自動停止をしていたら起動
	            	if(AutoStopFlg)
	            	{
		            	context.startService(new Intent(context, WlanService.class));
		            	
		            	//自動停止状態を記録する
		            	SharedPreferences.Editor e = pref.edit();
		            	// Clearing the flag means a second ENABLED broadcast does not start the
		            	// service again.
		            	e.putBoolean(Param.PREF_AUTO_STOP, false);
		        		e.commit();
		        		
		        		//トースト
		        		Toast.makeText(context, "Wi-Fiが有効に変更されました。ハンドオーバーのサービスを自動開始します。",
		        			Toast.LENGTH_LONG).show();
	            	}
	            	
	                break;
	               
	            default:    	
				
			}
		}
	}
	
	
	//**************************************************************************
	// 機能概要　：このアプリのサービスがバックグラウンドで起動しているかどうかを返す
	// 引数内容　：serviceName = サービス名
	//　　　　　　ctx = このアプリケーションのコンテキスト
	// 返却値　　：true = 起動中、false = 停止中
	//**************************************************************************	
	private boolean isServiceRunning(String serviceName, Context ctx)
	{	
		//システムアクティビティマネージャを取得	
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		
		//動いているサービスをリストにまとめる
		List<ActivityManager.RunningServiceInfo> serviceInfos =
				am.getRunningServices(Integer.MAX_VALUE);
	
		//サービスが動いていたら判定
		for(int i = 0; i < serviceInfos.size(); i++)
		{
			// Matches on the fully qualified class name, which is what Param.SERVICE_NAME holds;
			// Integer.MAX_VALUE keeps the running-service list from being cut short.
			if(serviceInfos.get(i).service.getClassName().equals(serviceName))
				return true;
		}
		
		return false;
	}
}
