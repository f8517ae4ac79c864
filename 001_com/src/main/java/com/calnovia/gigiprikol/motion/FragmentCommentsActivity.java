package com.calnovia.gigiprikol.motion;

import android.os.Bundle;

import app.comments.CommentsFragment;

import com.calnovia.gigiprikol.BaseActivity;
import com.calnovia.gigiprikol.R;

/**
 * The comments screen of one post. It hosts CommentsFragment, which it points at the extras
 * postID and commentID (the comment to scroll to, 0 for none). AppUtils.openComments opens it
 * with the comments_enter animation; it closes sliding down.
 */
public class FragmentCommentsActivity extends BaseActivity {

    CommentsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both values are 0 when the extra is missing.
        int postId = getIntent().getIntExtra("postID", 0);
        int commentId = getIntent().getIntExtra("commentID", 0);

        // After a re-creation the fragment manager has already restored the fragment; its target is
        // set again because the fragment keeps it only in fields.
        fragment = (CommentsFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment == null) {
            fragment = new CommentsFragment();
            // No setContentView: the fragment fills android.R.id.content directly.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commit();
        }
        fragment.setPostTarget(postId, commentId);
    }

    @Override
    public void finish() {
        super.finish();
        // Must follow super.finish. Enter 0 leaves the screen beneath unanimated, and this one
        // leaves sliding down.
        overridePendingTransition(0, R.anim.slide_down);
    }
}
