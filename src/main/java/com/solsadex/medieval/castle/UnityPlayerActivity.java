/*
 * Hosts the Unity game view and carries the game's requests out to ad networks, Google Play Games
 * leaderboards and native dialogs. The game calls in through UnitySendToAndroidWithItemInfo and
 * UnitySendToAndroidWithStatisticInfo with numeric codes and scores. Each UI action is posted to
 * the main thread with runOnUiThread before it touches views, ads or leaderboards. AdMob
 * interstitials are preloaded into three slots and shown in priority order, with Unity Ads as the
 * fallback. Sign-in state lives in googleLoginSuccess for the session and in the "logined"
 * preference across launches, and it decides whether scores are submitted or a login prompt
 * appears. Lifecycle, focus, configuration and input events are forwarded to the UnityPlayer.
 */
package com.solsadex.medieval.castle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.GameHelper;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;

public class UnityPlayerActivity extends Activity implements GameHelper.GameHelperListener,IUnityAdsListener {

	/**
	 * Points at this activity so anonymous listeners and runnables can use it as a Context;
	 * getSign reads it, so it must be set before getSign runs.
	 */
	private UnityPlayerActivity _instance;
	private boolean googleLoginSuccess = false;
	protected UnityPlayer mUnityPlayer;
	protected GameHelper mmHelper;
	private InterstitialAd interstitial;
	private InterstitialAd  init_interstitial_0;
	private InterstitialAd  init_interstitial_1;
	private InterstitialAd  init_interstitial_2;
	private RewardedVideoAd mAd;
	/**
	 * Last score reported by the game; resubmitted when sign-in succeeds, so it is 0 if no game
	 * has ended yet.
	 */
	private int gamescores = 0;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	/**
	 * firstgameover and overcount together decide whether an unsigned game over shows the login
	 * dialog or only a toast; see submitscoresUI.
	 */
	private boolean firstgameover = true;
	private int overcount = 0;

	/**
	 * Lowercase hex MD5 of this app's first signing signature, sent to the game on request code
	 * 24.
	 */
	private String codesignstr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// requestWindowFeature must run before any content view is set, so it comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBX_8888);

		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();

		// Assigned before getSign because getSign compares package names against
		// _instance.getPackageName().
		_instance = this;
		 String str =getSign(this);
		 codesignstr = stringToMD5(str);

		 // Preloads the three fallback interstitials, then starts the launch interstitial that
		 // shows itself as soon as it loads.
		 initialads_0();
        initialads_1();
        initialads_2();
        showads();
		UnityAds.initialize(this, "UNITY_GAME_ID", this);


		sharedPreferences = getSharedPreferences("google", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		boolean logined = sharedPreferences.getBoolean("logined",false);

		// A previous successful sign-in is retried automatically 4 seconds after launch. The
		// runnable runs on the main thread after onCreate returns, so mmHelper has been created
		// and set up by then.
		if(logined) {

            new Handler().postDelayed(new Runnable(){
                public void run() {

                    mmHelper.beginUserInitiatedSignIn();

                }
            }, 4000);

		}


		if(mmHelper == null) {
			getGameHelper();
		}

		mmHelper.setup(this);
	}



	public void UnitySendToAndroidWithItemInfo(final int num) {

		// Codes 0, 1, 2, 5, 6 and 7 all show an interstitial; 8 opens the leaderboard; 24 replies
		// to the game; 23 shows an ad and then the exit prompt. Any other code does nothing.
		switch(num) {

			case 0:
				showadmobadsUI();
				break;
			case 1:
				showadmobadsUI();
				break;

			case 2:
				showadmobadsUI();
				break;

			case 5:
				showadmobadsUI();
				break;

			case 6:
				showadmobadsUI();
				break;
			case 7:
				showadmobadsUI();
				break;
			case 8:
				showleaderboardsUI();
				break;

			case 24:
				// Sends the signature hash to the "Launcher" object's OnReceiveConfirmMSG method.
				UnityPlayer.UnitySendMessage("Launcher", "OnReceiveConfirmMSG", codesignstr);
				break;
			case 23:
				showadmobadsUI();
				// Both calls go through runOnUiThread, so the ad step is started before the exit
				// dialog is built.
				showExitUI();
				break;
		}




	}

