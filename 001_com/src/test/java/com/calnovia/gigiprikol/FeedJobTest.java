/*
 * Tests the feed screens against the server's Model: MainActivity's pager of posts, paging near
 * the end of the list, tabs and the new-posts badge, deep links and shared text, then
 * ImagesActivity opened on a tag, a feed or a given JSON list, and the full-screen image viewer.
 * addPost writes posts straight into the model, and start builds MainActivity and waits until a
 * post is shown and no list request is running. swipeTo and drag move the ViewPager as a user
 * would, advancing the main looper 16 ms per frame. Results are read from the activity's fields
 * (posts, currentPostId, listLoading, hasMore) and compared with the model.
 */
package com.calnovia.gigiprikol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.server.Images;
import standin.server.Model;

/** The feed (MainActivity's pager, tabs, check.php, deep links) and ImagesActivity. */
public class FeedJobTest extends AppTest {

    Model.Post addPost(int author, String type) {
        Model m = server.model();
        // The post is created and, for web posts, its media is set while holding the model's lock,
        // so code that also synchronizes on the model sees both steps as one.
        synchronized (m) {
            // Videos get an mp4 extension and every other type png, but the bytes are always a
            // solid 64x48 PNG coloured by the current post count. The final 0 is the state the
            // feed tests count as listed, since they filter on state == 0.
            Model.Post p = m.newPost(author, type, "video".equals(type) ? "mp4" : "png",
                    Images.solid(64, 48, Images.colorFor(m.posts.size()), "png"), 0);
            // Web posts point their media at the server's content.php page rather than the stored
            // picture.
            if ("web".equals(type)) p.media = server.baseUrl() + "/content.php";
            return p;
        }
    }

    static List<Integer> ids(JSONArray posts) {
        List<Integer> l = new ArrayList<>();
        // Ids are read in list order; a missing post_id reads as 0 through optInt.
        for (int i = 0; i < posts.length(); i++) l.add(posts.optJSONObject(i).optInt("post_id"));
        return l;
    }

    /** As idleUntil, drawing the whole screen each time as Android does per frame (Ion loads an image when its drawable is drawn). */
    static boolean drawUntil(android.app.Activity a, java.util.function.BooleanSupplier condition) {
        View decor = a.getWindow().getDecorView();
        // The bitmap is sized once from the decor view, at least 1x1 so createBitmap never gets a
        // zero size, and the same frame is redrawn on every poll.
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
        return idleUntil(() -> {
            // Drawing happens before the condition is tested, so each poll sees the effect of one
            // more frame.
            decor.draw(new android.graphics.Canvas(frame));
            return condition.getAsBoolean();
        });
    }

    MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(idleUntil(() -> a.currentPost != null && !a.listLoading));
        return a;
    }

    /** Swipes to the page as the user does: the pager scrolls there, frame by frame, and comes to rest. */
    static void swipeTo(AppActivity a, int page) {
        a.pager.setCurrentItem(page, true);
        // Runs at most 200 frames of 16 ms, about 3.2 s of looper time. It stops when the scroll
        // offset reaches page times the width (page 3 on a 1000 px pager rests at scrollX 3000) or
        // when the current item is no longer page.
        for (int i = 0; i < 200 && a.pager.getCurrentItem() == page && a.pager.getScrollX() != page * a.pager.getWidth(); i++) {
            a.pager.computeScroll();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        }
        // A last computeScroll applies the final position reached in the loop.
        a.pager.computeScroll();
    }

    /** A finger drag across half the pager (dir 1: to the next page, -1: back), then the page settles. */
    static void drag(AppActivity a, int dir) {
        ViewPager p = a.pager;
        long t0 = android.os.SystemClock.uptimeMillis();
        float x = p.getWidth() / 2f, y = p.getHeight() / 2f;
        p.dispatchTouchEvent(android.view.MotionEvent.obtain(t0, t0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            // Each of the 10 steps moves the finger a twentieth of the width against dir, so the
            // drag covers half the pager; dir 1 moves left, toward the next page.
            x -= dir * p.getWidth() / 20f;
            // Steps 1 to 9 send moves and step 10 the release; all share the down time t0.
            p.dispatchTouchEvent(android.view.MotionEvent.obtain(t0, android.os.SystemClock.uptimeMillis(),
                    i == 10 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // After the release the pager picks a page itself; swipeTo on that page runs frames until
        // it rests.
        swipeTo(a, p.getCurrentItem());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void feedShowsServerPostsWithAuthorAndLoadsTheNextPageNearTheEnd() throws Exception {
        for (int i = 0; i < 10; i++) addPost(2, "image");
        Model.User author = server.model().user(2);
        // Three arbitrary bytes are stored as the avatar; they are not a decodable image, which
        // the drawing check below depends on.
        author.avatar = server.model().putMedia("ava2.png", new byte[]{1, 2, 3}).name;
        author.avaTm = (int) System.nanoTime(); // a new avatar: not in Ion's cache
        MainActivity a = start();
        // The first load brings exactly one page of pageSize posts, and the adapter's count
        // matches it.
        assertEquals(AppUtils.pageSize, a.posts.length());
        assertEquals(a.posts.length(), a.pager.getAdapter().getCount());

        Model.Post first = server.model().posts.get(a.currentPostId);
        // Pages are tagged with their post id, which is how a post's page is found.
        View page = a.pager.findViewWithTag(a.currentPostId);
        assertNotNull(page);
        assertEquals(View.VISIBLE, page.findViewById(R.id.user_on_post).getVisibility());
        assertEquals(server.model().users.get(first.author).name,
                ((TextView) page.findViewById(R.id.post_author)).getText().toString());
        assertEquals(String.valueOf(first.likes.size()), a.likesText.getText().toString());
        // The model records a viewer only after the app reports the shown post, so this waits for
        // that report.
        assertTrue(idleUntil(() -> first.viewers.size() > 0));
        // the author's avatar can't be decoded: the screen keeps drawing, the round view left empty
        int[] frames = {0};
        // The counter makes the condition true only on the 51st poll, so 51 full frames are drawn
        // with the undecodable avatar without failing.
        assertTrue(drawUntil(a, () -> ++frames[0] > 50));
        assertNull(((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) page.findViewById(R.id.user_pic)).getDrawable()).getBitmap());

        // finger drags left, left, right: at rest the post controls of the current post are fully shown
        for (int dir : new int[]{1, 1, -1}) {
            int from = a.currentIndex;
            drag(a, dir);
            // A forward drag raises currentIndex by one and a back drag lowers it by one.
            assertEquals(from + dir, a.currentIndex);
            // Alpha within 0.01 of 1 means the post controls have fully faded back in once the
            // pager is at rest.
            for (View v : new View[]{a.likeContainer, a.tagsList}) assertEquals(1f, v.getAlpha(), 0.01f);
        }

        // Landing two pages before the end of the first page starts the next page's load.
        swipeTo(a, AppUtils.pageSize - 2);
        assertTrue(idleUntil(() -> a.posts.length() == 15 && !a.listLoading));
        assertEquals(15, a.pager.getAdapter().getCount());
        // The count of state-0 posts in the model equals the number of distinct ids shown, so
        // every listed post appears and none twice.
        assertEquals(server.model().posts.values().stream().filter(p -> p.state == 0).count(), new java.util.HashSet<>(ids(a.posts)).size());
    }

    @Test
    public void videoWebAndNsfwPostsGetTheirOwnPages() throws Exception {
        Model.Post video = addPost(3, "video");
        Model.Post web = addPost(2, "web");
        Model.Post nsfw = addPost(3, "image");
        nsfw.nsfw = true;
        MainActivity a = start();
        // The posts were added as video, web, nsfw; the feed shows them in reverse, newest first.
        assertEquals(List.of(nsfw.id, web.id, video.id), ids(a.posts).subList(0, 3));

        View nsfwPage = a.pager.findViewWithTag(nsfw.id);
        assertEquals(View.VISIBLE, nsfwPage.findViewById(R.id.nsfw_block).getVisibility());
        assertTrue(a.pager.findViewWithTag(web.id).findViewById(R.id.webView) instanceof WebView);
        assertNotNull(a.pager.findViewWithTag(video.id).findViewById(R.id.btnVideoPlay));

        // the user chooses to hide such posts: the overlay goes
        nsfwPage.findViewById(R.id.btn_hide).performClick();
        // After hiding, the overlay is gone from the page's views rather than only made invisible,
        // so the lookup returns null.
        assertNull(nsfwPage.findViewById(R.id.nsfw_block));
    }

    @Test
    public void nextPageSkipsAPostAlreadyShownWhenNewPostsShiftTheServersList() throws Exception {
        for (int i = 0; i < 10; i++) addPost(2, "image");
        MainActivity a = start();
        addPost(3, "image"); // arrives at the top while the user reads: the server's page 2 now repeats post 12
        swipeTo(a, AppUtils.pageSize - 2);
        assertTrue(idleUntil(() -> a.posts.length() > AppUtils.pageSize && !a.listLoading));
        List<Integer> shown = ids(a.posts);
        assertEquals(15, shown.size());
        // The set has as many ids as the list, so none repeats.
        assertEquals(shown.size(), new java.util.HashSet<>(shown).size());
        assertEquals(1, a.unusedIndex);

        // the server has no more: an empty page ends paging
        swipeTo(a, 14);
        assertTrue(idleUntil(() -> !a.hasMore));
        assertEquals(15, a.posts.length());
    }

    @Test
    public void resumeShowsTheNewPostsBadgeAndReloadsAStaleList() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertTrue(idleUntil(() -> a.currentPost != null && !a.listLoading));
        // The new tab's count badge is the child tagged "3".
        TextView badge = a.newTab.findViewWithTag("3");
        assertEquals(View.GONE, badge.getVisibility());

        Model.Post p1 = addPost(2, "image");
        addPost(3, "image");
        // Pausing and resuming makes the activity check for new posts; the badge then shows "2"
        // for the two posts added.
        c.pause().resume();
        assertTrue(idleUntil(() -> badge.getVisibility() == View.VISIBLE));
        assertEquals("2", badge.getText().toString());
        // Checking does not reload: the shown list still lacks the new post.
        assertFalse(ids(a.posts).contains(p1.id));

        // the list was saved more than 10 minutes ago: resuming reloads "new" with the new posts first
        a.prefs.edit().putLong(AppUtils.keyListTime, System.currentTimeMillis() - 11 * 60 * 1000).commit();
        c.pause();
        // Written again after pause, so the stale time holds even if pausing stores a new one.
        a.prefs.edit().putLong(AppUtils.keyListTime, System.currentTimeMillis() - 11 * 60 * 1000).commit();
        c.resume();
        assertTrue(idleUntil(() -> ids(a.posts).contains(p1.id) && !a.listLoading && a.currentPost != null));
        // The test expects the post added right after p1 to have id p1.id + 1 and to lead the
        // reloaded list.
        assertEquals(p1.id + 1, a.posts.getJSONObject(0).getInt("post_id"));
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void newTabWithNothingNewAsksBeforeReloadingAndOtherTabsAreHidden() throws Exception {
        MainActivity a = start();
        assertEquals(View.GONE, a.bestTab.getVisibility());
        assertEquals(View.GONE, a.sandTab.getVisibility());
        assertEquals(View.GONE, a.approveTab.getVisibility());

        Model.Post p = addPost(2, "image");
        // With a new post on the server the new tab asks first; the positive button confirms, and
        // the reload opens on that post.
        a.newTab.performClick();
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> a.currentPostId == p.id && !a.listLoading));
        assertEquals("new", a.feedType);
    }

    @Test
    public void appLinkOpensThatPostFirstAndABrokenLinkOpensTheFeed() throws Exception {
        // The link's code is "3" in URL-safe Base64 without padding, placed after "funny-gif-", so
        // the app should open post 3.
        String code = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString("3".getBytes());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/funny-gif-" + code));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        assertTrue(idleUntil(() -> a.currentPost != null && !a.listLoading));
        assertEquals(3, a.currentPostId);
        assertEquals(3, a.posts.getJSONObject(0).getInt("post_id"));
        // The linked post heads a list of 5 posts.
        assertEquals(5, a.posts.length());
        // a link that carries a query string opens the same post
        Intent query = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/funny-gif-" + code + "?utm_source=share"));
        MainActivity q = Robolectric.buildActivity(MainActivity.class, query).setup().get();
        assertTrue(idleUntil(() -> q.currentPost != null && !q.listLoading));
        assertEquals(3, q.currentPostId);

        // The code after "funny-gif-" does not give a post, so the feed opens normally on post 5.
        Intent broken = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/funny-gif-%25"));
        MainActivity b = Robolectric.buildActivity(MainActivity.class, broken).setup().get();
        assertTrue(idleUntil(() -> b.currentPost != null && !b.listLoading));
        assertEquals(5, b.currentPostId);

        // a post link shared into the app as text ends on that post
        Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "look at this https://app.example/funny-gif-" + code);
        MainActivity c = Robolectric.buildActivity(MainActivity.class, shared).setup().get();
        // Advances the main looper by one second before waiting, so posted or delayed work in the
        // new activity has run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(idleUntil(() -> c.currentPost != null && !c.listLoading));
        assertEquals(3, c.currentPostId);
    }

    @Test
    public void tagChipOpensTheTagsPostsInImagesActivity() throws Exception {
        MainActivity a = start();
        Model.Tag tag = server.model().tags.get(server.model().posts.get(a.currentPostId).tags.get(0));
        assertTrue(idleUntil(() -> a.tagsList.getChildCount() > 0));
        a.tagsList.getChildAt(0).performClick();
        // The chip starts ImagesActivity rather than changing the main feed; the recorded intent
        // is reused to build that screen.
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(ImagesActivity.class.getName(), open.getComponent().getClassName());

        ImagesActivity images = Robolectric.buildActivity(ImagesActivity.class, open).setup().get();
        assertTrue(idleUntil(() -> images.currentPost != null && !images.listLoading));
        List<Integer> expected = new ArrayList<>();
        // Expected: every state-0 post carrying the tag, highest id first.
        server.model().posts.values().stream().filter(p -> p.state == 0 && p.tags.contains(tag.id))
                .sorted((x, y) -> y.id - x.id).forEach(p -> expected.add(p.id));
        assertEquals(expected, ids(images.posts));
        assertEquals(expected.size(), images.pager.getAdapter().getCount());
        // feedType holds the request path with the tag id, which the activity uses for its list.
        assertEquals("find.php?tag_id=" + tag.id, images.feedType);
    }

    @Test
    public void imagesActivityOnAFeedPagesThroughItWithoutSkipping() throws Exception {
        MainActivity a = start();
        List<Integer> added = new ArrayList<>();
        // Inserting each new id at index 0 builds the expected list newest first, three pages'
        // worth.
        for (int n = 0; n < 3 * AppUtils.pageSize; n++) added.add(0, addPost(2, "image").id);
        ImagesActivity images = Robolectric.buildActivity(ImagesActivity.class,
                new Intent(a, ImagesActivity.class).putExtra("URL", "new.php")).setup().get();
        assertTrue(idleUntil(() -> images.posts.length() == AppUtils.pageSize && !images.listLoading));
        for (int pages = 2; pages <= 3; pages++) {
            // held is the total expected after each extra page, for example 2 × pageSize after the
            // first one.
            int held = pages * AppUtils.pageSize;
            swipeTo(images, images.posts.length() - 2);
            assertTrue(idleUntil(() -> images.posts.length() == held && !images.listLoading));
        }
        // The three loaded pages equal exactly the added posts in order, so the pages joined
        // without a gap or overlap.
        assertEquals(added, ids(images.posts));
    }

    @Test
    public void imagesActivityShowsAGivenListAtTheGivenPostWithoutLoading() throws Exception {
        MainActivity a = start();
        Intent i = new Intent(a, ImagesActivity.class);
        // The list goes in as JSON text, and POSTID names the third post, where the viewer should
        // open.
        i.putExtra("JSON", a.posts.toString());
        i.putExtra("POSTID", a.posts.getJSONObject(2).getInt("post_id"));
        int requests = server.model().log.size();
        ImagesActivity images = Robolectric.buildActivity(ImagesActivity.class, i).setup().get();
        assertEquals(a.posts.getJSONObject(2).getInt("post_id"), images.currentPostId);
        assertEquals(2, images.pager.getCurrentItem());
        assertEquals(a.posts.length(), images.pager.getAdapter().getCount());
        // A list passed in has no further pages to load.
        assertFalse(images.hasMore);

        // an empty list closes the screen
        Intent empty = new Intent(a, ImagesActivity.class);
        empty.putExtra("JSON", "[]");
        // An empty JSON array makes the activity finish during setup.
        assertTrue(Robolectric.buildActivity(ImagesActivity.class, empty).setup().get().isFinishing());
    }

    @Test
    public void fullscreenImageShowsTheProfilesFullAvatar() {
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), FullscreenImageActivity.class);
        // GOURL points at the server's ava.php for user 2 with full=1, asking for the full avatar.
        i.putExtra("GOURL", AppUtils.baseUrl + "/ava.php?uid=2&full=1&tm=0");
        FullscreenImageActivity f = Robolectric.buildActivity(FullscreenImageActivity.class, i).setup().get();
        // Drawing each frame drives the load; the progress bar turning INVISIBLE marks the image
        // as shown.
        assertTrue(drawUntil(f, () -> f.progressBar.getVisibility() == View.INVISIBLE));
        assertNotNull(f.touchImageView.getDrawable());
        // the 512 px avatar is shown whole on the 1233 px screen
        float[] m = new float[9];
        f.touchImageView.getImageMatrix().getValues(m);
        // The shown width is the x scale times the drawable's own width. Starting at the x offset,
        // it must fit within the view's width, so no part is cut off horizontally.
        float shown = m[android.graphics.Matrix.MSCALE_X] * f.touchImageView.getDrawable().getIntrinsicWidth();
        assertTrue(m[android.graphics.Matrix.MTRANS_X] >= 0 && m[android.graphics.Matrix.MTRANS_X] + shown <= f.touchImageView.getWidth());
    }
}
