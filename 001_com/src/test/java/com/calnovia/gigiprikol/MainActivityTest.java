/*
 * Checks that MainActivity's first load lists every state-0 post in the server's order: newest
 * date first, with the higher id first on equal dates. It also checks that the screen opens on the
 * first of those posts and shows its likes count and first tag's name.
 */
package com.calnovia.gigiprikol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import standin.server.Model;

/** The start: MainActivity opens on the "new" feed with the posts the server holds, in its order. */
public class MainActivityTest extends AppTest {
    @Test
    public void startShowsTheServersNewFeedInOrder() throws Exception {
        List<Integer> expected = new ArrayList<>();
        // The sort is ascending by date then id and then reversed, so two posts with the same date
        // come out with the higher id first.
        server.model().posts.values().stream().filter(p -> p.state == 0)
                .sorted(Comparator.comparingInt((Model.Post p) -> p.date).thenComparingInt(p -> p.id).reversed())
                .forEach(p -> expected.add(p.id));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits only until some post is shown; the list must already be complete by then for the
        // order check.
        assertTrue(idleUntil(() -> activity.currentPost != null));

        JSONArray posts = activity.posts;
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < posts.length(); i++) shown.add(posts.getJSONObject(i).getInt("post_id"));
        assertEquals(expected, shown);
        assertEquals(expected.get(0).intValue(), activity.currentPostId);
        assertEquals(posts.length(), activity.pager.getAdapter().getCount());
        Model.Post first = server.model().posts.get(expected.get(0));
        // The likes label must read the size of the first post's likes set as text.
        assertEquals(String.valueOf(first.likes.size()), activity.likesText.getText().toString());
        assertEquals(server.model().tags.get(first.tags.get(0)).name,
                activity.currentPost.getJSONArray("tags").getJSONObject(0).getString("tag_name"));
    }
}
