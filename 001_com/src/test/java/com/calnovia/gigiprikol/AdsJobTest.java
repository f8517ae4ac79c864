package com.calnovia.gigiprikol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calnovia.gigiprikol.ads.MyNativeInterstitialActivity;
import com.calnovia.gigiprikol.shorts.ShortsActivity;
import com.yandex.mobile.ads.banner.BannerAdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import standin.server.Model;

/** Consent, banner, native-ad slots and the interstitial against the ad stand-ins, which load no ad. */
public class AdsJobTest extends AppTest {

    /**
     * setup() runs the activity up to resumed. The feed counts as settled once a post is shown and
     * no list request runs.
     */
    MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(idleUntil(() -> a.currentPost != null && !a.listLoading));
        return a;
    }

    /**
     * True once the server has logged ads/impression.php with exactly this body. The log is read
     * while holding the model's monitor.
     */
    boolean impressionSent(String data) {
        synchronized (server.model()) {
            for (Map<String, Object> e : server.model().log)
                if ("ads/impression.php".equals(e.get("path")) && data.equals(e.get("data"))) return true;
        }
        return false;
    }

    @Test
    public void withAdsOnNoAdLoadsAndTheFeedGoesOn() throws Exception {
        // Both flags are set on the model before the activity starts, so the first answers already
        // carry them.
        server.model().adsOn = true;
        server.model().posts.get(1).ads = true; // the oldest seed post is an ad slot
        MainActivity a = start();
        assertTrue(idleUntil(() -> a.hasAds && a.inForeground));

        // consent: not required, no form, ads may be requested
        assertTrue(ConsentManager.getInstance(a).canRequestAds());
        assertFalse(ConsentManager.getInstance(a).isPrivacyOptionsRequired());
        assertNull(ShadowDialog.getLatestDialog());

        // the banner is set up in its container and stays empty
        assertEquals(1, a.adContainer.getChildCount());
        BannerAdView banner = (BannerAdView) a.adContainer.getChildAt(0);
        assertEquals(0, banner.getChildCount());

        // the ad slot shows its post as content: no native ad is at hand
        FeedJobTest.swipeTo(a, 4);
        assertEquals(1, a.currentPostId);
        View page = a.pager.findViewWithTag(1);
        assertNotNull(page.findViewById(R.id.cp_image));
        assertNull(page.findViewById(R.id.native_ad_root));
        // The page counts as content, so the like controls stay visible.
        assertFalse(a.feedController.isAdPage());
        assertEquals(View.VISIBLE, a.likeContainer.getVisibility());

        // share with full-screen ads allowed: no interstitial is loaded, the share opens at once
        a.menuButton.performClick();
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());

        // an impression reaches the server while the server asks for them
        AppUtils.sendAdImpression(a, () -> "{\"block\":\"R-1\"}");
        assertTrue(idleUntil(() -> impressionSent("{\"block\":\"R-1\"}")));
    }

    @Test
    public void withAdsOffThereIsNoBannerAndNoImpressionIsSent() throws Exception {
        MainActivity a = start();
        // Waiting for this first ensures hasAds reflects the server's answer, not just its initial
        // value.
        assertTrue(idleUntil(() -> a.lastCheckTime != 0)); // check.php answered: ads off
        assertFalse(a.hasAds);
        assertEquals(0, a.adContainer.getChildCount());

        AppUtils.sendAdImpression(a, () -> "{\"block\":\"R-2\"}");
        Thread.sleep(300); // a report, had one been sent, would be in the server's log by now
        assertFalse(impressionSent("{\"block\":\"R-2\"}"));
    }

    @Test
    public void shortsAdSlotBecomesContentWhenNoAdIsPending() throws Exception {
        server.model().adsOn = true;
        server.model().posts.get(3).ads = true; // the GIF, a short
        ShortsActivity s = Robolectric.buildActivity(ShortsActivity.class).setup().get();
        // One post in the shorts list, loaded, before its row is looked at.
        assertTrue(idleUntil(() -> s.postCount == 1 && !s.listLoading));
        RecyclerView rv = s.findViewById(R.id.recyclerView);
        assertTrue(idleUntil(() -> rv.findViewHolderForAdapterPosition(0) != null));
        // The row's holder is the content kind; ad holders' class names start with "Ad".
        assertFalse(rv.findViewHolderForAdapterPosition(0).getClass().getSimpleName().startsWith("Ad"));
        // The post's own ads flag is cleared once the slot turns into content.
        assertFalse(s.posts.getJSONObject(0).getBoolean("ads"));
    }

    @Test
    public void interstitialWithNothingPendingClosesAtOnce() {
        MyNativeInterstitialActivity ad = Robolectric.buildActivity(MyNativeInterstitialActivity.class).setup().get();
        // Built with nothing waiting to show, it finishes during setup.
        assertTrue(ad.isFinishing());
    }
}
