package com.calnovia.gigiprikol;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import standin.server.StandInServer;

/**
 * The start command's launcher (README), not a test: the host's part and no more. It starts the stand-in
 * server on 127.0.0.1 with the seed, launches MainActivity as Android would, waits for the first page,
 * prints what the screen shows, draws frames until the page's picture has loaded and saves a screenshot to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    @Override
    public void startServer() {
        server = StandInServer.start(Integer.getInteger("start.port", 0),
                Paths.get(System.getProperty("start.seed", "../stubs/server/seed.json")));
        AppUtils.baseUrl = server.baseUrl();
        AppUtils.chatBaseUrl = server.chatBaseUrl();
        System.out.println("stand-in server: " + server.baseUrl());
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> activity.currentPost != null);
        JSONObject post = activity.currentPost;
        System.out.println("posts loaded: " + (activity.posts == null ? 0 : activity.posts.length()));
        if (post != null) {
            System.out.println("current post: " + post.optInt("post_id") + " by " + post.optString("author_name"));
            System.out.println("likes: " + text(activity.likesText) + "  dislikes: " + text(activity.dislikesText)
                    + "  comments: " + text(activity.commentsText));
            System.out.println("tags: " + post.optJSONArray("tags"));
        }
        // the pager's page loads its picture through Ion while it is drawn: draw frames until it is there
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        View page = activity.pager.findViewWithTag(activity.currentPostId);
        ImageView picture = page == null ? null : page.findViewById(R.id.cp_image);
        boolean loaded = FeedJobTest.drawUntil(activity, () -> picture != null && picture.getDrawable() != null
                && picture.getDrawable().getIntrinsicWidth() > 0);
        System.out.println("picture loaded: " + loaded);
        // the current page's picture then fades in (setPrimaryItem asks Ion for it): draw past the fade
        int[] frames = {0};
        FeedJobTest.drawUntil(activity, () -> ++frames[0] > 15);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }

    static String text(TextView view) {
        return view == null ? "-" : view.getText().toString();
    }
}
