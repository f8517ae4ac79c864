package com.calnovia.gigiprikol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnovia.gigiprikol.shorts.ShortsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import standin.server.Images;
import standin.server.Model;

/** The shorts feed, reached from the main menu. */
public class ShortsJobTest extends AppTest {

    /**
     * Locks the model so reading posts.size() and adding the post are one step for any other
     * thread using the model.
     */
    Model.Post addVideo(int author) {
        Model m = server.model();
        synchronized (m) {
            return m.newPost(author, "video", "mp4", Images.solid(32, 24, Images.colorFor(m.posts.size()), "png"), 0);
        }
    }

    /** The windows on screen (the activity's and any popup's), as Android's window manager holds them. */
    @SuppressWarnings("unchecked")
    static List<View> windowViews() throws Exception {
        // Popups are separate windows, not under the activity's decor view. So the window
        // manager's private mViews list is read by reflection, and copied so later window changes
        // cannot alter the list being walked.
        Class<?> g = Class.forName("android.view.WindowManagerGlobal");
        Object global = g.getMethod("getInstance").invoke(null);
        java.lang.reflect.Field f = g.getDeclaredField("mViews");
        f.setAccessible(true);
        return new ArrayList<>((List<View>) f.get(global));
    }

    /**
     * Depth-first; returns the first TextView whose text equals text exactly, or null.
     */
    static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = findText(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        return null;
    }

    /** Presses the menu item showing text in the popup on screen. */
    static void pressMenuItem(String text) throws Exception {
        View item = null;
        // The first window with a match wins.
        for (View w : windowViews()) if (item == null) item = findText(w, text);
        assertNotNull(text, item);
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();
    }

    ShortsActivity openShorts() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the feed has finished loading, so the menu is pressed on an idle feed.
        assertTrue(idleUntil(() -> main.currentPost != null && !main.listLoading));
        main.menuAnchor.performClick();
        AppTest.idleUntil(() -> true);
        pressMenuItem(main.getString(R.string.menuShorts));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ShortsActivity.class.getName(), open.getComponent().getClassName());
        ShortsActivity s = Robolectric.buildActivity(ShortsActivity.class, open).setup().get();
        assertTrue(idleUntil(() -> s.postCount > 0 && !s.listLoading));
        return s;
    }

    static RecyclerView list(ShortsActivity s) {
        return s.findViewById(R.id.recyclerView);
    }

    @Test
    public void shortsFromTheMenuShowVideosAndLikeFollowAndPage() throws Exception {
        List<Model.Post> videos = new ArrayList<>();
        // Twelve new videos, alternating authors 2 and 3, plus the one the server already holds
        // make 13: a full first page and then the rest.
        for (int i = 0; i < 12; i++) videos.add(addVideo(i % 2 == 0 ? 2 : 3));
        ShortsActivity s = openShorts();
        assertEquals(AppUtils.pageSize, s.posts.length());
        assertEquals("shorts", s.feedType);
        // Newest first: the last video added heads the list.
        Model.Post first = videos.get(videos.size() - 1);
        assertEquals(first.id, s.posts.getJSONObject(0).getInt("post_id"));

        RecyclerView rv = list(s);
        assertTrue(idleUntil(() -> rv.findViewHolderForAdapterPosition(0) != null));
        View item = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(server.model().users.get(first.author).name,
                ((TextView) item.findViewById(R.id.item_autor_btn)).getText().toString());

        // like: the server holds it, the counter shows it
        item.findViewById(R.id.item_like_layout).performClick();
        assertTrue(idleUntil(() -> first.likes.size() == 1
                && "1".contentEquals(((TextView) item.findViewById(R.id.item_like_count)).getText())));
        // dislike replaces the like
        item.findViewById(R.id.item_dislike_layout).performClick();
        assertTrue(idleUntil(() -> first.likes.isEmpty() && first.dislikes.size() == 1
                && "0".contentEquals(((TextView) item.findViewById(R.id.item_like_count)).getText())));

        // follow the author
        int me = first.dislikes.iterator().next();
        item.findViewById(R.id.item_follow_button).performClick();
        assertTrue(idleUntil(() -> server.model().isFollowing(me, first.author)));

        // profile, comments and share open their screens
        item.findViewById(R.id.item_avatar_view).performClick();
        Intent profile = shadowOf(s).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(first.author, profile.getIntExtra("UID", 0));
        item.findViewById(R.id.item_comment_layout).performClick();
        Intent comments = shadowOf(s).getNextStartedActivity();
        assertEquals(first.id, comments.getIntExtra("postID", 0));
        // item_back_button starts the share chooser.
        item.findViewById(R.id.item_back_button).performClick();
        Intent share = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());

        // near the end the next page loads
        rv.scrollToPosition(AppUtils.pageSize - 1);
        assertTrue(idleUntil(() -> s.posts.length() == 13 && !s.listLoading));
        assertEquals(13, rv.getAdapter().getItemCount());
        // on the last post an empty page ends the paging: scrolling there starts no further load
        rv.scrollToPosition(12);
        assertTrue(idleUntil(() -> !s.hasMore && !s.listLoading));
        // With hasMore false, a further scroll must not start a load.
        rv.scrollBy(-1, 0);
        assertFalse(s.listLoading);
    }

    @Test
    public void aFailedLoadShowsTheRetryViewAndTappingItLoads() throws Exception {
        addVideo(2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(idleUntil(() -> main.currentPost != null && !main.listLoading));
        String base = AppUtils.baseUrl;
        // Changed only after the feed has loaded, so only the shorts request fails.
        AppUtils.baseUrl = "http://127.0.0.1:1"; // nothing answers there
        ShortsActivity s = Robolectric.buildActivity(ShortsActivity.class).setup().get();
        assertTrue(idleUntil(() -> !s.listLoading));
        // contentView is the retry view; it is visible with no posts after the failed load.
        assertEquals(View.VISIBLE, s.contentView.getVisibility());
        assertEquals(0, s.postCount);

        AppUtils.baseUrl = base;
        s.contentView.performClick();
        // Two videos: the one added here and the one the server already holds.
        assertTrue(idleUntil(() -> s.postCount == 2 && !s.listLoading));
        assertEquals(View.INVISIBLE, s.contentView.getVisibility());
    }
}
