/*
 * Robolectric tests that drive the app's search screens against the test server's model and check
 * the results against that model. startFeed signs in and builds the feed, and layout forces a
 * measure and layout pass so that texts and row can read the RecyclerView's rows. Each test sets a
 * SearchView query and then polls with idleUntil, because results arrive asynchronously. tagsLike
 * builds the expected tag list straight from the server's data.
 */
package com.calnovia.gigiprikol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.calnovia.gigiprikol.add.SearchActivity;
import com.calnovia.gigiprikol.chat.LastInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.server.Model;

/** Search: SearchActivity from the search button and from tag/search links, tags to a tag feed; UserSearchDialog. */
public class SearchJobTest extends AppTest {

    MainActivity startFeed(Intent intent) {
        // The token is stored before the activity is built, so the feed's requests go out as
        // alice.
        AppUtils.setToken(RuntimeEnvironment.getApplication(), "seed-token-alice");
        MainActivity a = (intent == null ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent)).setup().get();
        // Only a plain launch waits for the first post. A link intent returns at once, and the
        // link test checks the feed's load later.
        if (intent == null) assertTrue(idleUntil(() -> a.currentPost != null));
        return a;
    }

    static void layout(View v) {
        // A RecyclerView has no child views until it is measured and laid out. Rows that do not
        // fit in the 1080 by 1920 bounds are not counted.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
    }

    static List<String> texts(RecyclerView list, int id) {
        // Reads the view id's text from each laid-out row in screen order. Every row must hold a
        // TextView with that id, or the cast fails.
        layout(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return out;
    }

    static View row(RecyclerView list, int id, String text) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (text.contentEquals(((TextView) list.getChildAt(i).findViewById(id)).getText())) return list.getChildAt(i);
        return null;
    }

    /** The tag names the server holds that contain q, as "#name". */
    List<String> tagsLike(String q) {
        List<String> out = new ArrayList<>();
        // Only the tag name is lowercased, so q must already be lowercase. For example, "cat"
        // matches "catnip" and "cats".
        for (Model.Tag t : server.model().tags.values())
            if (t.name.toLowerCase().contains(q)) out.add("#" + t.name);
        return out;
    }

    @Test
    public void searchButtonFindsTagsAndOpensTheTagsFeed() throws Exception {
        // Adds a tag with no posts so that "cat" matches it as well as #cats. The size check below
        // pins the model to exactly two matches.
        server.model().tag("catnip");
        MainActivity a = startFeed(null);
        a.findViewById(R.id.search_button).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), i.getComponent().getClassName());
        // The search button passes an empty query.
        assertEquals("", i.getStringExtra("TEXT"));

        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
        RecyclerView list = s.findViewById(R.id.search_results);
        ((SearchView) s.findViewById(R.id.search_view)).setQuery("cat", false);
        List<String> expected = tagsLike("cat");
        assertEquals(2, expected.size());
        assertTrue(idleUntil(() -> texts(list, R.id.txtTagName).size() == 2));
        // Both lists are compared as sets because order is checked separately against #cats.
        assertEquals(new java.util.HashSet<>(expected), new java.util.HashSet<>(texts(list, R.id.txtTagName)));
        // the tag with posts comes first, with its count
        Model.Tag cats = server.model().tag("cats");
        // Only posts with state 0 are counted. The row's count and the tag feed's length must both
        // equal this number.
        long count = server.model().posts.values().stream().filter(p -> p.state == 0 && p.tags.contains(cats.id)).count();
        View catsRow = row(list, R.id.txtTagName, "#cats");
        assertEquals(String.valueOf(count), ((TextView) catsRow.findViewById(R.id.txtTagCount)).getText().toString());
        assertEquals("#cats", texts(list, R.id.txtTagName).get(0));

        catsRow.performClick();
        Intent feed = shadowOf(s).getNextStartedActivity();
        assertEquals(ImagesActivity.class.getName(), feed.getComponent().getClassName());
        assertEquals("#cats", feed.getStringExtra("TITLE"));
        ImagesActivity images = Robolectric.buildActivity(ImagesActivity.class, feed).setup().get();
        // Waits for the tag feed to hold exactly count posts, then checks that every post carries
        // the tag.
        assertTrue(idleUntil(() -> images.posts != null && images.posts.length() == count && images.currentPost != null));
        for (int n = 0; n < images.posts.length(); n++)
            assertTrue(server.model().posts.get(images.posts.getJSONObject(n).getInt("post_id")).tags.contains(cats.id));
    }

    @Test
    public void emptyOrUnknownQueryLeavesTheListEmpty() {
        // An intent without a TEXT extra starts the search with no query.
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
        RecyclerView list = s.findViewById(R.id.search_results);
        SearchView sv = s.findViewById(R.id.search_view);
        sv.setQuery("dogs", false);
        assertTrue(idleUntil(() -> texts(list, R.id.txtTagName).size() == 1));
        sv.setQuery("  ", false); // blank: the list empties, nothing is asked
        assertEquals(0, list.getAdapter().getItemCount());
        sv.setQuery("zzz", false); // no such tag: the answer is an empty list
        View progress = s.findViewById(R.id.search_progress);
        // The progress view is visible right after the query is set, which shows a request went
        // out. The test then waits for it to hide before checking that the list is empty.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(idleUntil(() -> progress.getVisibility() == View.GONE));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void tagAndSearchLinksOpenTheSearchWithTheirText() {
        MainActivity a = startFeed(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/tag/dogs")));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), i.getComponent().getClassName());
        // The tag name from the link path becomes the search text.
        assertEquals("dogs", i.getStringExtra("TEXT"));
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
        RecyclerView list = s.findViewById(R.id.search_results);
        assertTrue(idleUntil(() -> texts(list, R.id.txtTagName).equals(List.of("#dogs"))));
        // the link started no load of its own: the feed behind it loads
        assertTrue(idleUntil(() -> a.currentPost != null && a.posts.length() > 0));

        a.handleAppLink("https://app.example/search/fun%20ny");
        i = shadowOf(a).getNextStartedActivity();
        // The percent-encoding stays in the extra, and SearchActivity decodes it into the query
        // "fun ny".
        assertEquals("fun%20ny", i.getStringExtra("TEXT"));
        SearchActivity s2 = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
        assertEquals("fun ny", ((SearchView) s2.findViewById(R.id.search_view)).getQuery().toString());
    }

    @Test
    public void userSearchDialogFindsUsersAndOpensTheChosenProfile() {
        AppUtils.setToken(RuntimeEnvironment.getApplication(), "seed-token-alice");
        LastInfoActivity info = Robolectric.buildActivity(LastInfoActivity.class).setup().get();
        // The chat menu item opens the user search dialog, which the test then reads from the
        // latest dialog's views.
        info.onOptionsItemSelected(new RoboMenuItem(R.id.action_item_chat));
        View dlg = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        RecyclerView list = dlg.findViewById(R.id.recycler_view);
        ((SearchView) dlg.findViewById(R.id.search_view)).setQuery("bo", false);
        // "bo" matches only bob.
        assertTrue(idleUntil(() -> texts(list, R.id.user_name).equals(List.of("bob"))));
        assertReadsOnBlack(dlg);
        ((SearchView) dlg.findViewById(R.id.search_view)).setQuery("nobody", false);
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 0));
        ((SearchView) dlg.findViewById(R.id.search_view)).setQuery("ALI", false);
        assertTrue(idleUntil(() -> texts(list, R.id.user_name).equals(List.of("alice"))));

        list.getChildAt(0).performClick();
        // Tapping a user closes the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent i = shadowOf(info).getNextStartedActivity();
        // Skips any other activities that were started until a ProfileActivity intent is found, or
        // the queue runs out.
        while (i != null && !ProfileActivity.class.getName().equals(i.getComponent().getClassName()))
            i = shadowOf(info).getNextStartedActivity();
        assertNotNull(i);
        // 2 is alice's user id in the seeded model.
        assertEquals(2, i.getIntExtra("UID", 0));
    }
}
