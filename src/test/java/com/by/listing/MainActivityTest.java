/*
 * Robolectric tests drive MainActivity through its first-launch consent dialog and its
 * later-launch delayed redirect, and check how WebActivity sets up its WebView. Each test calls
 * launch to build a fresh activity and get the newest dialog. It then acts on the dialog through
 * shadows and checks the next started intent, whether the activity is finishing and the
 * FIRST_START key in the NB_First_START preferences. That key separates a first launch from a
 * later one.
 */
package com.by.listing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Each launch call sets this, so after a second launch it holds the second activity.
     */
    private MainActivity activity;

    /**
     * Runs the activity up to resumed, then returns the newest dialog shown, or null when none was
     * shown.
     */
    private AlertDialog launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Robolectric resets app state between tests, so each test starts as a first launch unless it
     * writes the key itself.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("NB_First_START", Context.MODE_PRIVATE);
    }

    /**
     * Advances the paused main looper's clock and runs posted tasks that fall due; zero runs only
     * tasks already due.
     */
    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Checks both that the next started intent targets WebActivity and that the launching activity
     * finished itself.
     */
    private void assertStartedWebActivity() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.by.listing/.WebActivity", next.getComponent().flattenToShortString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstLaunchShowsConsentDialog() {
        AlertDialog dialog = launch();
        assertTrue(dialog.isShowing());
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals("隐私协议", ((TextView) shadow.getCustomTitleView()).getText().toString());
        assertTrue(((TextView) shadow.getView()).getText().toString().contains("《隐私政策》"));
        assertEquals("同意隐私协议", shadow.getItems()[0].toString());
        assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("拒绝", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertFalse(shadow.isCancelableOnTouchOutside());
        // The dialog must stay on screen after back, so only its buttons can close it.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void privacyLinkOpensPolicy() {
        TextView message = (TextView) shadowOf(launch()).getView();
        Spanned text = (Spanned) message.getText();
        // The first clickable span must cover exactly the policy title within the message text.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("《隐私政策》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        // The click must start an external VIEW intent for the policy address.
        links[0].onClick(message);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://note.example/s/privacy"), view.getData());
    }

    @Test
    public void confirmWithoutConsentOnlyWarns() {
        AlertDialog dialog = launch();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("请先同意隐私协议", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        // Uses contains rather than getBoolean so that a missing key is told apart from a stored
        // true.
        assertFalse(prefs().contains("FIRST_START"));
    }

    @Test
    public void confirmWithConsentStoresFlagAndOpensWeb() {
        AlertDialog dialog = launch();
        // Ticks the consent checkbox, which is item 0.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With a default of true, this passes only if false was actually stored.
        assertFalse(prefs().getBoolean("FIRST_START", true));
        assertStartedWebActivity();
    }

    @Test
    public void rejectFinishesAndAsksAgain() {
        AlertDialog dialog = launch();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs any tasks already queued before checking whether the activity is finishing.
        idleFor(0);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(prefs().contains("FIRST_START"));
        // Nothing was stored, so a relaunch must show a new consent dialog.
        AlertDialog again = launch();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
    }

    @Test
    public void laterLaunchOpensWebAfterDelay() {
        // commit writes at once, so the activity reads the flag when it starts.
        prefs().edit().putBoolean("FIRST_START", false).commit();
        long start = SystemClock.uptimeMillis();
        assertNull(launch());
        // Starting the activity itself moves the clock on a few frames.
        idleFor(start + 1999 - SystemClock.uptimeMillis());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        // This last millisecond reaches start+2000, when the delayed launch fires.
        idleFor(1);
        assertStartedWebActivity();
    }

    @Test
    public void webActivityLoadsListingPage() {
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        ViewGroup content = web.findViewById(android.R.id.content);
        // WebActivity passes the WebView to setContentView, so it is the first child of the
        // content frame.
        WebView webView = (WebView) content.getChildAt(0);
        assertEquals("https://listing.example/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(webView).getWebViewClient());
    }
}
