package com.calnovia.gigiprikol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import dorvaria.AddPostDialog;
import standin.server.Model;

/** Creating and editing posts: the add button and a share into the app, crop, caption, tags, try.php and the upload. */
public class CreateJobTest extends AppTest {

    static void signIn(String token) {
        AppUtils.setToken(RuntimeEnvironment.getApplication(), token);
    }

    static void grantMedia() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    static Uri fileWith(String name, byte[] data) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        Files.write(f.toPath(), data);
        return Uri.fromFile(f);
    }

    static Fragment shown(CreateActivity create) {
        return create.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The intent the activity started next, checked for its target class. */
    static Intent next(Activity a, Class<?> cls) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Types a tag into the tag dialog the "add tag" slot opens and submits it. */
    static void addTag(View tagsBar, String name) {
        androidx.recyclerview.widget.RecyclerView rv = (androidx.recyclerview.widget.RecyclerView) tagsBar;
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 200);
        View add = rv.getLayoutManager().findViewByPosition(rv.getAdapter().getItemCount() - 1);
        add.performClick();
        SearchView sv = ShadowDialog.getLatestDialog().findViewById(R.id.searchView);
        sv.setQuery(name, true);
    }

    @Test
    public void addButtonCropsTagsAndUploadsAnImage() throws Exception {
        signIn("seed-token-alice");
        grantMedia();
        byte[] png = standin.server.Images.solid(300, 200, new java.awt.Color(0x3366cc), "png");
        Uri picked = fileWith("picked.png", png);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(idleUntil(() -> main.currentPost != null));
        main.findViewById(R.id.image_overlay).performClick();
        idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("add_post") != null);
        AddPostDialog sheet = (AddPostDialog) main.getSupportFragmentManager().findFragmentByTag("add_post");
        sheet.getView().findViewById(R.id.add_gallery_action).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        Intent toProfile = next(main, ProfileActivity.class);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, toProfile).setup().get();
        assertTrue(idleUntil(() -> shadowOf(profile).peekNextStartedActivity() != null));
        Intent toCreate = next(profile, CreateActivity.class);
        assertEquals(2, toCreate.getIntExtra("BOOM", -1));

        CreateActivity create = Robolectric.buildActivity(CreateActivity.class, toCreate).setup().get();
        assertTrue(shown(create) instanceof ImageCropFragment);
        create.confirmButton.performClick();
        idleUntil(() -> shown(create) instanceof UploadFragment);
        UploadFragment upload = (UploadFragment) shown(create);
        addTag(upload.tagsBar, "sunsets");
        addTag(upload.tagsBar, "sky");
        assertEquals("&tags[]=sunsets&tags[]=sky", upload.tagsAdapter.getTagString());

        int before = server.model().posts.size();
        create.confirmButton.performClick();
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(create::isFinishing));
        assertEquals(create.getString(R.string.post_good), ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, server.model().posts.size());
        Model.Post made = server.model().posts.values().stream().max(java.util.Comparator.comparingInt(p -> p.id)).get();
        assertEquals(2, made.author);
        assertEquals(1, made.state);
        assertEquals(java.util.List.of("sunsets", "sky"), tagNames(made));

        // the post is in the profile's created tab with its state
        main.findViewById(R.id.profile_button).performClick();
        ProfileActivity mine = Robolectric.buildActivity(ProfileActivity.class, next(main, ProfileActivity.class)).setup().get();
        UserPostsFragment created = (UserPostsFragment) mine.pagerAdapter.getItem(0);
        assertTrue(idleUntil(() -> created.posts.length() > 0 && created.recyclerView.findViewHolderForAdapterPosition(0) != null));
        assertEquals(made.id, created.posts.getJSONObject(0).getInt("post_id"));
        android.widget.TextView state = created.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.state_txt);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals(created.posts.getJSONObject(0).getString("state_name"), state.getText().toString());
    }

    java.util.List<String> tagNames(Model.Post p) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int t : p.tags) names.add(server.model().tags.get(t).name);
        return names;
    }
}
