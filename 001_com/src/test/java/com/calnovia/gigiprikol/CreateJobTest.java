/*
 * Exercises post creation and editing under Robolectric against the test server's model. Each flow
 * builds a screen, takes the activity intent it recorded, and builds the next activity from that
 * intent by hand. The chain runs from MainActivity to ProfileActivity, whose account check starts
 * CreateActivity with a mode in the BOOM extra. CreateActivity then swaps crop, caption and upload
 * fragments into R.id.container as confirmButton is pressed. The last confirm shows an AlertDialog
 * whose positive button uploads and finishes the activity, after which the new post, its tags and
 * its media bytes are read back from the model. signIn sets the token that picks the seeded user,
 * so it runs before any activity is built.
 */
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
        // The stored token decides which seeded user the server sees on later requests.
        AppUtils.setToken(RuntimeEnvironment.getApplication(), token);
    }

    static void grantMedia() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants both the newer per-media permissions and the older storage ones, so the pick and
        // the file read pass whichever the SDK level checks.
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    static Uri fileWith(String name, byte[] data) throws Exception {
        // The file goes in the app's external files directory and its file Uri is returned.
        // Files.write replaces any earlier file with the same name.
        File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        Files.write(f.toPath(), data);
        return Uri.fromFile(f);
    }

    static Fragment shown(CreateActivity create) {
        // The fragment currently in the create screen's container, which tells the tests which
        // step is on screen.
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
        // The bar is measured and laid out by hand so its layout manager has views to return. The
        // add slot is the adapter's last position.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 200);
        View add = rv.getLayoutManager().findViewByPosition(rv.getAdapter().getItemCount() - 1);
        add.performClick();
        SearchView sv = ShadowDialog.getLatestDialog().findViewById(R.id.searchView);
        assertReadsOnBlack(sv);
        // Passing true submits the query, which is what adds the tag.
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
        // The overlay opens the add_post sheet for a signed-in user.
        main.findViewById(R.id.image_overlay).performClick();
        assertTrue(idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("add_post") != null));
        AddPostDialog sheet = (AddPostDialog) main.getSupportFragmentManager().findFragmentByTag("add_post");
        sheet.getView().findViewById(R.id.add_gallery_action).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery pick is answered by hand, with the file's Uri as the result data.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        Intent toProfile = next(main, ProfileActivity.class);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, toProfile).setup().get();
        // The account check in ProfileActivity answers later, so its start intent only appears
        // after the wait.
        assertTrue(idleUntil(() -> shadowOf(profile).peekNextStartedActivity() != null));
        Intent toCreate = next(profile, CreateActivity.class);
        // Mode 0 is the gallery image. The share tests below expect 4 for a video, 3 for a GIF and
        // 2 for a text link.
        assertEquals(0, toCreate.getIntExtra("BOOM", -1));

        CreateActivity create = Robolectric.buildActivity(CreateActivity.class, toCreate).setup().get();
        assertTrue(shown(create) instanceof ImageCropFragment);
        create.confirmButton.performClick();
        idleUntil(() -> shown(create) instanceof CaptionFragment);
        CaptionFragment caption = (CaptionFragment) shown(create);
        android.widget.EditText top = caption.getView().findViewById(R.id.caption_text_1);
        // Focusing the top caption makes the font-size slider apply to it.
        top.requestFocus();
        top.setText("CAPTION");
        // the font-size slider: 30 means 40 sp
        android.widget.SeekBar slider = create.findViewById(R.id.fontSizeBar);
        assertEquals(View.VISIBLE, slider.getVisibility());
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 30, true);
        // getTextSize is in pixels, so the 40 sp are converted through scaledDensity, with half a
        // pixel allowed for rounding.
        assertEquals(40f * create.getResources().getDisplayMetrics().scaledDensity, top.getTextSize(), 0.5f);
        create.confirmButton.performClick();
        idleUntil(() -> shown(create) instanceof UploadFragment);
        UploadFragment upload = (UploadFragment) shown(create);
        addTag(upload.tagsBar, "sunsets");
        addTag(upload.tagsBar, "sky");
        // Tags are serialised in the order they were added, each as a tags[] query pair.
        assertEquals("&tags[]=sunsets&tags[]=sky", upload.tagsAdapter.getTagString());

        int before = server.model().posts.size();
        AlertDialog ask = confirmAndAsk(create);
        assertEquals(create.getString(R.string.str_upload_pic_title), message(ask));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(create::isFinishing));
        assertEquals(create.getString(R.string.post_good), ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, server.model().posts.size());
        // The new post is taken to be the one with the highest id.
        Model.Post made = server.model().posts.values().stream().max(java.util.Comparator.comparingInt(p -> p.id)).get();
        assertEquals(2, made.author);
        // A new post waits for moderation.
        assertEquals(Model.WAITING, made.state);
        assertEquals(java.util.List.of("sunsets", "sky"), tagNames(made));
        // the uploaded picture is the crop scaled up to the minimum area, the caption drawn over its top only
        java.awt.image.BufferedImage up = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(server.model().media.get(made.media).data));
        // The crop is 300 by 200, or 60000 px. Each side is scaled by sqrt(160000/60000), about
        // 1.633, giving a width near 489.9 and an area of 160000, with 2 px allowed.
        assertEquals(300 * Math.sqrt(160000 / 60000.0), up.getWidth(), 2);
        // Compares pixels two rows inside the top and bottom edges. A brightness gap above 20
        // shows the top was drawn over while the bottom kept the solid colour.
        assertTrue(Math.abs(brightness(up.getRGB(2, 2)) - brightness(up.getRGB(2, up.getHeight() - 3))) > 20);

        // the post is in the profile's created tab with its state
        main.findViewById(R.id.profile_button).performClick();
        ProfileActivity mine = Robolectric.buildActivity(ProfileActivity.class, next(main, ProfileActivity.class)).setup().get();
        UserPostsFragment created = (UserPostsFragment) mine.pagerAdapter.getItem(0);
        // Waits until the created tab has loaded its posts and bound the first row.
        assertTrue(idleUntil(() -> created.posts.length() > 0 && created.recyclerView.findViewHolderForAdapterPosition(0) != null));
        assertEquals(made.id, created.posts.getJSONObject(0).getInt("post_id"));
        android.widget.TextView state = created.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.state_txt);
        assertEquals(View.VISIBLE, state.getVisibility());
        // The state label shows the server's state_name text as it is.
        assertEquals(created.posts.getJSONObject(0).getString("state_name"), state.getText().toString());
    }

    static int brightness(int rgb) {
        // Mean of the red, green and blue bytes of a packed int, ignoring alpha, with integer
        // division. For example, 0x00FF0000 gives (255+0+0)/3 = 85.
        return ((rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255)) / 3;
    }

    java.util.List<String> tagNames(Model.Post p) {
        java.util.List<String> names = new java.util.ArrayList<>();
        // Names come in the order of the post's stored tag ids.
        for (int t : p.tags) names.add(server.model().tags.get(t).name);
        return names;
    }

    static Intent share(String type, android.os.Parcelable stream, String text) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(Intent.ACTION_SEND).setType(type);
        // Each extra is added only when it is given, so a text share carries no stream and a file
        // share carries no text.
        if (stream != null) i.putExtra(Intent.EXTRA_STREAM, stream);
        if (text != null) i.putExtra(Intent.EXTRA_TEXT, text);
        return i;
    }

    /** MainActivity started by the intent, through the profile's account check, to the create screen. */
    static CreateActivity shareToCreate(Intent send, int mode) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, send).setup().get();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, next(main, ProfileActivity.class)).setup().get();
        assertTrue(idleUntil(() -> shadowOf(profile).peekNextStartedActivity() != null));
        Intent toCreate = next(profile, CreateActivity.class);
        // The mode the profile's intent carries must match what the caller expects for that kind
        // of share.
        assertEquals(mode, toCreate.getIntExtra("BOOM", -1));
        return Robolectric.buildActivity(CreateActivity.class, toCreate).setup().get();
    }

    static AlertDialog confirmAndAsk(CreateActivity create) {
        // The dialog shown before the press is remembered, so the wait ends only on a new dialog
        // and not one left from an earlier step.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        create.confirmButton.performClick();
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog d) {
        return ((android.widget.TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void sharedVideoIsUploadedWithItsTags() throws Exception {
        signIn("seed-token-bob");
        grantMedia();
        // The bytes are not a real MP4; the upload is checked only for carrying them unchanged.
        byte[] clip = "not really an mp4 but bytes to send".getBytes();
        CreateActivity create = shareToCreate(share("video/mp4", fileWith("clip.mp4", clip), null), 4);
        idleUntil(() -> shown(create) instanceof UploadVideoFragment);
        UploadVideoFragment upload = (UploadVideoFragment) shown(create);
        addTag(upload.tagsBar, "skate");

        AlertDialog ask = confirmAndAsk(create);
        assertEquals(create.getString(R.string.str_upload_video_title), message(ask));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(create::isFinishing));
        assertEquals(create.getString(R.string.post_good_video), ShadowToast.getTextOfLatestToast());
        Model.Post made = server.model().posts.values().stream().max(java.util.Comparator.comparingInt(p -> p.id)).get();
        // The author is user 3, the id the server gives this token.
        assertEquals(3, made.author);
        assertEquals("video", made.type);
        assertEquals(java.util.List.of("skate"), tagNames(made));
        // The stored media must match the shared file byte for byte.
        org.junit.Assert.assertArrayEquals(clip, server.model().media.get(made.media).data);
    }

    /** A GIF already on the server: try.php finds its hash, the dialog says so, and cancelling sends nothing. */
    @Test
    public void sharedGifAlreadyPostedIsWarnedAndCancelSendsNothing() throws Exception {
        signIn("seed-token-alice");
        grantMedia();
        Model.Post gif = server.model().posts.get(3);
        // Reusing post 3's stored bytes gives the shared file the same hash, so try.php reports it
        // as already posted.
        byte[] data = server.model().media.get(gif.media).data;
        CreateActivity create = shareToCreate(share("image/gif", fileWith("funny.gif", data), null), 3);
        idleUntil(() -> shown(create) instanceof UploadFragment);

        int before = server.model().posts.size();
        AlertDialog ask = confirmAndAsk(create);
        assertEquals(create.getString(R.string.str_upload_error1), message(ask));
        // Cancelling sends no upload and leaves the create screen open.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(before, server.model().posts.size());
        assertTrue(!create.isFinishing());
    }

    /** A shared link to a picture is downloaded and cropped; a video link from the Add button's "Link" is uploaded. */
    @Test
    public void linkedPictureIsCroppedAndLinkedVideoUploaded() throws Exception {
        signIn("seed-token-alice");
        grantMedia();
        Model.Post p = server.model().posts.get(1);
        // The link points at post 1's media on the test server, so the app downloads a known
        // picture.
        String link = server.baseUrl() + "/media/" + p.media;
        CreateActivity create = shareToCreate(share("text/plain", null, link), 2);
        idleUntil(() -> shown(create) instanceof ImageCropFragment);
        android.graphics.Bitmap crop = ((ImageCropFragment) shown(create)).cropView.getCroppedImage();
        java.awt.image.BufferedImage src = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(server.model().media.get(p.media).data));
        // The first crop covers the whole downloaded picture, so its size equals the source's.
        assertEquals(src.getWidth(), crop.getWidth());
        assertEquals(src.getHeight(), crop.getHeight());

        // the feed's Add button, "Link", with a video link on the clipboard: the create screen's video path
        byte[] clip = "a clip behind a link".getBytes();
        // Stores the clip under linked.mp4 so the clipboard link below can be fetched.
        server.model().putMedia("linked.mp4", clip);
        ((android.content.ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(android.content.ClipData.newPlainText("link", server.baseUrl() + "/media/linked.mp4"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(idleUntil(() -> main.currentPost != null));
        main.findViewById(R.id.image_overlay).performClick();
        assertTrue(idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("add_post") != null));
        ((AddPostDialog) main.getSupportFragmentManager().findFragmentByTag("add_post")).getView().findViewById(R.id.add_link_action).performClick();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, next(main, ProfileActivity.class)).setup().get();
        assertTrue(idleUntil(() -> shadowOf(profile).peekNextStartedActivity() != null));
        CreateActivity video = Robolectric.buildActivity(CreateActivity.class, next(profile, CreateActivity.class)).setup().get();
        assertTrue(idleUntil(() -> shown(video) instanceof UploadVideoFragment));
        AlertDialog ask = confirmAndAsk(video);
        assertEquals(video.getString(R.string.str_upload_video_title), message(ask));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(video::isFinishing));
        Model.Post made = server.model().posts.values().stream().max(java.util.Comparator.comparingInt(x -> x.id)).get();
        assertEquals(2, made.author);
        assertEquals("video", made.type);
        org.junit.Assert.assertArrayEquals(clip, server.model().media.get(made.media).data);
    }

    @Test
    public void signedOutAddButtonOpensLogin() throws Exception {
        signIn("");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(idleUntil(() -> main.currentPost != null));
        // again: AppUtils keeps the token in a static, which a late request of the test before may have re-read
        signIn("");
        main.findViewById(R.id.image_overlay).performClick();
        // next itself asserts that the started activity is LoginActivity.
        next(main, LoginActivity.class);
        // The add sheet is never shown.
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("add_post"));
    }

    /** The moderator's editor (debug fast bar on the approve feed): crop the current post and replace its image through edit.php. */
    @Test
    public void moderatorCropsAndReplacesThePostImage() throws Exception {
        signIn("seed-token-admin");
        // The debug flag shows the fast bar that holds the editor's button. It is reset in finally
        // so later tests do not see it.
        AppUtils.debug = true;
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(idleUntil(() -> main.currentPost != null));
            // the editor's button shows on the approve feed, on the waiting image post 6
            main.findViewById(R.id.approve_tab).performClick();
            assertTrue(idleUntil(() -> main.currentPostId == 6));
            int id = main.currentPostId;
            String oldMedia = server.model().posts.get(id).media;
            assertTrue(main.findViewById(R.id.btn_tab_Random).isShown());
            main.findViewById(R.id.btn_tab_Random).performClick();
            Intent toEdit = next(main, EditActivity.class);
            // The post id travels to the editor in the ID extra.
            assertEquals(id, toEdit.getIntExtra("ID", 0));

            EditActivity edit = Robolectric.buildActivity(EditActivity.class, toEdit).setup().get();
            // The editor loads the post's image after it is built, so cropping waits for
            // sourceBitmap.
            assertTrue(idleUntil(() -> edit.sourceBitmap != null));
            int w = edit.sourceBitmap.getWidth(), h = edit.sourceBitmap.getHeight();
            // Keeps the top-left quarter; with integer division an odd side such as 301 gives 150.
            edit.cropView.setCropRect(new android.graphics.Rect(0, 0, w / 2, h / 2));
            edit.cropButton.performClick();
            edit.saveButton.performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(idleUntil(edit::isFinishing));

            Model.Post post = server.model().posts.get(id);
            // The new image is stored as new media, and the post is pointed at it.
            org.junit.Assert.assertNotEquals(oldMedia, post.media);
            java.awt.image.BufferedImage up = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(server.model().media.get(post.media).data));
            assertEquals(w / 2, up.getWidth());
            assertEquals(h / 2, up.getHeight());
        } finally {
            AppUtils.debug = false;
        }
    }

    /** edit.php refuses a user who neither wrote the post nor moderates: the editor says so and stays open. */
    @Test
    public void editRefusedByServerKeepsTheEditorOpen() throws Exception {
        // User 3 neither wrote post 1 nor moderates.
        signIn("seed-token-bob");
        Model.Post alices = server.model().posts.get(1);
        String media = alices.media;
        // The editor is built directly with ID 1, without going through the feed.
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, new Intent().putExtra("ID", 1)).setup().get();
        assertTrue(idleUntil(() -> edit.sourceBitmap != null));
        // Saves without cropping; the server refusal alone is under test.
        edit.saveButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> edit.getString(R.string.upload_error).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(!edit.isFinishing());
        // The post keeps its old media after the refusal.
        assertEquals(media, alices.media);
    }
}
