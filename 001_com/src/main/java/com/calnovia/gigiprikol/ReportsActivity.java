/*
 * Shows one user's report thread, loaded from the server, in a RecyclerView, and lets the
 * signed-in user post, reply to, delete and report comments and expand reply threads. loadComments
 * parses the JSON array into allComments. buildVisibleList then keeps only root comments (root_id
 * 0) in visibleComments, with their reply counts, and CommentAdapter renders visibleComments
 * directly. expandThread and collapseThread splice one root's replies into and out of
 * visibleComments right after that root, and expandedComment tracks which thread is open. Post,
 * delete and report requests all reload through loadComments in their callbacks; it clears busy
 * and uses needOpenCommentId to choose which comment to scroll to or expand.
 */
package com.calnovia.gigiprikol;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import com.google.android.material.snackbar.Snackbar;

import java.util.TimeZone;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsActivity extends BaseActivity implements View.OnClickListener {

    SharedPreferences prefs;

    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;

    LinearLayoutManager layoutManager;

    CommentAdapter adapter;
    Button dismissButton;
    ImageView avatarView;
    TextView emptyView;

    RelativeLayout rootLayout;

    EditText inputField;
    ImageButton sendButton;

    ImageButton backButton;

    View replyContainer;
    TextView replyTargetText;
    ImageButton closeReplyButton;

    /**
     * Set by loadCurrentUser to the signed-in user's id; reset to 0 at the start of each check.
     */
    int userId = 0;
    /**
     * Sent as the post_id body parameter with every new comment.
     */
    int postId;

    /**
     * Comment id that the next loadComments scrolls to or opens; 0 means open the first loaded
     * comment, and each load sets it back to 0.
     */
    int needOpenCommentId;

    /**
     * True only after user.php answers status OK with state 1; while false, the send button opens
     * LoginActivity instead of posting.
     */
    boolean loggedIn = false;
    /**
     * Set while a post, delete or report request is pending and cleared at the end of the
     * loadComments callback; while true, pull-to-refresh skips the reload and taps on comment rows
     * are ignored.
     */
    boolean busy = false;

    /**
     * Every comment from the last response that parsed, roots and replies alike, in server order;
     * replaced only when a new response parses.
     */
    ArrayList<Comment> allComments = new ArrayList<>();
    /**
     * Rows the adapter shows: every root, plus the replies of the one expanded root directly after
     * it.
     */
    ArrayList<Comment> visibleComments = new ArrayList<>();

    /**
     * Scratch list that expandThread clears and refills through collectChildren on each expand.
     */
    ArrayList<Comment> childComments = new ArrayList<>();

    /**
     * The root whose replies are currently spliced into visibleComments, or null; reset whenever
     * the list is rebuilt.
     */
    Comment expandedComment = null;
    /**
     * Comment the next post answers; null means the post is a top-level comment.
     */
    Comment replyTo = null;

    /**
     * Kept up to date by the global layout listener, so a reply tap only asks for the keyboard
     * when it is hidden.
     */
    boolean keyboardVisible;

    /**
     * Pixels per dp, set in onCreate and used to turn the keyboard height into dp.
     */
    private float density = 1;

    /**
     * While non-null, postComment shows a ban message from this object instead of posting.
     */
    JSONObject pendingJson = null;
    String title = "Обратная связь";
    /**
     * User whose reports are listed and sent with each post; stays 0 without a UID extra, and in
     * that case comments marked isMain open their own per-author screen.
     */
    int targetUid = 0;

    /**
     * Puts the comment text on the clipboard as plain text with an empty label and confirms with a
     * snackbar; any failure is only printed.
     */
    private void copyToClipboard(Comment comment) {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("", comment.text);
            clipboardManager.setPrimaryClip(clipData);
            showSnackbar(getString(R.string.message_copy_success));

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Asks the server to delete the comment, then reloads without checking the result. Before
     * reloading it picks a neighbour to open: the previous visible row, or the second row when the
     * first is deleted. With visible [A, B, C], deleting B opens A and deleting A opens B. With
     * one row left, needOpenCommentId stays 0, so the reload opens the first comment. busy stays
     * set until loadComments clears it.
     */
    private void deleteReport(Comment comment ) {
        if (AppUtils.debug) Log.i("***DELETE REPORT", "ID:" + comment.id);
        busy = true;
        Ion.with(ReportsActivity.this)
                .load(AppUtils.baseUrl + "/user_reports_del.php")
                .setBodyParameter("code", "YOUR_API_CODE")
                .setBodyParameter("comment_id", "" + comment.id)
                .asString()
                .setCallback(new FutureCallback() {
                    public void onResult(Exception e, String result) {
                        if (AppUtils.debug) Log.i("***DELETE RESUL", "RES: " + result);
                        needOpenCommentId = 0;
                        if (visibleComments.size() > 1) {
                            int index = visibleComments.indexOf(comment);
                            if (index != 0) index--; else index = 1;
                            Comment newOpenComment = visibleComments.get(index);
                            needOpenCommentId = newOpenComment.id;
                        }
                        loadComments();
                    }

                    @Override
                    public void onCompleted(Exception e, Object result) {
                        onResult(e, (String) result);
                    }
                });

    }

    /**
     * Files a report of the given type (1 to 3 from showReportMenu) against the comment; the
     * response is only logged, and the toast and reload run whether or not the request succeeded.
     */
    private void reportComment(Comment comment, int type) {
        Log.i("***REPORT COMMENT", "ID:" + comment.id);
        busy = true;
        Ion.with(ReportsActivity.this)
                .load(AppUtils.baseUrl + "/rep_comment.php")
                .setBodyParameter("code", "YOUR_API_CODE")
                .setBodyParameter("comment_id", "" + comment.id)
                .setBodyParameter("type", "" + type)
                .asString()
                .setCallback(new FutureCallback() {
                    public void onResult(Exception e, String result) {
                        Log.i("***REPORT RESUL", "RES: " + result);
                        busy = false;
                        Toast.makeText(ReportsActivity.this, R.string.title_report, Toast.LENGTH_SHORT).show();
                        loadComments();

                    }

                    @Override
                    public void onCompleted(Exception e, Object result) {
                        onResult(e, (String) result);
                    }
                });
    }

    /**
     * On every layout pass, compares the root view height with the visible window frame; a gap of
     * more than 200 dp counts as the keyboard being open. Example: root 2000 px, frame 1300 px,
     * density 2.75 gives 700 / 2.75 ≈ 254 dp, so keyboardVisible becomes true.
     */
    void setupKeyboardListener() {
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                recyclerView.getWindowVisibleDisplayFrame(r);
                int screenHeight = recyclerView.getRootView().getHeight();
                int keypadHeight = screenHeight - (r.bottom - r.top);
                float density = ReportsActivity.this.density;
                float heightDp = keypadHeight / density;
                boolean isShow = heightDp > 200;
                if (isShow != keyboardVisible) {
                    keyboardVisible = isShow;
                }

            }
        });

    }

    /**
     * Pop-up actions for a comment: reply, open author profile, a separator, and delete, each
     * dispatched by action id in the listener below.
     */
    void showCommentMenu(Comment comment) {
        ActionPopup popupMenu = new ActionPopup(this)
                .addItem(new ActionPopup.ActionItem(1, R.string.action_reply, 0))
                .addItem(new ActionPopup.ActionItem(2, R.string.action_profile, 0))
                .addItem(new ActionPopup.ActionItem())
                .addItem(new ActionPopup.ActionItem(4, R.string.action_delete, 0))
                ;
        popupMenu.setOnItemClickListener(new ActionPopup.ItemClickListener() {
            @Override
            public void onItemClick(int actionId) {
                if (actionId == 1) {
                    // Reply mode: updateReplyHint shows the reply bar with the author's name and
                    // clears the input.
                    replyTo = comment;
                    updateReplyHint();
                    // Since toggleSoftInput flips the keyboard state, the check of
                    // keyboardVisible, done 300 ms later, keeps an already open keyboard from
                    // being closed.
                    inputField.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!ReportsActivity.this.keyboardVisible)
                                ReportsActivity.this.toggleKeyboard(true);
                        }
                    }, 300);

                } else if (actionId == 2) {
                    openProfile(comment.author_id, comment.author);

                } else if (actionId == 4) {
                    deleteReport(comment);

                } else if (actionId == 3) {
                    showReportMenu(comment);

                } else if (actionId == 5) {
                    copyToClipboard(comment);
                }
            }
        });
        popupMenu.show(recyclerView);
    }


    /**
     * Lets the user pick one of three report reasons; the chosen action id goes to reportComment
     * as the report type.
     */
    void showReportMenu(Comment comment){
        ActionPopup popupMenu = new ActionPopup(this)
                .addItem(new ActionPopup.ActionItem(1, R.string.title_rep1, 0))
                .addItem(new ActionPopup.ActionItem(2, R.string.title_rep2, 0))
                .addItem(new ActionPopup.ActionItem(3, R.string.title_rep3, 0))
                .addItem(new ActionPopup.ActionItem())
                .addItem(new ActionPopup.ActionItem(-1, R.string.action_cancel, 0))
                ;
        popupMenu.setOnItemClickListener(new ActionPopup.ItemClickListener() {
            @Override
            public void onItemClick(int actionId) {
                // Cancel has id -1, so only positive ids send a report.
                if (actionId > 0) reportComment(comment, actionId);
            }
        });
        popupMenu.show(recyclerView);

    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Marks the user as signed out and blanks the avatar before asking user.php, so any failure
     * leaves the signed-out state. Status OK with a state other than 1 is a normal signed-out
     * answer; a network error shows the network message, and a body that does not parse or lacks
     * status shows the generic toast.
     */
    void loadCurrentUser() {
        userId = 0;
        loggedIn = false;
        avatarView.setImageResource(R.drawable.bg_transparent);
        String url = AppUtils.baseUrl + "/user.php";

        Ion.with(ReportsActivity.this)
                .load(url)
                .asString()
                .setCallback(new FutureCallback() {
                    public void onResult(Exception e, String result) {
                        if (e != null) {
                            e.printStackTrace();
                            AppUtils.showNetworkError(ReportsActivity.this);
                            return;
                        }
                        boolean okFlag = false;
                        try {
                            JSONObject response = new JSONObject(result);
                            if (response.getString("status").equalsIgnoreCase("OK")) {
                                if (response.getInt("state") == 1) {
                                    JSONObject juser = response.getJSONObject("user");
                                    userId = juser.getInt("user_id");
                                    long avatarTm = 0;
                                    if (juser.has("ava_tm"))
                                        avatarTm = juser.getLong("ava_tm");
                                    AppUtils.loadAvatar(avatarView, userId, false, avatarTm);
                                    loggedIn = true;
                                }
                                okFlag = true;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        if (!okFlag) {
                            AppUtils.showMessageToast(ReportsActivity.this);

                        }

                    }

                    @Override
                    public void onCompleted(Exception e, Object result) {
                        onResult(e, (String) result);
                    }
                });
    }

    /**
     * Leaves reply mode: updateReplyHint empties the input and restores the plain hint, and the
     * reply bar is hidden here because updateReplyHint only ever shows it.
     */
    void clearReply() {
        replyTo = null;
        updateReplyHint();
        replyTargetText.setText("");
        replyContainer.setVisibility(View.GONE);
        toggleKeyboard(false);
    }

    /**
     * Assumes that exactly comment.replies children sit right after the root in
     * visibleComments, as expandThread put them. A different count would remove unrelated rows.
     */
    void collapseThread(Comment comment) {
        // Cleared first, so a later tap on another row does not try to collapse this thread again.
        expandedComment = null;
        int pos = visibleComments.indexOf(comment);
        adapter.notifyItemChanged(pos);
        int len = comment.replies;
        for (int i=0; i < len; i++)
            visibleComments.remove(pos+1);

        adapter.notifyItemRangeRemoved(pos+1, len);
        comment.expandState = 0;
        adapter.notifyItemChanged(pos);

    }

    /**
     * Marks the root as expanded, gathers every comment with this root_id from allComments, and
     * inserts them right after the root. The loop reads childComments backwards while n counts up:
     * root at 4 with children [c1, c2, c3] gives c3 at 5, c2 at 6, c1 at 7. The insert count uses
     * comment.replies, which matches childComments.size() because countChildren and
     * collectChildren use the same root_id test on the same allComments.
     */
    void expandThread(Comment comment, Comment scroll) {
        expandedComment = comment;
        int pos = visibleComments.indexOf(comment);
        comment.expandState = 1;
        adapter.notifyItemChanged(pos);

        childComments.clear();
        collectChildren(comment);
        int fs = childComments.size() - 1;
        int n = 0;

        for (int i = fs; i >= 0; i--) {
            n++;
            visibleComments.add(pos + n, childComments.get(i));
        }
        adapter.notifyItemRangeInserted(pos + 1, comment.replies);
        int sp = pos;
        // Scrolls the given reply to the top when one is passed, otherwise the root itself.
        if (scroll != null) sp = visibleComments.indexOf(scroll);
        layoutManager.scrollToPositionWithOffset(sp, 0);
        // Cleared so that a later reload does not reopen this target.
        needOpenCommentId = 0;
        Log.i("***EXPAND", "ID:" + comment.id + "   NEED:" + needOpenCommentId);

    }

    /**
     * Linear search of allComments; returns the first comment with this id, or null when it is not
     * loaded.
     */
    Comment findCommentById(int commentId) {
        Comment getComment = null;
        int len = allComments.size();
        for (int i = 0; i < len; i++) {
            Comment comment = allComments.get(i);
            if (comment.id == commentId) {
                getComment = comment;
                break;
            }
        }
        return getComment;
    }

    /**
     * Appends, without clearing, every comment whose root_id equals the parent's id; both direct
     * and deeper replies match, since postComment always sends the thread root as root_id.
     */
    void collectChildren(Comment parentComment) {
        int len = allComments.size();
        for (int i = 0; i < len; i++) {
            Comment comment = allComments.get(i);
            if (parentComment.id == comment.root_id) {
                childComments.add(comment);

            }

        }

    }

    /**
     * Counts comments with the same root_id test as collectChildren; buildVisibleList runs it once
     * per root, so building the list scans allComments once per root.
     */
    int countChildren(Comment parentComment) {
        int n = 0;
        int len = allComments.size();
        for (int i = 0; i < len; i++) {
            Comment comm = allComments.get(i);
            if (parentComment.id == comm.root_id) n++;
        }
        return n;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Send button: signed-out users go to LoginActivity with FG false. Otherwise any text of
     * length at least one is posted, so whitespace alone passes; empty input or an exception falls
     * through to the too-short toast.
     */
    @Override
    public void onClick(View view) {
        if (!loggedIn) {
            Intent intent = new Intent(ReportsActivity.this, LoginActivity.class);
            intent.putExtra("FG", false);
            startActivity(intent);

        } else {
            try {
                String msg = inputField.getText().toString();
                if (msg.length() > 0) {
                    Log.i("**send MSG", "TEXT:" + msg);
                    postComment(msg);
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Toast.makeText(ReportsActivity.this, "Слишком короткий комментарий", Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read before the action bar is set up, so a TITLE extra replaces the default
        // title.
        setContentView(R.layout.activity_reports);

        density = AppUtils.dpToPx(this, 1.0f);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Intent _intent = getIntent();
        if (_intent != null) {
            Bundle extras = _intent.getExtras();
            if (extras != null) {
                // A commentID extra makes the first load scroll to or expand that comment.
                needOpenCommentId = extras.getInt("commentID", 0);
                if (extras.containsKey("UID")) {
                    targetUid = extras.getInt("UID", 0);
                }
                if (extras.containsKey("TITLE")) {
                    title = extras.getString("TITLE", "---");
                }
            }
        }

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(title);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        swipeRefresh = findViewById(R.id.swipe_refresh);
        // The pull distance needed to trigger a refresh is 250 dp.
        swipeRefresh.setDistanceToTriggerSync((int) AppUtils.dpToPx(this, 250));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A refresh during a pending request does nothing; needOpenCommentId is zeroed so
                // the reload opens the first comment rather than an old target.
                if (!busy) {
                    needOpenCommentId = 0;
                    loadComments();
                }
                // The spinner stops at once, since loadComments drives no progress indicator.
                swipeRefresh.setRefreshing(false);
            }
        });

        rootLayout = findViewById(R.id.content);

        inputField = findViewById(R.id.input_field);
        avatarView = findViewById(R.id.my_avatar);
        emptyView = findViewById(R.id.text_empty);
        emptyView.setVisibility(View.INVISIBLE);

        dismissButton = findViewById(R.id.button_remove_warning);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissButton.setVisibility(View.GONE);
            }
        });

        sendButton = findViewById(R.id.button_send);
        sendButton.setOnClickListener(this);

        backButton = findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Back navigation goes through the action bar's home button instead.
        backButton.setVisibility(View.GONE);

        replyContainer = findViewById(R.id.reply_container);
        replyTargetText = findViewById(R.id.reply_target_text);
        closeReplyButton = findViewById(R.id.close_reply);
        closeReplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearReply();
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        adapter = new CommentAdapter(this);

        recyclerView.setAdapter(adapter);

        // All views, the layout manager and the adapter are set before loadComments runs, because
        // its callback uses them.
        setupKeyboardListener();
        updateReplyHint();

        loadComments();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The action bar's up button behaves like the back key.
        if (i == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks the sign-in state on every resume, so returning from LoginActivity updates
        // loggedIn and the avatar.
        loadCurrentUser();
    }

    /**
     * Loads the report list for targetUid with noCache, so a reload right after a post or delete
     * gets fresh data. A failed request or a body that is not a JSON array throws inside the try,
     * which leaves allComments and visibleComments as they were. busy is cleared on every path.
     */
    void loadComments() {
        expandedComment = null;
        String url = AppUtils.baseUrl + "/user_reports.php" + "?uid=" + targetUid;


        if (AppUtils.debug)  Log.i("***LOAD COMMENTS", "URL:" + url);

        Ion.with(ReportsActivity.this)
                .load(url)
                .noCache()
                .asString()
                .setCallback(new FutureCallback() {
                    public void onResult(Exception error, String result) {
                        try {
                            Log.i("***COMMENTS", "RES:" + result);
                            JSONObject commentJson;

                            JSONArray jsonArray;
                            jsonArray = new JSONArray(result);
                            // The list is cleared only once the response parses, so a failed
                            // load keeps allComments in step with the shown visibleComments.
                            allComments.clear();
                            int len = jsonArray.length();

                            for (int i = 0; i < len; i++) {
                                commentJson = jsonArray.getJSONObject(i);

                                // The status 1 passed here is replaced by the object's own state
                                // field.
                                allComments.add(parseComment(commentJson, 1));
                                if (AppUtils.debug && i == 0)
                                    Log.i("***COMMENTS", "RES:" + commentJson);
                            }

                            buildVisibleList();
                            adapter.notifyDataSetChanged();

                            // Without a target set by delete, post or the intent, the first
                            // comment is opened.
                            if (needOpenCommentId == 0 && allComments.size() > 0) {
                                needOpenCommentId = allComments.get(0).id;
                            }

                            Log.i("***LOADED COMMENTS", "  LEN:" + allComments.size() + "  NEEDOPEN:" + needOpenCommentId);

                            // A root target only scrolls to its row; a reply target expands its
                            // root and scrolls to the reply. Example: target 42 with root_id 7
                            // expands comment 7 and puts 42 at the top. A target that is not
                            // loaded is skipped.
                            if (needOpenCommentId != 0) {
                                Comment comment1 = findCommentById(needOpenCommentId);
                                if (comment1 != null) {
                                    if (comment1.root_id == 0) {
                                        int pos = visibleComments.indexOf(comment1);
                                        layoutManager.scrollToPositionWithOffset(pos, 0);
                                    } else {
                                        Comment root = findCommentById(comment1.root_id);
                                        if (root != null) {
                                            expandThread(root, comment1);
                                        }
                                    }
                                }
                                needOpenCommentId = 0;
                            }

                            // The empty label tracks visibleComments, which holds only roots, so a
                            // list with replies but no roots still shows it.
                            if (visibleComments.size() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                            } else
                                emptyView.setVisibility(View.INVISIBLE);


                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        busy = false;
                    }

                    @Override
                    public void onCompleted(Exception error, Object result) {
                        onResult(error, (String) result);
                    }
                });
    }

    /**
     * Builds a Comment from one JSON object. state, comment_id, root_id, parent_id, author_id,
     * author, comment and comment_date are required, and a missing one throws JSONException, which
     * aborts the whole load. The other keys are optional, and the Comment keeps its own value when
     * they are absent. The status argument survives only for a null object.
     */
    Comment parseComment(JSONObject commentJson, int status) throws JSONException {
        Comment comment = new Comment();
        comment.state = status;
        comment.expandState = 0;
        if (commentJson != null) {
            comment.state = commentJson.getInt("state");

            comment.id = commentJson.getInt("comment_id");
            comment.root_id = commentJson.getInt("root_id");
            comment.parent_id = commentJson.getInt("parent_id");

            comment.author_id = commentJson.getInt("author_id");
            comment.author = commentJson.getString("author");
            comment.text = commentJson.getString("comment");
            if (commentJson.has("ava_tm"))
                comment.ava_tm = commentJson.getLong("ava_tm");

            // Calendar time zones do not change getTime(), which counts from the epoch, so
            // currentTime is epoch seconds.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            long currentTime = calendar.getTime().getTime() / 1000;

            // date holds the comment's age in seconds, not a timestamp: now 1000000 minus
            // comment_date 999400 gives 600, formatted later by formatElapsedTime.
            comment.date = currentTime - commentJson.getLong("comment_date");
            if (commentJson.has("has_report"))
                comment.has_report = commentJson.getBoolean("has_report");

            if (commentJson.has("likes"))
                comment.cnt_likes = commentJson.getInt("likes");

            if (commentJson.has("is_liked"))
                comment.isLiked = commentJson.getBoolean("is_liked");

            if (commentJson.has("is_disliked"))
                comment.isDisLiked = commentJson.getBoolean("is_disliked");

            if (commentJson.has("isMain"))
                comment.isMain = commentJson.getBoolean("isMain");

        }
        return comment;
    }

    /**
     * Refills visibleComments with roots only, in server order, then stores each root's reply
     * count; these counts size the later expand and collapse.
     */
    void buildVisibleList() {
        visibleComments.clear();
        Comment comment;
        int len = allComments.size();
        for (int i = 0; i < len; i++) {
            comment = allComments.get(i);
            if (comment.root_id == 0) visibleComments.add(comment);
        }
        len = visibleComments.size();
        for (int i = 0; i < len; i++) {
            comment = visibleComments.get(i);
            comment.replies = countChildren(comment);
        }

    }

    /**
     * Opens the profile screen for the given user id; only the id is passed on.
     */
    void openProfile(int uid, String login) {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("UID", uid);
        startActivity(intent);
    }

    /**
     * Opens a new ReportsActivity listing the target's author, titled with the author's name; with
     * no commentID extra, that screen opens its first comment.
     */
    void openThread(Comment target) {
        Intent intent = new Intent(this, ReportsActivity.class);
        intent.putExtra("UID", target.author_id);
        intent.putExtra("TITLE", target.author);
        startActivity(intent);
    }

    /**
     * Posts a top-level comment or a reply. A reply to a root sends root_id and parent_id both
     * equal to the root's id. A reply to reply 42 in thread 7 sends root 7 and parent 42. When the
     * response carries comment_id, the new comment becomes the open target and reply mode ends.
     * Otherwise reply mode stays, and the reload opens the first comment.
     */
    void postComment(String text) {
        if (pendingJson != null) {
            AppUtils.showBanMessage(this, pendingJson);
            return;
        }

        needOpenCommentId = 0;

        expandedComment = null;
        int rootID = 0;
        int parentID = 0;
        if (replyTo != null) {
            rootID = replyTo.root_id;
            if (rootID == 0) rootID = replyTo.id;
            parentID = replyTo.id;
        }

        Log.i("***POST COMMENT", "rootID:" + rootID + "  parentID:" + parentID);
        String url = AppUtils.baseUrl + "/user_reports_post.php";

        busy = true;
        Ion.with(ReportsActivity.this)
                .load(url)
                .setBodyParameter("code", "YOUR_API_CODE")
                .setBodyParameter("text", text)
                .setBodyParameter("post_id", "" + postId)
                .setBodyParameter("root_id", "" + rootID)
                .setBodyParameter("parent_id", "" + parentID)
                .setBodyParameter("uid", ""+targetUid)
                .asString()
                .setCallback(new FutureCallback() {
                    public void onResult(Exception error, String result) {
                        Log.i("***POST RESUL STRING", "STR: " + result);
                        try {
                            JSONObject response = new JSONObject(result);
                            // The new comment id becomes the open target for loadComments.
                            needOpenCommentId = response.getInt("comment_id");
                            clearReply();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        loadComments();
                    }

                    @Override
                    public void onCompleted(Exception error, Object result) {
                        onResult(error, (String) result);
                    }
                });
    }

    /**
     * Always empties the input, so choosing a reply target discards typed text. The author's name
     * is HTML-escaped before Html.fromHtml, so characters such as < or & show as typed.
     */
    void updateReplyHint() {
        Log.i("***SET INPUT FOR", "keyboard:" + keyboardVisible);
        inputField.setText("");
        if (replyTo == null) {
            inputField.setHint(R.string.title_opinion);

        } else {
            inputField.setHint(R.string.title_reply);

            String replyHint = "<font size='8px' color='#b4b9c2'>" + getString(R.string.title_reply_for) + "</font>&nbsp&nbsp&nbsp";
            replyHint += "<font size='10px' color='#0287D0'>" + TextUtils.htmlEncode(replyTo.author) + "</font>";
            Spanned text = Html.fromHtml(replyHint);
            replyTargetText.setText(text);

            replyContainer.setVisibility(View.VISIBLE);

        }

    }

    /**
     * toggleSoftInput flips the keyboard state in both branches; showing first focuses the input
     * field. Callers that want to show it check keyboardVisible before calling.
     */
    public void toggleKeyboard(boolean show) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (show) {
                inputField.requestFocus();
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            } else {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    void showSnackbar(String text) {
        Snackbar.make(rootLayout, text, Snackbar.LENGTH_SHORT).show();
    }


    /**
     * Reads visibleComments directly, so every change to that list must be followed by a matching
     * notify call, as expandThread, collapseThread and loadComments do.
     */
    public class CommentAdapter extends RecyclerView.Adapter {
        Context context;
        private LayoutInflater inflater;

        CommentAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return visibleComments.size();
        }

        /**
         * Comments whose state is not 1 use type 0 and the simpler layout; roots with state 1 use
         * type 1 and replies type 2, and both of those are drawn by CommentViewHolder.
         */
        @Override
        public int getItemViewType(int position) {

            Comment comment = visibleComments.get(position);

            if (comment.state != 1) return 0;
            if (comment.root_id == 0) return 1;
            return 2;

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

            // The holder class decides which bind runs, matching the split made in
            // onCreateViewHolder.
            if (viewHolder instanceof RootViewHolder) {
                ((RootViewHolder) viewHolder).bind(visibleComments.get(position));
            } else {
                ((CommentViewHolder) viewHolder).bind(visibleComments.get(position));
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view;
            if (viewType == 0) {
                view = inflater.inflate(R.layout.comment_layout_1, parent, false);
                return new RootViewHolder(view);
            } else {
                view = inflater.inflate(R.layout.comment_layout_2, parent, false);
                return new CommentViewHolder(view, viewType);

            }
        }

        /**
         * Holder for type 0 rows: avatar, name and text on a fixed background, with only the
         * avatar clickable.
         */
        public class RootViewHolder extends RecyclerView.ViewHolder {
            Comment comment;
            View root;
            ImageView avatar;
            TextView nameText, textText;


            RootViewHolder(View itemView) {
                super(itemView);

                root = itemView;
                avatar = itemView.findViewById(R.id.avatar_view);
                nameText = itemView.findViewById(R.id.title_username);
                textText = itemView.findViewById(R.id.text_report);
            }

            void bind(Comment comment) {
                this.comment = comment;

                AppUtils.loadAvatar(avatar, this.comment.author_id, false, this.comment.ava_tm);
                nameText.setText(this.comment.author);
                textText.setText(this.comment.text);

                root.setBackgroundColor(ReportsActivity.this.getResources().getColor(R.color.comment1_bg_color));
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openProfile(comment.author_id, comment.author);
                    }
                });
            }
        }

        /**
         * Holder for type 1 and 2 rows, with the reply menu, reply count and thread expand or
         * collapse on tap.
         */
        public class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            Comment comment;
            int viewType;
            View root;

            ImageView avatar;
            TextView messageText;
            TextView authorText;

            LinearLayout actionLayout;
            ImageView likeButton;
            TextView replyCountText;
            ImageView replyButton;

            View votePanel;
            TextView voteCountText;
            ImageView likeIcon;
            ImageView dislikeIcon;

            TextView repliesLabel;
            View threadLine;

            /**
             * Each colour resource becomes a #RRGGBB string for the font tags by masking off the
             * alpha byte: 0xFF0287D0 gives #0287D0.
             */
            String replyHintColor = String.format("#%06X", (0xFFFFFF & ReportsActivity.this.getResources().getColor(R.color.reply_hint_color)));
            String linkColor = String.format("#%06X", (0xFFFFFF & ReportsActivity.this.getResources().getColor(R.color.link_color)));
            String mentionColor = String.format("#%06X", (0xFFFFFF & ReportsActivity.this.getResources().getColor(R.color.mention_color)));

            CommentViewHolder(View itemView, int _viewType) {
                super(itemView);

                viewType = _viewType;

                root = itemView;

                avatar = itemView.findViewById(R.id.avatar_view);
                messageText = itemView.findViewById(R.id.comment_text);
                authorText = itemView.findViewById(R.id.author_text);

                actionLayout = itemView.findViewById(R.id.actions_layout);
                likeButton = itemView.findViewById(R.id.reply_imageView);
                replyCountText = itemView.findViewById(R.id.childcount_text);
                replyButton = itemView.findViewById(R.id.replybutton_imageView);

                votePanel = itemView.findViewById(R.id.vote_container);
                voteCountText = itemView.findViewById(R.id.votes_text);
                likeIcon = itemView.findViewById(R.id.like_imageView);
                dislikeIcon = itemView.findViewById(R.id.dislike_imageView);

                repliesLabel = itemView.findViewById(R.id.replies_text);
                threadLine = itemView.findViewById(R.id.thread_line);

                // Hidden once on creation; bind never makes these views visible.
                votePanel.setVisibility(View.INVISIBLE);
                dislikeIcon.setVisibility(View.INVISIBLE);
                voteCountText.setVisibility(View.INVISIBLE);

                actionLayout.setVisibility(View.GONE);

            }

            void bind(Comment comment) {
                this.comment = comment;
                // The thread line shows only on replies, so spliced-in rows read as part of the
                // root above them.
                threadLine.setVisibility(this.comment.root_id == 0 ? View.GONE : View.VISIBLE);

                AppUtils.loadAvatar(avatar, this.comment.author_id, false, this.comment.ava_tm);

                replyButton.setVisibility(View.VISIBLE);

                authorText.setText(this.comment.author + "  •   " + AppUtils.formatElapsedTime(context, this.comment.date));

                // Reported comments show plain text with no reply button and no row tap; other
                // comments get the HTML text and the handlers below.
                if (this.comment.has_report) {
                    messageText.setText(this.comment.text);
                    actionLayout.setVisibility(View.INVISIBLE);
                    replyButton.setVisibility(View.INVISIBLE);
                    root.setOnClickListener(null);

                } else {

                    root.setOnClickListener(this);

                    String html = "";
                    // Replies start with an @mention of the parent's author when the parent is on
                    // screen.
                    if (this.comment.parent_id != 0) {
                        html += buildMentionTag(this.comment.parent_id);
                    }
                    html += "&ensp;<font color=\"" + this.linkColor + "\">" + TextUtils.htmlEncode(this.comment.text) + "</font>";

                    Spanned spanned = Html.fromHtml(html);
                    messageText.setText(spanned);

                    // Roots get their count from buildVisibleList; a count of 0 hides the label,
                    // and a tap on the label expands or collapses the thread.
                    if (this.comment.replies == 0) {
                        repliesLabel.setVisibility(View.GONE);
                    } else {
                        replyCountText.setText("" + this.comment.replies);
                        repliesLabel.setVisibility(View.VISIBLE);
                        String replies_title = AppUtils.formatRussianPlural(context, this.comment.replies);
                        repliesLabel.setText(replies_title);
                        repliesLabel.setOnClickListener(this);
                    }

                    avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openProfile(comment.author_id, comment.author);
                        }
                    });

                    replyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showCommentMenu(comment);
                        }
                    });

                }
            }

            String buildMentionTag(int uid) {

                int len = visibleComments.size();
                for (int i=0; i < len; i++) {
                    Comment comment = visibleComments.get(i);
                    if (comment.id == uid)
                        return "&ensp;<font color=\"" + this.mentionColor + "\">@" + TextUtils.htmlEncode(visibleComments.get(i).author) + "</font>";
                }
                return "";
            }

            @Override
            public void onClick(View view) {
                // Taps are ignored while a request is pending, so the list is not changed under an
                // ongoing reload.
                if (ReportsActivity.this.busy) return;

                // On the unfiltered list, comments marked isMain open a per-author screen instead
                // of expanding.
                if (targetUid == 0 && comment.isMain) {
                    openThread(comment);
                    return;
                }

                // A tap on the row of a collapsed comment opens the action menu; only the replies
                // label expands it.
                if (view == root && this.comment.expandState == 0) {
                    showCommentMenu(this.comment);
                    return;
                }

                if (comment.expandState == 0) {
                    // Only one thread stays open: the current one is collapsed, then the new one
                    // is expanded 150 ms later, with expandedComment null in between.
                    if (ReportsActivity.this.expandedComment != null) {
                        ReportsActivity.this.collapseThread(ReportsActivity.this.expandedComment);
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                expandThread(comment, null);
                            }
                        }, 150);

                    } else {
                        expandThread(this.comment, null);
                    }
                } else {
                    // A tap on an expanded root, on the row or on the label, collapses its thread.
                    collapseThread(this.comment);
                }
            }
        }
    }
}