	/**
	 * Only killnum is used. It is submitted now and also kept so onSignInSucceeded can submit it
	 * again after a later login.
	 */
	public void UnitySendToAndroidWithStatisticInfo(final int killnum, int headcnt, int gamemode) {

	submitscoresUI(killnum);
	gamescores = killnum;

	}




	private void ShowMSG(final String msg) {

		try
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(_instance, msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
		catch (Exception e)
		{
			Log.e("error", "error", e);
		}
	}

	/**
	 * Scans every installed package for this app's own entry and returns its first signature as a
	 * character string, or null if no entry matches.
	 */
	private String getSign(Context context) {
		PackageManager manager = context.getPackageManager();
		List<PackageInfo> apps = manager.getInstalledPackages(PackageManager.GET_SIGNATURES);
		Iterator<PackageInfo> iter = apps.iterator();
		PackageInfo packageinfo = null;
		String sign = null;
		while (iter.hasNext()) {
			packageinfo = iter.next();
			String packageName = packageinfo.packageName;

			if (packageName.equals(_instance.getPackageName())) {
				sign = packageinfo.signatures[0].toCharsString();
				break;
			}

		}
		return sign;
	}

	/**
	 * Returns null if MD5 or UTF-8 is unavailable. Each of the 16 digest bytes becomes two
	 * lowercase hex digits, giving 32 characters.
	 */
	public static String stringToMD5(String string) {
		byte[] hash;

		try {
			hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			// Pads single-digit values: byte 0x0A gives b&0xFF = 10, below 0x10, so "0" then "a"
			// are appended; byte -1 gives 0xFF and appends "ff".
			if ((b&0xFF) < 0x10)
				hex.append("0");
			hex.append(Integer.toHexString(b&0xFF));
		}

		return hex.toString();
	}

	/**
	 * Each call discards the slot's current ad object and starts loading a fresh one. initialads_1
	 * and initialads_2 do the same for their own slots.
	 */
	public void initialads_0(){
		init_interstitial_0 = new InterstitialAd(this);
		init_interstitial_0.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		AdRequest adRequest = new AdRequest.Builder().build();
		init_interstitial_0.loadAd(adRequest);

		// Set an AdListener.
		init_interstitial_0.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {

			}

			@Override
			public void onAdClosed() {

				super.onAdClosed();

			}
		});

	}

	public void initialads_1(){ init_interstitial_1 = new InterstitialAd(this);
		init_interstitial_1.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		AdRequest adRequest = new AdRequest.Builder().build();
		init_interstitial_1.loadAd(adRequest);

		// Set an AdListener.
		init_interstitial_1.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {

			}

			@Override
			public void onAdClosed() {

				super.onAdClosed();

			}
		});
	}


	public void initialads_2(){ init_interstitial_2 = new InterstitialAd(this);
		init_interstitial_2.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		AdRequest adRequest = new AdRequest.Builder().build();
		init_interstitial_2.loadAd(adRequest);

		// Set an AdListener.
		init_interstitial_2.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {

			}

			@Override
			public void onAdClosed() {

				super.onAdClosed();

			}
		});
	}

	/**
	 * Must run on the main thread; showadmobadsUI posts it there. After showing slot k, slots 0
	 * through k are reloaded. For example, with slot 0 still loading and slot 1 loaded, slot 1 is
	 * shown and slots 0 and 1 are both restarted.
	 */
	public void displayInterstitial() {

		if (init_interstitial_0.isLoaded()) {

			init_interstitial_0.show();
			initialads_0();

		}else if(init_interstitial_1.isLoaded()){

			init_interstitial_1.show();
			initialads_0();
			initialads_1();

		}else if(init_interstitial_2.isLoaded()){

			init_interstitial_2.show();
			initialads_0();
			initialads_1();
			initialads_2();

		}else{
			// No AdMob slot is ready, so a Unity Ads video is shown if one is available, and all
			// three slots are reloaded either way.
			if (UnityAds.isReady()) {

				UnityAds.show(_instance);

			}
			initialads_0();
			initialads_1();
			initialads_2();

		}
	}


	/**
	 * Loads a separate interstitial that shows itself the moment it finishes loading. If the load
	 * fails, a Unity Ads video plays instead when one is ready.
	 */
	public void showads() {

		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		// Set an AdListener.
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				if (interstitial.isLoaded()) {
				interstitial.show();

				} else {
					Log.d("aa", "Interstitial ad was not ready to be shown.");
				}
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {

				if (UnityAds.isReady()) {

					UnityAds.show(_instance);

				}
			}
		});

		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);
	}




	/**
	 * Every *UI wrapper follows this pattern: the work is posted to the main thread, and an
	 * exception thrown while posting is only logged.
	 */
	private void showadmobadsUI() {

		try
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{

					displayInterstitial();

				}
			});
		}
		catch (Exception e)
		{
			Log.e("djjd", "error", e);
		}
	}

	private void showRateUI() {

		try
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{

					dialogRate();

				}
			});
		}
		catch (Exception e)
		{
			Log.e("djjd", "error", e);
		}
	}

	private void ShowDialogStringsUI(final String str) {

		try
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{

					ShowDialogStrings(str);

				}
			});
		}
		catch (Exception e)
		{
			Log.e("djjd", "error", e);
		}
	}

	/**
	 * Shows a "Tips" dialog with the given text and a single OK button.
	 */
	protected void ShowDialogStrings(String str) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(str);
		dialog.setTitle("Tips");

		dialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		dialog.create().show();
	}

	/**
	 * Offers to open the store page for this app; Cancel just closes the dialog.
	 */
	protected void dialogRate() {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage("Can you rate for us? Thank you very much!");
		dialog.setTitle("Tips");

		dialog.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Rate();
			}
		});

		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		dialog.create().show();
	}

	private void showExitUI() {

		try
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					dialogExit();

					}

			});
		}
		catch (Exception e)
		{
			Log.e("djjd", "error", e);
		}
	}

	public void Rate() {

		// Opens this package's store listing, aiming the intent at the Play Store activity by
		// class name.
		Uri uri = Uri.parse("market://details?id=" + getPackageName());

		Intent it = new Intent(Intent.ACTION_VIEW, uri);

		it.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");

		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			startActivity(it);
		} catch (ActivityNotFoundException e) {
			Log.e("djjd", "error", e);
		}

	}

	protected void dialogExit() {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage("Want to Exit?");
		dialog.setTitle("Tips");

		// "Rate" opens the store page and leaves the app running, "Exit" finishes this activity,
		// and "Cancel" only closes the dialog.
		dialog.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Rate();
			}
		});

		dialog.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				_instance.finish();
			}
		});

		dialog.setNeutralButton("Cancel",new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		dialog.create().show();
	}

	@Override
	protected void onDestroy() {

		// The Unity runtime is shut down before the activity's own teardown.
		mUnityPlayer.quit();
		super.onDestroy();
	}

	// onPause()/onResume() must send the same events to the UnityPlayer as
	// Unity's own Activity
	@Override
	protected void onPause() {
		super.onPause();
		mUnityPlayer.pause();

	}

	@Override
	protected void onResume() {
		super.onResume();
		mUnityPlayer.resume();
	}


	public GameHelper getGameHelper() {

		if (mmHelper == null) {
			// Created on first use with only the Games client; later calls return the same helper.
			mmHelper = new GameHelper(this, GameHelper.CLIENT_GAMES);
			mmHelper.enableDebugLog(false);
		}
		
		return mmHelper;
	}

	protected GoogleApiClient getApiClient() {

		return mmHelper.getApiClient();
	}

	protected String getInvitationId() {

		return mmHelper.getInvitationId();
	}

	protected void reconnectClient() {

		mmHelper.reconnectClient();
	}

	protected boolean hasSignInError() {

		return mmHelper.hasSignInError();
	}
	
	protected GameHelper.SignInFailureReason getSignInError() {

		return mmHelper.getSignInError();
	}
	
	@Override
	public void onSignInSucceeded() {

		// Persisting "logined" makes the next launch retry sign-in automatically. commit writes
		// synchronously before the score is resubmitted.
		this.googleLoginSuccess = true;

			editor.putBoolean("logined",true);
			editor.commit();
			submitscoresUI(gamescores);

	}

	@Override
	public void onSignInFailed() {

		// Only the session flag is cleared; a stored "logined" value stays true, so the next
		// launch still retries sign-in.
		this.googleLoginSuccess = false;
	}
	
	@Override
	protected void onActivityResult(int request, int response, Intent data) {

		super.onActivityResult(request, response, data);
		// GameHelper needs the activity results from its sign-in resolution screens to finish
		// connecting.
		mmHelper.onActivityResult(request, response, data);
	}

	protected void beginUserInitiatedSignIn() {

		mmHelper.beginUserInitiatedSignIn();
	}

	public void showleaderboardsUI() {

		try
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					showleaderboards();

				}
			});
		}
		catch (Exception e)
		{
			Log.e("error", "error", e);
		}
	}

	/**
	 * When signed in, opens the leaderboard with request code 11; otherwise starts sign-in
	 * instead, and the leaderboard is not opened automatically afterwards.
	 */
	public void showleaderboards() {

		if(this.googleLoginSuccess){

			Intent intent = Games.Leaderboards.getLeaderboardIntent(mmHelper.getApiClient(), getResources().getString(R.string.leaderboard_leaderboards));
			startActivityForResult(intent, 11);
		}else{

			beginUserInitiatedSignIn();

		}
	}

	public void submitscoresUI(final int scores) {


		try {
			runOnUiThread(new Runnable() {

				public void run() {
					if(googleLoginSuccess){

						Games.Leaderboards.submitScore(mmHelper.getApiClient(), _instance.getResources().getString(R.string.leaderboard_leaderboards), scores);

					}else{
						// Traced from the start: the first unsigned game over shows the dialog,
						// raises overcount from 0 to 1 and then sets it to 4. The second shows the
						// dialog, raises it to 5, clears firstgameover and resets it to 4. From
						// the third on, only the toast appears.
						if(firstgameover){
							dialog();
							overcount++;
							if(overcount>3){
								firstgameover = false;
							}
						}else{
							Toast.makeText(_instance,"Please Login Google",Toast.LENGTH_SHORT).show();
							}
						overcount = 4;
					}
				}

			});
		} catch (Exception e)
		{
			Log.e("error", "error", e);
		}
	}

	protected void dialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		RelativeLayout wrapper = (RelativeLayout) inflater.inflate(
				R.layout.logingoogle, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(_instance);
		// The custom layout is installed after show(), so the dialog's own content set up during
		// show() does not replace it.
		final Dialog dialog = builder.create(); // 创建对话框
		dialog.show();
		dialog.getWindow().setContentView(wrapper); // 设置布局
		final Button btnOK = wrapper.findViewById(R.id.login_btn);

		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The login button starts Play Games sign-in; a success lands in
				// onSignInSucceeded.
				beginUserInitiatedSignIn();
				dialog.dismiss();
			}

		});
	}

	protected void loading_dialog(final boolean show) {

	}



	/**
	 * Does the same as the signed-in branch of submitscoresUI, but in place; a signed-out call
	 * shows a toast with no dialog.
	 */
	public void submitscores(final int scores) {

		if(this.googleLoginSuccess){

			Games.Leaderboards.submitScore(mmHelper.getApiClient(), getResources().getString(R.string.leaderboard_leaderboards), scores);

		}else{

			Toast.makeText(_instance,"Login Google on Menu Rank!",Toast.LENGTH_SHORT).show();
		}
	}

	public void getleaderboards() {
		
		if(this.googleLoginSuccess){

			Intent intent = Games.Leaderboards.getLeaderboardIntent(mmHelper.getApiClient(), getResources().getString(R.string.leaderboard_leaderboards));
			startActivityForResult(intent, 11);
		}else{

			mmHelper.beginUserInitiatedSignIn();

		}
	}

	/**
	 * The four Unity Ads callbacks do nothing, so no ad outcome is reported back to the game.
	 */
	@Override
	public void onUnityAdsReady(String s) {

	}

	@Override
	public void onUnityAdsStart(String s) {

	}

	@Override
	public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {

	}

	@Override
	public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {

	}

	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		mUnityPlayer.configurationChanged(config);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Multi-character key events go straight to Unity; other keys follow normal dispatch and
		// reach onKeyDown and onKeyUp, which inject them.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touch and generic motion events are handed to Unity, and its return value is reported as
		// the handled result.
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}


}
