/*
 * Settings screen for the handover service, with four numeric fields and start and stop buttons.
 * Field values are saved to the "pref" preferences in onPause and shown again in onResume, falling
 * back to Param defaults. They reach Param's static fields only when the start button passes every
 * check, after which WlanService is started. Whether the service runs is decided by searching
 * ActivityManager's running services for Param.SERVICE_NAME, and that answer drives the status
 * text, the button errors and the back key. Starting clears the PREF_AUTO_STOP flag that
 * BroadcastRcv sets, and onResume reads it to label an automatic stop.
 */
package jp.co.renviza.handover;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/* ************************************************************************************
 * 機能概要　：メインアクティビティクラス。
 * 　　　　　　各種設定とハンドオーバーサービスの起動停止を行う。
 ************************************************************************************ */
public class MainActivity extends Activity implements View.OnClickListener 
{
	//Wi-Fi確認間隔
	EditText editTextPeriod;
	//RSSI平均
	EditText editTextAvgRssi;
	//サンプル数
	EditText editTextAvgRecord;
	//候補AP切替しきい値
	EditText editTextApReconnect;
	
	
    //**************************************************************************
	// 機能概要　：アプリ起動時の処理
	// 引数内容　：savedInstanceState = 復帰時に必要なデータ
	//**************************************************************************
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
       
        //サービスが起動していなければ初期化
        if(!isServiceRunning(Param.SERVICE_NAME))
		{
			// Static settings are reset only when no service is running, so reopening the screen
			// does not overwrite the values a running service is using.
			Param.initStaticVal();
			// chgSetVal has an empty body, so only initStaticVal changes state here.
			this.chgSetVal();
		}
        
        //Wi-Fi管理クラスを取得
        Param.wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        
        //ソフトキーボードの表示モードを設定
    	this.getWindow().setSoftInputMode(-1);
    	
        //各パーツ紐付け
		editTextPeriod = findViewById(R.id.editTextPeriod);
		editTextAvgRssi = findViewById(R.id.editTextAvgRssi);
		editTextAvgRecord = findViewById(R.id.editTextAvgRecord);
		editTextApReconnect = findViewById(R.id.editTextApReconnect);
		
		//サービスの起動/停止ボタン
		View buttonStartService = findViewById(R.id.button_startService);
	    // Both buttons share this activity's onClick, which tells them apart by view id.
	    buttonStartService.setOnClickListener(this);	    
	    View buttonStopService = findViewById(R.id.button_stopService);
	    buttonStopService.setOnClickListener(this);
        
