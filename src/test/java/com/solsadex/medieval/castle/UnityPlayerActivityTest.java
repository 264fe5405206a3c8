/*
 * Runs UnityPlayerActivity under Robolectric against stub SDKs that log what they do, so each test
 * checks the activity through log tags, started intents, dialogs and toasts. install() sets the
 * package signature before each test, and launch() builds and resumes the activity, so preferences
 * and connectivity must be set before launch(). Interstitial slots are read by reflection, and
 * their loads finish only when the main looper runs. Sign-in is answered by hand through
 * answerSignIn.
 */
package com.solsadex.medieval.castle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

	// The certificate as the installer records it; its chars string is this hex.
	private static final String SIGNATURE = "0a1b2c3d4e5f";
	/**
	 * The value the code-24 test expects inside the Launcher.OnReceiveConfirmMSG message.
	 */
	private static final String SIGNATURE_MD5 = "9eeb98ca3c2e1719ec769bafd50f2ba9";
	private static final String SIGN_IN = "com.google.android.gms.games.SIGN_IN";

	private Application app;
	private ActivityController<UnityPlayerActivity> controller;
	private UnityPlayerActivity activity;

	/**
	 * Runs before any launch, so the package info already lists this signature when the activity
	 * starts.
	 */
	@Before
	public void install() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[]{new Signature(SIGNATURE)};
	}

	/**
	 * setup() runs create through resume and visible at once, so any state the activity reads at
	 * start must be set before this call.
	 */
	private void launch() {
		controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * Every later InterstitialAd stub load then fails; called before launch, the launch loads fail
	 * too.
	 */
	private void goOffline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/**
	 * Reads init_interstitial_0 to 2 by reflection; renaming those fields breaks these tests.
	 */
	private InterstitialAd slot(int index) throws Exception {
		java.lang.reflect.Field field = UnityPlayerActivity.class.getDeclaredField("init_interstitial_" + index);
		field.setAccessible(true);
		return (InterstitialAd) field.get(activity);
	}

	/**
	 * Pops the next start-for-result, so each call sees a new one; with none queued the test
	 * fails.
	 */
	private Intent nextStarted(int requestCode) {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		return started.intent;
	}

	/**
	 * Answers the 9001 request through the activity's onActivityResult.
	 */
	private void answerSignIn(int resultCode) {
		Intent signIn = nextStarted(9001);
		assertEquals(SIGN_IN, signIn.getAction());
		shadowOf(activity).receiveResult(signIn, resultCode, null);
	}

	/**
	 * AlertDialog runs button listeners from a posted message, so the idle is what makes their
	 * effect visible.
	 */
	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertStorePage(Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.solsadex.medieval.castle", intent.getDataString());
		assertEquals("com.android.vending", intent.getComponent().getPackageName());
	}

	@Test
	public void launchShowsPlayerAndLaunchAdAndPreloadsSlots() throws Exception {
		launch();
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		UnityPlayer player = activity.mUnityPlayer;
		assertSame(player, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertTrue(player.isFocused());
		// The launch shows one ad; setup() has already run the posted loads, so all three slots
		// read as loaded.
		assertEquals(1, logs("Ads").size());
		assertTrue(slot(0).isLoaded() && slot(1).isLoaded() && slot(2).isLoaded());
		assertEquals(List.of("initialize UNITY_GAME_ID"), logs("UnityAds"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void relaunchAfterSignInStartsSignInAfter4000ms() {
		// A stored 'logined' flag makes launch start sign-in by itself after a delay.
		app.getSharedPreferences("google", Context.MODE_PRIVATE).edit().putBoolean("logined", true).commit();
		long created = SystemClock.uptimeMillis();
		launch();
		// setup() itself moves the clock on a little; the delay counts from onCreate.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 3999 - SystemClock.uptimeMillis()));
		// If created is 1000 and setup left the clock at 1020, the idle is 3979 ms and ends at
		// 4999, one short of created plus 4000; the next 1 ms releases the sign-in.
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		answerSignIn(Activity.RESULT_OK);
		assertEquals(1, logs("Games").size());
	}

	@Test
	public void requestsShowFirstLoadedSlotAndReloadIt() throws Exception {
		launch();
		InterstitialAd first = slot(0), second = slot(1), third = slot(2);
		// Code 0 shows slot 0, which the stub marks used; a new, still loading ad replaces it,
		// while slot 1 stays.
		activity.UnitySendToAndroidWithItemInfo(0);
		assertFalse(first.isLoaded());
		assertNotSame(first, slot(0));
		assertSame(second, slot(1));
		InterstitialAd reloading = slot(0);
		// Slot 0 is still loading, so code 7 takes slot 1, which is replaced the same way; slot 2
		// stays loaded.
		activity.UnitySendToAndroidWithItemInfo(7);
		assertFalse(second.isLoaded());
		assertNotSame(reloading, slot(0));
		assertNotSame(second, slot(1));
		assertSame(third, slot(2));
		assertTrue(third.isLoaded());
		assertEquals(3, logs("Ads").size());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(slot(0).isLoaded() && slot(1).isLoaded() && third.isLoaded());
	}

	@Test
	public void offlineLaunchAndRequestsFallBackToUnityAds() throws Exception {
		goOffline();
		launch();
		// With every load failed, the launch falls back to one Unity Ads show.
		assertEquals(1, logs("UnityAds").stream().filter(m -> m.startsWith("show")).count());
		InterstitialAd third = slot(2);
		activity.UnitySendToAndroidWithItemInfo(5);
		assertEquals(2, logs("UnityAds").stream().filter(m -> m.startsWith("show")).count());
		// The request also swaps the failed slot 2 for a new ad.
		assertNotSame(third, slot(2));
		assertTrue(logs("Ads").isEmpty());
	}

	@Test
	public void leaderboardSignsInFirstThenOpensTheBoard() {
		launch();
		// Signed out, code 8 starts sign-in rather than the board.
		activity.UnitySendToAndroidWithItemInfo(8);
		answerSignIn(Activity.RESULT_OK);
		activity.UnitySendToAndroidWithItemInfo(8);
		// Once signed in, the board opens for request code 11 with the leaderboard id as an extra.
		Intent board = nextStarted(11);
		assertEquals("LEADERBOARD_ID", board.getStringExtra("leaderboardId"));
		activity.getleaderboards();
		nextStarted(11);
	}

	@Test
	public void scoreSignedOutAsksTwiceThenToastsAndIsSubmittedAfterSignIn() {
		launch();
		// The first signed-out score shows the login dialog; a second call shows one more, and a
		// third shows none but toasts.
		activity.UnitySendToAndroidWithStatisticInfo(42, 3, 1);
		Dialog login = ShadowDialog.getLatestDialog();
		activity.UnitySendToAndroidWithStatisticInfo(42, 3, 1);
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		activity.UnitySendToAndroidWithStatisticInfo(42, 3, 1);
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertEquals("Please Login Google", ShadowToast.getTextOfLatestToast());
		activity.submitscores(42);
		assertEquals("Login Google on Menu Rank!", ShadowToast.getTextOfLatestToast());

		login.findViewById(R.id.login_btn).performClick();
		assertFalse(login.isShowing());
		answerSignIn(Activity.RESULT_OK);
		// Only one submit of 42 follows, though the score was sent three times while signed out.
		assertEquals(List.of("submitScore LEADERBOARD_ID 42"), logs("Games"));
		assertTrue(app.getSharedPreferences("google", Context.MODE_PRIVATE).getBoolean("logined", false));
		// Signed in, a score is submitted at once.
		activity.UnitySendToAndroidWithStatisticInfo(50, 0, 0);
		assertEquals("submitScore LEADERBOARD_ID 50", logs("Games").get(1));
	}

	@Test
	public void cancelledSignInLeavesUserSignedOut() {
		launch();
		activity.showleaderboards();
		// A cancelled answer reports a sign-in error and leaves 'logined' unset, so the next
		// showleaderboards asks to sign in again.
		answerSignIn(Activity.RESULT_CANCELED);
		assertTrue(activity.hasSignInError());
		assertFalse(app.getSharedPreferences("google", Context.MODE_PRIVATE).getBoolean("logined", false));
		activity.showleaderboards();
		nextStarted(9001);
	}

	@Test
	public void confirmCodeSendsSignatureMd5ToLauncher() {
		launch();
		activity.UnitySendToAndroidWithItemInfo(24);
		// Code 24 sends the digest through UnitySendMessage, which the player stub logs under
		// 'Unity'.
		assertTrue(logs("Unity").contains("UnitySendMessage Launcher.OnReceiveConfirmMSG(" + SIGNATURE_MD5 + ")"));
	}

	@Test
	public void md5PadsBytesBelow0x10() {
		// Each byte must give two hex digits: the expected digest has pairs such as 00 and 04,
		// which a plain hex conversion would shorten.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", UnityPlayerActivity.stringToMD5(""));
	}

	@Test
	public void exitShowsAdThenDialogWithRateCancelAndExit() {
		launch();
		activity.UnitySendToAndroidWithItemInfo(23);
		// Code 23 shows one more interstitial besides the launch ad and opens the exit dialog.
		assertEquals(2, logs("Ads").size());
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Want to Exit?", shadowOf(exit).getMessage().toString());
		// Positive opens the store page; neutral then closes the dialog and the activity keeps
		// running.
		click(exit, DialogInterface.BUTTON_POSITIVE);
		assertStorePage(shadowOf(activity).getNextStartedActivity());
		click(exit, DialogInterface.BUTTON_NEUTRAL);
		assertFalse(exit.isShowing());
		assertFalse(activity.isFinishing());

		activity.UnitySendToAndroidWithItemInfo(23);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rateAndTipsDialogs() {
		launch();
		activity.dialogRate();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		click(rate, DialogInterface.BUTTON_POSITIVE);
		assertStorePage(shadowOf(activity).getNextStartedActivity());
		// Without the store app the page can't open; the game goes on.
		shadowOf(app).checkActivities(true);
		activity.dialogRate();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// checkActivities(true) makes an unresolvable startActivity throw
		// ActivityNotFoundException, so nothing started means the activity handled the failure.
		assertNull(shadowOf(activity).getNextStartedActivity());

		activity.ShowDialogStrings("Collect the gold first");
		AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Tips", shadowOf(tips).getTitle().toString());
		assertEquals("Collect the gold first", ((TextView) tips.findViewById(android.R.id.message)).getText().toString());
		click(tips, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(tips.isShowing());
	}

	@Test
	public void lifecycleAndInputReachThePlayer() {
		launch();
		controller.pause();
		// Paused, the player stub's injectEvent returns false, and dispatchKeyEvent passes that
		// result back.
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		controller.resume();
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0)));
		assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
		assertTrue(activity.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0)));
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		controller.windowFocusChanged(false);
		controller.pause().stop().destroy();
		List<String> player = logs("Unity");
		// Landscape orientation is 2, hence configurationChanged 2; quit is logged by the closing
		// pause, stop and destroy.
		assertTrue(player.containsAll(List.of("pause", "resume", "configurationChanged 2", "windowFocusChanged false", "quit")));
		// Six events reach injectEvent: the four key events, the touch and the hover motion.
		assertEquals(6, player.stream().filter(m -> m.startsWith("injectEvent")).count());
	}

	@Test
	public void otherCodesDoNothing() {
		launch();
		// Code 3 has no action: only the launch ad, and no dialog, intent or message to Unity.
		activity.UnitySendToAndroidWithItemInfo(3);
		assertEquals(1, logs("Ads").size());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(logs("Unity").stream().anyMatch(m -> m.startsWith("UnitySendMessage")));
	}
}