	    //サービス状態表示テキストビュー
        Param.crSt = findViewById(R.id.textViewCurrentStatus);        
    }
    
    
  //**************************************************************************
 	// 機能概要　：再開時の処理
 	//**************************************************************************
    @SuppressLint("WorldWriteableFiles")
	@Override
  	public void onResume() 
    {
    	super.onResume();
    	
    	//保存している設定値を表示する
    	SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
    	// Each field shows its saved value or, when the key was never saved, the Param default, so
    	// a first run shows 1, -60, 10 and -55.
    	editTextPeriod.setText(Integer.toString(pref.getInt(Param.PREF_PERIOD, Param.initSleepTime)));
    	editTextAvgRssi.setText(Integer.toString(pref.getInt(Param.PREF_RSSI_AVG, Param.initRssiAvg)));
    	editTextAvgRecord.setText(Integer.toString(pref.getInt(Param.PREF_RSSI_RECORD, Param.initRssiRecord)));
    	// The status line that follows gives a running service priority; the automatic-stop label
    	// appears only when the service is stopped and PREF_AUTO_STOP is still true.
    	editTextApReconnect.setText(Integer.toString(pref.getInt(Param.PREF_AP_RECON, Param.initApReconnectVal)));
    	
    	//自動停止の記録があるかチェック
    	boolean AutoStopFlg = pref.getBoolean(Param.PREF_AUTO_STOP, Param.initAutoStop);
    	
    	//サービス動作中 or サービス停止中 or サービス自動停止中 を出力
    	if(isServiceRunning(Param.SERVICE_NAME))
    		Param.crSt.setText("　サービス動作中");
    	else if(AutoStopFlg)
    		Param.crSt.setText("　サービス停止中　[自動停止]");
    	else
    		Param.crSt.setText("　サービス停止中");
   	}
    	
    
  	//**************************************************************************
  	// 機能概要　：一時停止時の処理
  	//**************************************************************************
    @SuppressLint("WorldWriteableFiles")
	@Override
  	public void onPause() 
    {
       	super.onPause();
    		
        // Fields are written back without any range check, so an interval of 50 is saved and shown
        // again, yet the start button still refuses it; Param's static fields are not touched
        // here.
        SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
       	SharedPreferences.Editor e = pref.edit();
        	
       	//テキストの保存
       	if(editTextPeriod.getText().toString().length() != 0) 
       		e.putInt(Param.PREF_PERIOD,	parseFormValue(editTextPeriod, pref.getInt(Param.PREF_PERIOD, Param.initSleepTime)));
       	// An empty field is skipped, and a field that is not an int saves the value saved earlier,
       	// so in both cases the value saved earlier for that key survives.
       	if(editTextAvgRssi.getText().toString().length() != 0) 
       		e.putInt(Param.PREF_RSSI_AVG, parseFormValue(editTextAvgRssi, pref.getInt(Param.PREF_RSSI_AVG, Param.initRssiAvg)));
       	if(editTextAvgRecord.getText().toString().length() != 0) 
       		e.putInt(Param.PREF_RSSI_RECORD, parseFormValue(editTextAvgRecord, pref.getInt(Param.PREF_RSSI_RECORD, Param.initRssiRecord)));
       	if(editTextApReconnect.getText().toString().length() != 0) 
          	e.putInt(Param.PREF_AP_RECON, parseFormValue(editTextApReconnect, pref.getInt(Param.PREF_AP_RECON, Param.initApReconnectVal)));       	

       	// commit writes synchronously, so the values are stored before onResume can read them
       	// again.
       	e.commit();
    }
  

    //**************************************************************************
 	// 機能概要　：終了時の処理
 	//**************************************************************************
    @Override
    public void onDestroy() 
 	{
    	super.onDestroy();
 	}

    
	//**************************************************************************
	// 機能概要　：画面上でのボタン押下時の処理
	// 引数内容　：画面上のボタンデータ
	//**************************************************************************
	@SuppressLint("WorldWriteableFiles")
	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
			// サービスの起動ボタン押下時の処理
			case R.id.button_startService:
			{
				//すでにサービスが動いていたであれば、エラー処理をする。
				if(isServiceRunning(Param.SERVICE_NAME))
				{
					// Each failing check shows an OK-only dialog and breaks out of the switch, so
					// nothing later in this case runs and the service stays as it was.
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
					alertDialog.setTitle("エラー");
					alertDialog.setMessage("既にサービスは動作しています");
					alertDialog.setPositiveButton("OK", null);
					alertDialog.create();
					alertDialog.show();					
					break;
				}
				
				//フォームの値チェック（入力の形式のチェック）
				if(!isFormValueOk())
				{
					// isFormValueOk only tests for empty fields; text that is not a number is
					// handled by the parses below.
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
					alertDialog.setTitle("エラー");
					alertDialog.setMessage("設定値はすべて入力してください");
					alertDialog.setPositiveButton("OK", null);
	           		alertDialog.create();
	           		alertDialog.show();
	           		break;
				}
				
				//値チェック処理
				int tmp_sleepTime = parseFormValue(editTextPeriod, Param.UNKNOWN);		//監視間隔
				// These parses run only after isFormValueOk has confirmed that no field is empty. A
				// field that is not an int gives Param.UNKNOWN, which every range check below refuses.
				int tmp_rssiAvgValue = parseFormValue(editTextAvgRssi, Param.UNKNOWN);	//閾値
				int tmp_rssiAvgRecord = parseFormValue(editTextAvgRecord, Param.UNKNOWN);	//サンプリング数
				int tmp_apReconnectVal = parseFormValue(editTextApReconnect, Param.UNKNOWN); //AP切替しきい値
				
				//監視間隔のチェック
				if((tmp_sleepTime <= 0) || (tmp_sleepTime > 10))
				{
					//監視間隔入力エラー。
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
          			// An interval from 1 to 10 inclusive is accepted; 0 and 11 are refused.
          			alertDialog.setTitle("エラー");
					alertDialog.setMessage("監視間隔は1～10秒の範囲で入力してください");
					alertDialog.setPositiveButton("OK", null);
     				alertDialog.create();
     				alertDialog.show();
     				break;
				}

				//閾値のチェック
				if((tmp_rssiAvgValue < -90) || (tmp_rssiAvgValue > -20))
				{
					//値入力エラー。
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
					// The search threshold must lie from -90 to -20 inclusive, so -20 passes and
					// -19 is refused.
					alertDialog.setTitle("エラー");
					alertDialog.setMessage("AP検索しきい値は-90dB～-20dBの範囲で入力してください");
					alertDialog.setPositiveButton("OK", null);
					alertDialog.create();
					alertDialog.show();
					break;
				}
				
				//サンプリング数のチェック
				if((tmp_rssiAvgRecord <= 0) || (tmp_rssiAvgRecord > 10))
				{
					// The 1 to 10 limit matches the ten slots of Param.rssiBuf and the range
					// calcAvgRssi accepts.
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
     				alertDialog.setTitle("エラー");
     				alertDialog.setMessage("サンプル数は1～10件の範囲で入力してください");
     				alertDialog.setPositiveButton("OK", null);
     				alertDialog.create();
     				alertDialog.show();
     				break;
				}
				
				//AP切替しきい値のチェック
				if((tmp_apReconnectVal < -90) || (tmp_apReconnectVal > -20))
				{
					// Same -90 to -20 inclusive range as the search threshold.
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
     				alertDialog.setTitle("エラー");
     				alertDialog.setMessage("AP切替しきい値は-90dB～-20dBの範囲で入力してください");
     				alertDialog.setPositiveButton("OK", null);
     				alertDialog.create();
     				alertDialog.show();
     				break;
				}

				//しきい値設定処理
				Param.sleepTime = tmp_sleepTime;
				// The new values reach Param only here, after all four checks pass, so a refused
				// entry leaves the previous settings in force.
				Param.rssiAvgValue =  tmp_rssiAvgValue;
				Param.rssiAvgRecord =  tmp_rssiAvgRecord;
				Param.apReconnectVal = tmp_apReconnectVal;

				//サービス起動処理
				startService(new Intent(this, WlanService.class));
	           	
				//オプション画面のテキストを変える
	           	Param.crSt.setText("　サービス動作中");
	           	
				//トースト
				Toast.makeText(this,"ハンドオーバーのサービスを開始します", Toast.LENGTH_SHORT).show();
				
				//自動停止状態を記録する
				SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
				SharedPreferences.Editor e = pref.edit();
				// A manual start clears the automatic-stop flag, so onResume drops the
				// automatic-stop label and BroadcastRcv restarts the service after Wi-Fi returns
				// only if it stops the service itself first.
				e.putBoolean(Param.PREF_AUTO_STOP, false);
				e.commit();
				
				// This break also keeps control from falling through into the stop case.
				break;
			}
			
			// サービス停止ボタン処理
			case R.id.button_stopService:
				
				//サービスが動いていないのであれば、エラー処理をする。
				if(!isServiceRunning(Param.SERVICE_NAME))
				{
					// The stop path does not write PREF_AUTO_STOP; it only stops the service and
					// updates the status text.
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
					alertDialog.setTitle("エラー");
					alertDialog.setMessage("既にサービスは停止しています");
					alertDialog.setPositiveButton("OK", null);
					alertDialog.create();
					alertDialog.show();
					break;
				}
				                    	
				//サービスを停止する
				stopService(new Intent(this, WlanService.class));
				
				//オプション画面のテキストを変える
	           	Param.crSt.setText("　サービス停止中");
				
				//トースト
				Toast.makeText(this,"ハンドオーバーのサービスを停止します", Toast.LENGTH_SHORT).show();
				
				break;
				
		}	
			
	}
	
	
	//**************************************************************************
	// 機能概要　：設定値の反映（処理なし）
	//**************************************************************************
	private void chgSetVal() 
    {
    }
	

	//**************************************************************************
 	// 機能概要　：戻るボタン
 	//**************************************************************************
 	@Override
 	public boolean onKeyDown (int keyCode, KeyEvent event)
 	{
 		// result is what the framework receives: true means the key was consumed here.
 		boolean result = false;
 		
 		switch (keyCode)
 		{
 			case KeyEvent.KEYCODE_BACK:
 			
 				//サービスが動作中の場合のみバックグラウンドへ移す
 				if(isServiceRunning(Param.SERVICE_NAME))
 				{
 					// While the service runs, Back sends the whole task to the background instead
 					// of the default handling.
 					moveTaskToBack(false);
 					result = true;
 				}
 				else
 				{
 					// With the service stopped, Back gets the default Activity handling.
 					result = super.onKeyDown(keyCode, event);
 				}
            	break;
			
			default:
				
				result = super.onKeyDown(keyCode, event);
				break;
 		}
 			
 		return result;
    }
	
	
	//**************************************************************************
	// 機能概要　：フォームの必須値をチェックする
	// 返却値　　：true = OK, false = NG
	//**************************************************************************
	private boolean isFormValueOk()
	{
		//空白かどうかの判別を行う画面項目
		ArrayList<EditText> textList = new ArrayList<EditText>();
		
		// The four fields are checked in form order, and the first empty one ends the loop with
		// false.
		textList.add(editTextPeriod);
		textList.add(editTextAvgRssi);
		textList.add(editTextAvgRecord);
		textList.add(editTextApReconnect);
		
		//空白チェック(未入力だとエラー)
		for(int i = 0; i < textList.size(); i++)
		{
			// Only emptiness is checked, so "abc" or "1.5" passes here.
			if(textList.get(i).getText().toString().length() == 0)
				return false;
		}
		
		return true;
	}


	//**************************************************************************
	// 機能概要　：フォームの値を整数に変換する
	// 引数内容　：editText = 画面項目、defValue = 整数でない場合の値
	// 返却値　　：整数値、整数でない場合は defValue
	//**************************************************************************
	private int parseFormValue(EditText editText, int defValue)
	{
		try
		{
			// parseInt accepts a leading sign, so "-60" gives -60; a decimal, a non-digit or a
			// value beyond int range throws and yields defValue instead.
			return Integer.parseInt(editText.getText().toString());
		}
		catch(NumberFormatException e)
		{
			return defValue;
		}
	}



	//**************************************************************************
	// 機能概要　：サービスが起動しているかどうかを返す
	// 引数内容　：serviceName = サービス名
	// 返却値　　：true = 起動中、false = 停止中
	//**************************************************************************	
	private boolean isServiceRunning(String serviceName)
	{	
		//システムアクティビティマネージャを取得	
		ActivityManager am = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
		
		//動いているサービスをリストにまとめる
		List<ActivityManager.RunningServiceInfo> serviceInfos =
				am.getRunningServices(Integer.MAX_VALUE);
	
		//サービスが動いていたら判定
		for(int i = 0; i < serviceInfos.size(); i++)
		{
			// Same lookup as in BroadcastRcv: the fully qualified class name is compared, and
			// Integer.MAX_VALUE keeps the list uncapped.
			if(serviceInfos.get(i).service.getClassName().equals(serviceName))
				return true;
		}
		
		return false;
	}

}
