/*
 * Shows the comments of one post as a two-level thread and lets the user reply, edit, like,
 * dislike, report, delete, block authors and share stickers through a remote server reached with
 * Ion. Each listing response is parsed into allComments, and visibleComments, which the adapter
 * reads, is rebuilt from the roots alone. Expanding one root inserts all comments carrying its id
 * as root_id directly after it. replyTarget, editTarget and pendingOpenId carry state from the
 * menus into postComment and across reloads, so a new, edited or neighbouring comment is revealed
 * once the list comes back. setPostTarget and setDispatchLayoutView must run before onViewCreated,
 * which loads the first listing.
 */
package app.comments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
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

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.koushikdutta.async.future.FutureCallback;
import com.calnovia.gigiprikol.ActionPopup;
import com.calnovia.gigiprikol.AppUtils;
import com.calnovia.gigiprikol.Comment;
import com.calnovia.gigiprikol.LoginActivity;
import com.calnovia.gigiprikol.MyApplication;
import com.calnovia.gigiprikol.ProfileActivity;
import com.calnovia.gigiprikol.R;
import com.calnovia.gigiprikol.motion.HorizontalFadedRecycleView;
import com.calnovia.gigiprikol.motion.SwipedRelativeLayout;

import dorvaria.ReplyDialog;

import java.util.TimeZone;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.koushikdutta.ion.builder.Builders;

/**
 * The fragment itself is the click listener of the send button, wired in onViewCreated; row clicks
 * are handled by the view holders.
 */
public class CommentsFragment extends Fragment  implements View.OnClickListener {
    /**
     * Zero means no post is set, and loadComments then only empties both lists.
     */
    public int postId;

    /**
     * Reset to zero at the start of every checkLogin and set only when the server reports a
     * signed-in user; compared with author_id to decide whether the edit item is offered.
     */
    int userId = 0;
    /**
     * While false, the send button opens the login screen instead of posting.
     */
    boolean loggedIn = false;

    /**
     * Set by showLoading and deleteComment and cleared when a listing response has been handled;
     * while true, row taps and pull-to-refresh are ignored.
     */
    boolean loading = false;

    /**
     * Flat list of every comment in the last successful listing, in server order; replaced only
     * after a whole response has parsed.
     */
    ArrayList<Comment> allComments = new ArrayList<>();
    /**
     * Backing list of the adapter: the roots in server order plus, after at most one expanded
     * root, all of its replies; every change must be followed by an adapter notification.
     */
    ArrayList<Comment> visibleComments = new ArrayList<>();
    /**
     * Scratch buffer that collectChildren fills; expandComment clears it before each use.
     */
    ArrayList<Comment> pendingChildren = new ArrayList<>();


    /**
     * Shown while a reply or an edit is pending; hidden again by resetReply.
     */
    View replyBar;
    TextView replyHint;
    ImageButton closeReplyButton;

    /**
     * Root whose replies are currently inserted into visibleComments, or null when every root is
     * collapsed.
     */
    Comment expandedComment = null;
    /**
     * Comment being answered; postComment derives root_id and parent_id from it.
     */
    Comment replyTarget = null;
    /**
     * Comment being rewritten; its id is sent as edit_id, and zero means a new comment.
     */
    Comment editTarget = null;

    SharedPreferences prefs;
    /**
     * Pixels per dp, set in onViewCreated and used to turn the keyboard height difference into dp.
     */
    private float density = 1;
    /**
     * True while the input is empty; a tap on the send button then opens the sticker dialog
     * instead of posting text.
     */
    boolean attachMode;

    /**
     * Kept current by the global layout listener; checked before asking for the keyboard, because
     * toggleKeyboard flips the soft input rather than forcing it open.
     */
    boolean keyboardOpen;


    /**
     * Ban object from user.php; while non-null, postComment shows the ban message and sends
     * nothing.
     */
    JSONObject banInfo = null;
    /**
     * Set when the server answers OK but without a signed-in state; the next edit of the input
     * shows a login-needed toast once and clears it.
     */
    boolean needAuth = false;

    /**
     * While true, postComment reruns checkLogin with alerts instead of posting.
     */
    boolean verifyRequired = false;

    /**
     * Handed to the list in onViewCreated, so a value set after that point has no effect.
     */
    View dispatchLayoutView = null;
    long dispatchLayoutTime = 0;

    /**
     * Read from preferences, default 1, and sent as the cen query parameter of every listing
     * request.
     */
    int centerMode;

    /**
     * Does nothing unless the fragment's view is a SwipedRelativeLayout, which also makes it a
     * no-op before onViewCreated has set rootView.
     */
    public void setSwipeLocked(boolean _locked) {
        if (rootView instanceof SwipedRelativeLayout) {
            ((SwipedRelativeLayout)rootView).setLocked(_locked);
        }

    }

    /**
     * Only read once in onViewCreated, so callers must set it before the view is created.
     */
    public void setDispatchLayoutView(View view) {
        this.dispatchLayoutView = view;
    }


    /**
     * Builds the per-comment popup; item ids are mapped to actions in the listener below, and the
     * popup is anchored to the list.
     */
    void showCommentMenu(Comment cmt) {
        ActionPopup menu = new ActionPopup(getContext())
            .addItem(new ActionPopup.ActionItem(1, R.string.cm_item_reply, 0))
            .addItem(new ActionPopup.ActionItem(2, R.string.cm_item_profile, 0))
            .addItem(new ActionPopup.ActionItem(12, R.string.cm_item_blockuser, 0))
            .addItem(new ActionPopup.ActionItem());
        // The sticker copy item (id 6) is added only for type 1 comments, because only those have
        // a link.
        if( cmt.type == 1 ) {
            menu.addItem(new ActionPopup.ActionItem(6, R.string.cm_item_copy_sticker, 0));
        }
        menu.addItem(new ActionPopup.ActionItem(3, R.string.cm_item_report, 0));
        // The edit item appears only when the comment's author is the signed-in user or in debug
        // builds.
        if( cmt.author_id == userId || AppUtils.debug )
            menu.addItem(new ActionPopup.ActionItem(7, R.string.cm_item_edit, 0));

        menu.addItem(new ActionPopup.ActionItem(4,R.string.cm_item_delete,0));
        menu.addItem(new ActionPopup.ActionItem(-1,R.string.action_menu_cancel,0));

        menu.setOnItemClickListener(new ActionPopup.ItemClickListener() {
            @Override
            public void onItemClick(int id) {
                if (id == 1) {
                    // updateInputHint also clears the input text and shows the reply bar with the
                    // target's author.
                    replyTarget = cmt;
                    updateInputHint();
                    // The keyboard is requested after 300 ms and only if it is not already open,
                    // since a toggle while open would hide it.
                    inputField.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!keyboardOpen)
                                toggleKeyboard(true);
                        }
                    }, 300);
                } else if (id == 2) {
                    openProfile(cmt.author_id, cmt.author);
                } else if (id == 4) {
                    deleteComment(cmt);
                } else if (id == 3) {
                    showReportMenu(cmt);
                } else if (id == 5) {
                    copyComment(cmt);
                } else if (id == 6) {
                    shareSticker(cmt.link);
                } else if (id == 7) {
                    Log.i("***COMMENTS","EDIT:"+cmt.text);
                    // Edit keeps any existing replyTarget, so postComment can send parent and edit
                    // ids together; the input is prefilled with the comment's stored text.
                    editTarget = cmt;
                    inputField.setHint(R.string.input_hint_reply);
                    replyHint.setText(R.string.input_edit);
                    replyBar.setVisibility(View.VISIBLE);
                    inputField.setText(cmt.text);

                    inputField.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!keyboardOpen)
                                toggleKeyboard(true);
                        }
                    }, 300);

                } else if( id == 12 ) {
                    // Blocking goes through a confirmation dialog first.
                    confirmBlockUser(cmt.author_id);
                }
            }
        });
        menu.show(recyclerView);
    }

    /**
     * Offers three report reasons whose ids are sent as the report type.
     */
    void showReportMenu(Comment cmt) {
        ActionPopup menu = new ActionPopup(getContext())
                .addItem(new ActionPopup.ActionItem(1, R.string.cm_report_spam, 0))
                .addItem(new ActionPopup.ActionItem(2, R.string.cm_report_offensive, 0))
                .addItem(new ActionPopup.ActionItem(3, R.string.cm_report_adult, 0))
                .addItem(new ActionPopup.ActionItem())
                .addItem(new ActionPopup.ActionItem(-1, R.string.cm_report_cancel, 0));

        menu.setOnItemClickListener(new ActionPopup.ItemClickListener() {
            @Override
            public void onItemClick(int id) {
                // Only positive ids are reasons; the cancel item with id -1 closes the popup
                // without a request.
                if( id > 0 ) {
                    reportComment(cmt, id);
                }

            }
        });
        menu.show(recyclerView);
    }

    /**
     * Posts the comment id and reason to rep_comment.php while the loader is shown.
     */
    private void reportComment(Comment cmt, int cmd)
    {
        Log.i("***REPORT COMMENT","ID:"+cmt.id);
        showLoading(true);
        Ion.with(this).load(AppUtils.baseUrl+"/rep_comment.php")
                .setBodyParameter("code","YOUR_API_CODE")
                .setBodyParameter("comment_id",""+cmt.id)
                .setBodyParameter("type",""+cmd)
                .asString().setCallback(new FutureCallback() {
            // The callback is registered through the raw FutureCallback type, so this Object
            // overload casts the result and forwards to the typed overload below; the same pattern
            // recurs in every request here.
            @Override
            public void onCompleted(Exception e, Object result) {
                onCompleted(e, (String) result);
            }

            // Neither e nor the body is inspected beyond logging; the loader is hidden, the sent
            // message shown and the listing reloaded, which refreshes has_report on the rows.
            public void onCompleted(Exception e, String result) {
                Log.i("***REPORT RESUL","RES: "+result);
                showLoading(false);
                Toast.makeText(getContext(), R.string.cm_report_sent, Toast.LENGTH_SHORT).show();
                loadComments();
            }
        });

    }

    /**
     * Copies the comment's stored text; for stickers that is the fixed label set in parseComment,
     * not the link.
     */
    private void copyComment(Comment cmt)
    {
        try {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", cmt.text);
            clipboard.setPrimaryClip(clip);
            showToast(getString(R.string.cm_text_copied));
        } catch( Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Sets loading directly instead of calling showLoading, so no loader is shown but row taps
     * stay blocked until the reload finishes.
     */
    private void deleteComment(Comment cmt)
    {
        Log.i("***DELETE COMMENT","ID:"+cmt.id);
        loading = true;
        Ion.with(this).load(AppUtils.baseUrl+"/del_comment.php")
                .setBodyParameter("code","YOUR_API_CODE")
                .setBodyParameter("comment_id",""+cmt.id)
                .asString().setCallback(new FutureCallback() {
            @Override
            public void onCompleted(Exception e, Object result) {
                onCompleted(e, (String) result);
            }

            public void onCompleted(Exception e, String result) {
                Log.i("***DELETE RESUL","RES: "+result);
                try {
                    // A null result, as from a failed request, shows neither toast but still
                    // reaches the reload below.
                    if (result != null) {
                        if( result.contains("DONE") )
                            showToast(getString(R.string.cm_comment_deleted));
                        else
                            showToast(getString(R.string.cm_delete_error));
                    }
                    // Picks a neighbour row to reveal after the reload: the next row when the
                    // deleted one is first, otherwise the previous one. With visible [A, B, C],
                    // deleting B gives position 0 and A; deleting A gives position 1 and B. With a
                    // single row nothing is revealed.
                    pendingOpenId = 0;
                    if( visibleComments.size() > 1 ) {
                        int pos = visibleComments.indexOf(cmt);
                        if( pos == 0 ) pos++;
                        else pos--;
                        Comment cc = visibleComments.get(pos);
                        // If the neighbour is a reply, loadComments expands its root and scrolls
                        // to it.
                        pendingOpenId = cc.id;
                    }
                     loadComments();
                } catch(Exception ex) { ex.printStackTrace(); }
            }
        });

    }

    /**
     * act is 2 from the like button and 4 from the dislike icon; the server answers with the new
     * state and count for this comment.
     */
    void likeComment(final Comment cmt, int act)
    {
        try {
            String url = AppUtils.baseUrl + "/docommentlike.php?id=" + cmt.id + "&act=" + act;
            if (AppUtils.debug)
                Log.i("***LIKE COMMENT", "URL:" + url);

            Builders.Any.B rb = Ion.with(this).load(url);
            rb.asString().setCallback(new FutureCallback() {
                @Override
                public void onCompleted(Exception e, Object result) {
                    onCompleted(e, (String) result);
                }

                public void onCompleted(Exception e, String result) {

                    // On a request error the comment keeps its previous like state and the row is
                    // not redrawn.
                    if (e != null) {
                        e.printStackTrace();
                        return;
                    }
                    Log.i("***LIKE COMMENT", "RESULT:" + result);
                    try {
                        JSONObject res = new JSONObject(result);
                        // Each field is optional; absent ones leave the comment's current value
                        // untouched.
                        if (res.has("is_liked")) {
                            cmt.isLiked = res.getBoolean("is_liked");
                        }
                        if (res.has("is_disliked")) {
                            cmt.isDisLiked = res.getBoolean("is_disliked");
                        }
                        if (res.has("likes")) {
                            cmt.cnt_likes = res.getInt("likes");
                        }

                        // The comment object is updated in place and only its own row is rebound,
                        // so expansion and scroll position are kept.
                        int pos = visibleComments.indexOf(cmt);
                        adapter.notifyItemChanged(pos);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The chosen sticker string is posted as a type 1 comment; parseComment later moves the
     * returned text into link.
     */
    void showReplyDialog() {
        ReplyDialog dlg = new ReplyDialog(getContext());
        dlg.setListener(new ReplyDialog.ReplyListener() {
            @Override
            public void onStickerSelected(String msg) {
                postComment(msg,1);
            }
        });
        dlg.show(getActivity().getSupportFragmentManager(), "test");

    }

    /**
     * Driven by the text watcher with the current length; for example typing one character gives
     * length 1 and the send icon, and clearing the field brings back the attach icon and
     * attachMode.
     */
    void updateAttachIcon(int len) {
        if (len > 0) {
            sendButton.setImageResource(R.drawable.ic_send);
            attachMode = false;
        } else {
            sendButton.setImageResource(R.drawable.ic_attach);
            attachMode = true;
        }
    }

    /**
     * Downloads the sticker into the cache directory and shares it through a chooser.
     */
    void shareSticker(final String url) {
        try {
            int n = url.lastIndexOf("/");
            // The substring starts at the last slash, so the name keeps it; ".../s/abc.png"
            // becomes "/abc.png" and is appended directly to the cache directory path.
            String fname = url.substring(n);
            String uri = getActivity().getCacheDir() + fname;
            if (AppUtils.debug)
                Log.i("***SHARE STICKER","URL:"+url+"  NAME:"+uri);

            Builders.Any.B rb = Ion.with(this).load(url)
                    .progress(new ProgressCallback() {
                        @Override
                        public void onProgress(long downloaded, long total) {
                            // Progress is only printed to standard output.
                            System.out.println("" + downloaded + " / " + total);
                        }
                    });

            rb.write(new File(uri))
                    .setCallback(new FutureCallback() {
                        @Override
                        public void onCompleted(Exception e, Object result) {
                            onCompleted(e, (File) result);
                        }

                        public void onCompleted(Exception e, File file) {
                            // A failed download leaves file null; the error is printed and nothing
                            // is shared.
                            if (file == null) {
                                if (AppUtils.debug)
                                    Log.i("ERROR", "ERROR LOAD");
                                e.printStackTrace();
                                return;
                            }

                            try {
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("image/*");
                                // The file is exposed through FileProvider with a fixed authority,
                                // which must match the provider declared for the app.
                                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                                        getContext(),
                                        "com.calnovia.gigiprikol.provider",
                                        file));

                                // The app link text is attached only outside debug builds.
                                if (!AppUtils.debug) {
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_mini_link));
                                }

                                // The grant flags let the receiving app open the content URI.
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                startActivity(Intent.createChooser(shareIntent, getContext().getString(R.string.img_share)));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // Deletion is scheduled even when building or starting the share
                            // intent threw.
                            MyApplication.deleteFileLater(getContext(), file);
                        }
                    });

        } catch(Exception ex) {
            ex.printStackTrace();
        }

    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Handles the send button: signed-out users go to the login screen with FG set to false.
     */
    @Override
    public void onClick(View v) {
        if (!loggedIn) {
            Intent intent = new Intent(getContext(), LoginActivity.class);
            intent.putExtra("FG",false);
            startActivity(intent);
        } else {

            // With an empty input the button acts as the sticker button.
            if(attachMode) {
                showReplyDialog();
            } else {
                try {
                    String txt = inputField.getText().toString();
                    // Any non-empty text is posted, including text made only of spaces; the return
                    // skips the too-short toast that follows.
                    if (txt.length() > 0) {
                        Log.i("**send MSG", "TEXT:" + txt);
                        postComment(txt, 0);
                        return;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Toast.makeText(getContext(), "Слишком короткий комментарий", Toast.LENGTH_SHORT).show();
            }
        }
    }

    void showToast(String msg)
    {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }


    /**
     * Reads visibleComments directly, so it always reflects the fragment's current list.
     */
    public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context context;
        private LayoutInflater inflater;


        CommentsAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override public int getItemCount() { return visibleComments.size(); }


        /**
         * Type 0 is any comment whose state is not 1, type 1 a root and type 2 a reply.
         */
        @Override
        public int getItemViewType(int position) {
            Comment cmt = visibleComments.get(position);
            if (cmt.state != 1)
                return 0;
            else if( cmt.root_id == 0 )
                return 1;
            else
                return 2;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Dispatches on the holder's class rather than the view type, matching whatever
            // onCreateViewHolder built.
            if( holder instanceof PlainCommentViewHolder)
                ((PlainCommentViewHolder)holder).bind(visibleComments.get(position));
            else
                ((CommentViewHolder)holder).bind(visibleComments.get(position));
         }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;

            // In debug builds every type gets the full layout, so comments with another state are
            // drawn as normal rows and highlighted by bind.
            if( AppUtils.debug ) {
                v = inflater.inflate(R.layout.comment_item, parent, false);
                return new CommentViewHolder(v, viewType);
            }
            if( viewType == 0 ) {
                v = inflater.inflate(R.layout.comment_item_deleted, parent, false);
                return new PlainCommentViewHolder(v);
            }
            v = inflater.inflate(R.layout.comment_item, parent, false);
            return new CommentViewHolder(v, viewType);
        }


        /**
         * Also serves as the click listener of the row, the replies block and the replies label,
         * which expand, collapse or open the menu.
         */
        public class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {
            View rootView;
            TextView bodyText;
            TextView metaText;


            ImageView avatar;
            ImageView menuButton;
            ImageView thumbnail;

            LinearLayout repliesLayout;
            TextView repliesCount;

            View likeContainer;
            TextView likeCount;
            ImageView likeIcon;
            ImageView dislikeIcon;

            TextView repliesLabel;
            View indentView;

            Comment comment;

            int viewType;

            ImageView stickerView;


            CommentViewHolder(View itemView, int viewType) {
                super(itemView);

                this.viewType = viewType;
                rootView = itemView;
                avatar = itemView.findViewById(R.id.cm_avatar);
                bodyText = itemView.findViewById(R.id.cm_body);
                metaText = itemView.findViewById(R.id.cm_meta);

                repliesLayout = itemView.findViewById(R.id.cm_replies_block);
                thumbnail = itemView.findViewById(R.id.cm_thumbnail);
                repliesCount = itemView.findViewById(R.id.cm_replies);

                menuButton = itemView.findViewById(R.id.cm_menu);

                likeContainer = itemView.findViewById(R.id.cm_likes_block);
                likeCount = itemView.findViewById(R.id.cm_likes_count);
                likeIcon = itemView.findViewById(R.id.cm_likes_icon);
                dislikeIcon = itemView.findViewById(R.id.cm_dislikes_icon);

                repliesLabel = itemView.findViewById(R.id.cm_replies_text);

                indentView = itemView.findViewById(R.id.indent);
                stickerView = itemView.findViewById(R.id.cm_sticker);

            }

            /**
             * Colors are turned into #RRGGBB strings for the HTML body; the mask drops alpha, so
             * 0xFF112233 becomes "#112233". They are computed once per holder.
             */
            String colorText = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.light_gray2));
            String colorLink =String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.bright1));
            String colorMention = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.bright_red));


            /**
             * Holders are recycled, so every view whose state varies is reset at the top or set on
             * every branch below.
             */
            void bind(final Comment cmt) {
                comment = cmt;
                String txt="";
                // Only replies show the indent.
                indentView.setVisibility(comment.root_id == 0 ? View.GONE : View.VISIBLE);
                AppUtils.loadAvatar(avatar, comment.author_id, false,comment.ava_tm);
                likeContainer.setVisibility(View.VISIBLE);
                dislikeIcon.setVisibility(View.VISIBLE);
                menuButton.setVisibility(View.VISIBLE);

                stickerView.setVisibility(View.GONE);
                bodyText.setVisibility(View.VISIBLE);
                metaText.setText(this.comment.author + "  •   " + AppUtils.formatElapsedTime(context, this.comment.date));

                // Reported comments show plain text, hide likes, replies and menu, and drop the
                // row click.
                if (comment.has_report) {
                    bodyText.setText(comment.text);
                    repliesLayout.setVisibility(View.INVISIBLE);
                    likeContainer.setVisibility(View.INVISIBLE);
                    dislikeIcon.setVisibility(View.INVISIBLE);
                    menuButton.setVisibility(View.INVISIBLE);
                    repliesLabel.setVisibility(View.GONE);
                    rootView.setOnClickListener(null);

                } else {
                    rootView.setOnClickListener(this);
                    // A reply to another comment is prefixed with a mention of that comment's
                    // author.
                    if( comment.parent_id != 0 )
                        txt+=buildMention(comment.parent_id);

                    // The text is HTML-encoded, so characters such as < in a comment are shown
                    // literally rather than read as markup.
                    String html = txt+"&ensp;<font color=\""+colorLink+"\">" + TextUtils.htmlEncode(comment.text) + "</font>";
                    Spanned result = Html.fromHtml(html);
                    bodyText.setText(result);

                    // A sticker hides the text body and loads the image from link.
                    if( comment.type == 1) {
                        stickerView.setVisibility(View.VISIBLE);
                        bodyText.setVisibility(View.GONE);
                        AppUtils.loadImage(stickerView, comment.link);
                    }
                    // Zero replies hides the replies block and label; otherwise both show the
                    // count and become tap targets for expansion.
                    if( comment.replies == 0 ) {
                        repliesLayout.setVisibility(View.INVISIBLE);
                        repliesLabel.setVisibility(View.GONE);
                    }
                    else {
                        repliesLayout.setVisibility(View.VISIBLE);
                        repliesCount.setText("" + comment.replies);
                        repliesLayout.setOnClickListener(this);

                        repliesLabel.setVisibility(View.VISIBLE);
                        repliesLabel.setText(AppUtils.formatRussianPlural(context, comment.replies));
                        repliesLabel.setOnClickListener(CommentViewHolder.this);
                    }
                    avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // PROFILE
                            CommentViewHolder.this.getCommentsAdapter().getCommentsFragment().openProfile(comment.author_id, comment.author);
                        }
                    });
                    menuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CommentViewHolder.this.getCommentsAdapter().getCommentsFragment().showCommentMenu(comment);
                        }
                    });
                    // The like icon is tinted when isLiked is set and the dislike icon when
                    // isDisLiked is set.
                    likeCount.setText(""+comment.cnt_likes);
                    likeIcon.setColorFilter(comment.isLiked? getResources().getColor(R.color.bright_red):getResources().getColor(R.color.light_gray3));
                    likeContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CommentViewHolder.this.getCommentsAdapter().getCommentsFragment().likeComment(comment,2);
                        }
                    });
                    dislikeIcon.setColorFilter(comment.isDisLiked?getResources().getColor(R.color.bright_red):getResources().getColor(R.color.light_gray3));
                    dislikeIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CommentViewHolder.this.getCommentsAdapter().getCommentsFragment().likeComment(comment,4);
                        }
                    });
                }

                // In debug builds a comment whose state is not 1 gets the highlight background.
                if( AppUtils.debug )
                    rootView.setBackgroundColor(comment.state == 1?Color.TRANSPARENT:getResources().getColor(R.color.item_highlight));

            }
            /**
             * Searches only the visible rows, so it returns an empty string when the parent is not
             * currently shown; the author name is HTML-encoded.
             */
            String buildMention(int id) {
                for(int i=0; i<visibleComments.size(); i++) {
                    if( visibleComments.get(i).id == id ) {
                        return "&ensp;<font color=\""+colorMention+"\">@"+TextUtils.htmlEncode(visibleComments.get(i).author) + "</font>";
                    }
                }
                return "";
            }

            @Override
            public void onClick(View v) {
                // All taps are ignored while a request that reloads the list is running.
                if( loading )
                    return;
                // A tap on the body of a collapsed row opens the menu; taps on the replies block
                // or label fall through to expansion.
                if( v == rootView ) {
                    if( comment.expandState == 0) {
                        showCommentMenu(comment);
                        return;
                    }
                }

                // Only one root is expanded at a time: an open one is collapsed first and this one
                // expanded 150 ms later; a tap on the body of an expanded root collapses it.
                if( comment.expandState == 0) {
                    if( expandedComment != null ) {
                        collapseComment(expandedComment);
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CommentViewHolder.this.getCommentsAdapter().getCommentsFragment().expandComment(CommentViewHolder.this.comment, null);
                            }
                        }, 150);

                    } else
                        expandComment(comment,null);
                } else
                    collapseComment(comment);

            }

            /**
             * Gives the listeners a path to the adapter and from there to the fragment.
             */
            final CommentsAdapter getCommentsAdapter()
            {
                return CommentsAdapter.this;
            }
        }


        /**
         * Used for comments whose state is not 1 outside debug builds: avatar, name and text on
         * the highlight background, with only the avatar clickable.
         */
        public class PlainCommentViewHolder extends RecyclerView.ViewHolder {
            View rootView;
            TextView nameText;
            TextView bodyText;

            ImageView avatar;
            Comment comment;

            PlainCommentViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                avatar = itemView.findViewById(R.id.cm_avatar);
                nameText = itemView.findViewById(R.id.cm_author);
                bodyText = itemView.findViewById(R.id.cm_text);
            }

            void bind(final Comment cmt) {

                comment = cmt;

                AppUtils.loadAvatar(avatar, comment.author_id, false, comment.ava_tm);
                nameText.setText(comment.author);
                bodyText.setText(comment.text);
                rootView.setBackgroundColor(getResources().getColor(R.color.item_highlight));
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PlainCommentViewHolder.this.getCommentsAdapter().getCommentsFragment().openProfile(comment.author_id, comment.author);
                    }
                });
            }
            final CommentsAdapter getCommentsAdapter()
            {
                return CommentsAdapter.this;
            }

        }


        /**
         * Lets holder listeners reach the enclosing fragment.
         */
        final CommentsFragment getCommentsFragment()
        {
            return CommentsFragment.this;
        }

    }

    /**
     * Only inflates; all view wiring happens in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comments, container, false);

        return view;
    }
    public HorizontalFadedRecycleView recyclerView;
    LinearLayoutManager layoutManager;
    CommentsAdapter adapter;
    SwipeRefreshLayout refreshLayout;


    RelativeLayout inputLayout;
    EditText inputField;
    ImageView avatarView;
    ImageButton sendButton;
    ImageButton attachButton;
    Button dismissButton;

    TextView emptyView;

    /**
     * Runs on every resume, so returning from the login screen refreshes the signed-in state;
     * alerts are suppressed here.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkLogin(false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Set first because showLoading and setSwipeLocked look views up through it.
        rootView = v;

        density = AppUtils.dpToPx(getContext(), 1);

        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        centerMode = prefs.getInt(AppUtils.keySetCen, 1);

        refreshLayout = v.findViewById(R.id.cm_refresh);
        // Pull distance is 250 dp, but the layout is disabled just below, so the gesture does not
        // fire while it stays disabled.
        refreshLayout.setDistanceToTriggerSync((int) AppUtils.dpToPx(getContext(),250));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh during a load is ignored; the spinner is hidden at once because the
                // separate loader view shows progress.
                if( !loading ) {
                    pendingOpenId = 0;
                    loadComments();
                }
                refreshLayout.setRefreshing(false);
            }
        });
        refreshLayout.setEnabled(false);


        inputLayout = v.findViewById(R.id.cm_input_block);
        inputField = v.findViewById(R.id.cm_input);
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if( needAuth ) {
                    needAuth = false;
                    showToast(getString(R.string.err_need_login_txt));
                }
                // The watcher also runs on the programmatic setText calls, so clearing the input
                // resets the button to attach mode.
                updateAttachIcon(s.length());
            }
        });

        avatarView = v.findViewById(R.id.cm_my_avatar);

        emptyView = v.findViewById(R.id.cm_empty_view);
        emptyView.setVisibility(View.INVISIBLE);

        dismissButton = v.findViewById(R.id.cm_dismiss_btn);
        // The button only hides itself.
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissButton.setVisibility(View.GONE);
            }
        });

        sendButton = v.findViewById(R.id.cm_send_button);
        sendButton.setOnClickListener(this);
        attachButton = v.findViewById(R.id.cm_attach_button);
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The separate attach button stays hidden; stickers are reached through the send button in
        // attach mode.
        attachButton.setVisibility(View.GONE);

        replyBar = v.findViewById(R.id.cm_reply_bar);
        replyHint = v.findViewById(R.id.cm_reply_hint);

        closeReplyButton = v.findViewById(R.id.cm_close_reply);
        // Cancels the pending reply or edit.
        closeReplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetReply();
            }
        });


        recyclerView = v.findViewById(R.id.cm_list);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.ItemDecoration divider = new DividerItemDecoration(getContext(), layoutManager.getOrientation());
        recyclerView.addItemDecoration(divider);
        adapter = new CommentsAdapter(getContext());
        recyclerView.setAdapter(adapter);

        // May pass null when no view was set beforehand.
        recyclerView.setDispatchLayout(dispatchLayoutView);

        setupKeyboardListener();
        // Called after the watcher is attached, so its empty setText puts the send button into
        // attach mode from the start.
        updateInputHint();
        loadComments();
    }

    /**
     * Re-measures on every global layout of the list's tree by comparing the root view height with
     * the visible window frame.
     */
    void setupKeyboardListener()
    {
        recyclerView
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        recyclerView.getWindowVisibleDisplayFrame(r);
                        // For example a root height of 2000 px and a visible frame of 1200 px give
                        // 800 px; at a density of 2.75 that is about 291 dp, so the keyboard
                        // counts as open.
                        int heightDiff = recyclerView.getRootView().getHeight() - (r.bottom - r.top);

                        // a visible frame shrunk by more than 200dp means the keyboard is shown
                        float dp = heightDiff / density;
                        boolean r2 = dp > 200;
                        boolean prev = keyboardOpen;
                        keyboardOpen = r2;
                    }
                });
    }



    /**
     * Also clears the input, which reply and reset rely on; with no target it does not hide the
     * bar, which resetReply does.
     */
    void updateInputHint()
    {
        Log.i("***SET INPUT FOR","keyboard:"+keyboardOpen);
        inputField.setText("");
        if( replyTarget == null ) {
            inputField.setHint(R.string.input_hint_no_reply);
        } else {
            inputField.setHint(R.string.input_hint_reply);
            // The author is HTML-encoded before being put into the hint markup.
            Spanned sp = Html.fromHtml("<font size='8px' color='#b4b9c2'>"+getString(R.string.cm_bar_replying_to)+"</font>&nbsp&nbsp&nbsp<font size='10px' color='#0287D0'>" + TextUtils.htmlEncode(replyTarget.author) +"</font>" );
            replyHint.setText(sp);
            replyBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The loader view is looked up through rootView on each call, so it needs onViewCreated to
     * have run.
     */
    void showLoading(boolean v) {
        loading = v;
        View loaderLayout = rootView.findViewById(R.id.cm_loader);
        AppUtils.setVisibleAnimated(loaderLayout, v);
    }

    /**
     * Clears both targets and the input, hides the bar and asks the keyboard to toggle.
     */
    void resetReply()
    {
        editTarget = null;
        replyTarget = null;
        updateInputHint();
        replyHint.setText("");
        replyBar.setVisibility(View.GONE);
        toggleKeyboard(false);
    }
    /**
     * Assumes the replies rows directly after cmt are its replies, which holds because
     * expandComment inserts exactly those rows there.
     */
    void collapseComment(Comment cmt) {
        expandedComment = null;
        int pos = visibleComments.indexOf(cmt);
        adapter.notifyItemChanged(pos);
        int len = cmt.replies;
        // Removing at pos+1 repeatedly deletes the consecutive rows, since each removal shifts the
        // next one into that index; a root at 3 with 2 replies loses rows 4 and 5, and the range
        // (4, 2) is reported.
        for(int i=0; i<len; i++) {
            visibleComments.remove(pos+1);
        }
        adapter.notifyItemRangeRemoved(pos + 1, len);
        cmt.expandState = 0;
        adapter.notifyItemChanged(pos);
    }

    /**
     * scrollTarget null scrolls the root to the top; otherwise the given reply is brought to the
     * top after insertion.
     */
    void expandComment(Comment cmt, Comment scrollTarget) {
        expandedComment = cmt;
        int pos = visibleComments.indexOf(cmt);
        cmt.expandState = 1;
        adapter.notifyItemChanged(pos);
        pendingChildren.clear();
        collectChildren(cmt);
        // Iterating backwards and inserting each at pos+1 puts the children in allComments order
        // directly after the root. For example, with size 3, i=2 goes to pos+1, then i=1 goes
        // before it and i=0 before both.
        for(int i=pendingChildren.size()-1; i>=0; i--) {
            visibleComments.add(pos+1, pendingChildren.get(i));
        }
        // Assumes replies equals the number of children just collected; both are counted
        // against the same allComments.
        adapter.notifyItemRangeInserted(pos + 1, cmt.replies);
        // For example a root at 2 with children inserted at 3 to 5 and scrollTarget being the
        // second child gives 4.
        int needExpand = scrollTarget != null ? visibleComments.indexOf(scrollTarget) : pos;
        layoutManager.scrollToPositionWithOffset(needExpand,0);
        // Cleared so a later reload does not reveal this comment again.
        pendingOpenId = 0;
        Log.i("***EXPAND","ID:"+cmt.id+"   NEED:"+pendingOpenId);

    }

    /**
     * Asks for confirmation before blockUser runs.
     */
    public void confirmBlockUser(final int uid)
    {
        AppUtils.showConfirmWithMessage( getContext(), R.string.home_message, R.string.action_block_user, () -> blockUser(uid));
    }

    private void blockUser(int uid)
    {
        AppUtils.blockUser(this.getContext(),uid, () -> onUserBlocked());
    }

    /**
     * Reloads so the listing is fetched again after the block.
     */
    private void onUserBlocked()
    {
        showToast(getString(R.string.block_user_result));
        loadComments();
    }


    /**
     * Until the user.php answer arrives the user is treated as signed out with the default avatar,
     * so the send button opens the login screen meanwhile.
     */
    void checkLogin(boolean viewAlert)
    {
        userId = 0;
        loggedIn = false;

        avatarView.setImageResource(R.drawable.avatar);

        Ion.with(this).load(AppUtils.baseUrl + "/user.php")
                .asString().setCallback(new FutureCallback() {
            @Override
            public void onCompleted(Exception e, Object result) {
                onCompleted(e, (String) result);
            }

            public void onCompleted(Exception e, String result) {
                // A network error shows the network error message and leaves the user signed out.
                if( e != null ) {
                    e.printStackTrace();
                    AppUtils.showNetworkError(getContext());
                    return;
                }
                if( AppUtils.debug )
                    Log.i("***checkLogin","RESULT:"+result);
                try {
                    JSONObject res = new JSONObject(result);
                    // Status OK with state 1 is a signed-in user; OK with another state only sets
                    // needAuth; any other answer or a parse failure reaches the message toast
                    // below.
                    if( res.getString("status").equalsIgnoreCase("OK")) {
                        if( res.getInt("state") == 1 ) {
                            JSONObject obj = res.getJSONObject("user");
                            userId = obj.getInt("user_id");
                            long avaTm = 0;
                            if( obj.has( "ava_tm" ))
                                avaTm = obj.getLong("ava_tm");

                            AppUtils.loadAvatar(avatarView, userId, false, avaTm);
                            loggedIn = true;

                            // Ban and verify dialogs appear only when viewAlert is true; the
                            // verify dialog is skipped while a ban is recorded.
                            if( res.has("ban") ) {
                                banInfo = res.getJSONObject("ban");
                                if( viewAlert )
                                    AppUtils.showBanMessage(getContext(),banInfo);
                            }
                            if( res.has("verify") ) {
                                verifyRequired = res.getBoolean("verify");
                                if( banInfo == null && verifyRequired && viewAlert )
                                    AppUtils.showConfirmWithMessage(getContext(), R.string.action_verifyemail, R.string.dlg_close_btn, () -> AppUtils.openVerifyPage(getContext()));
                            }
                            return;
                        }
                        needAuth = true;
                        return;
                    }
                } catch(Exception ex) {ex.printStackTrace();}

                AppUtils.showMessageToast(getContext());
            }
        });
    }



    /**
     * Only the user id is handed to the profile screen, as the UID extra.
     */
    void openProfile(int user_id, String login)
    {
        Intent intent = new Intent(getContext(), ProfileActivity.class);
        intent.putExtra("UID",user_id);
        startActivity(intent);
    }

    /**
     * comment_id is the comment to reveal after the next listing, or zero for none; loadComments
     * must follow if the view already exists.
     */
    public void setPostTarget(int post_id, int comment_id)
    {
        postId = post_id;
        pendingOpenId = comment_id;
    }

    /**
     * type is 0 for text and 1 for a sticker.
     */
    void postComment(final String text, int type)
    {
        // Ban comes before the verify check, so a banned user only sees the ban message.
        if( banInfo != null ) {
            AppUtils.showBanMessage(getContext(),banInfo);
            return;
        }
        if( verifyRequired ) {
            checkLogin(true);
            return;
        }

        int rootId = 0;
        int parentId = 0;
        int editId = 0;
        pendingOpenId = 0;
        expandedComment = null;
        if( replyTarget != null ) {
            // Replies stay two levels deep: answering a root uses its id as root, answering a
            // reply reuses that reply's root. Replying to root 42 sends root 42 and parent 42;
            // replying to comment 57 whose root_id is 42 sends root 42 and parent 57.
            rootId = replyTarget.root_id == 0 ? replyTarget.id : replyTarget.root_id;
            parentId = replyTarget.id;
        }
        if( editTarget != null )
            editId = editTarget.id;

        if( AppUtils.debug )
            Log.i("***POST COMMENT","rootID:"+rootId+"  parentID:"+parentId);
        showLoading(true);
        Ion.with(this).load(AppUtils.baseUrl + "/post_comment.php")
                .setBodyParameter("code","YOUR_API_CODE")
                .setBodyParameter("text",text)
                .setBodyParameter("post_id",""+postId)
                .setBodyParameter("root_id",""+rootId)
                .setBodyParameter("parent_id",""+parentId)
                .setBodyParameter("edit_id",""+editId)
                .setBodyParameter("type",""+type)
                .asString().setCallback(new FutureCallback() {
            @Override
            public void onCompleted(Exception e, Object result) {
                onCompleted(e, (String) result);
            }

            public void onCompleted(Exception e, String result) {
                try {
                    if( AppUtils.debug )
                        Log.i("***POST RESUL STRING", "STR: " + result);
                    JSONObject res = new JSONObject(result);
                    // The returned id becomes the comment the following reload reveals.
                    pendingOpenId = res.getInt("comment_id");
                    // Only a response without an error field resets the reply or edit state; with
                    // one, the server's text is shown and the state kept for another try.
                    if( res.has("error") ) {
                        String error = res.getString("error");
                        showToast(error);
                    } else
                        resetReply();
                } catch(Exception ex) { ex.printStackTrace(); }
                // Reloads whether or not the response parsed.
                loadComments();
            }
        });
    }


    /**
     * Both branches toggle the soft input; showing also focuses the input, and callers check
     * keyboardOpen before asking to show it.
     */
    public void toggleKeyboard(boolean show)
    {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (show) {
                inputField.requestFocus();
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            } else {
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        } catch(Exception ex) { ex.printStackTrace(); }
    }


    /**
     * The fragment's view, set in onViewCreated.
     */
    View rootView;

    /**
     * Zero means nothing to reveal; set by setPostTarget, deleteComment and postComment and
     * cleared after use, by refresh and by expandComment.
     */
    int pendingOpenId = 0;

    /**
     * With no post set both lists are emptied and no request is made.
     */
    public void loadComments() {

        if( postId == 0 ) {
            allComments.clear();
            visibleComments.clear();
            adapter.notifyDataSetChanged();
            return;
        }
        expandedComment = null;
        showLoading(true);
        String url = AppUtils.baseUrl + "/comments.php?post_id="+postId+"&cen="+centerMode+"&v=1";
        if( AppUtils.debug )
            Log.i("***LOAD COMMENTS", "URL:" + url);

        // The load is made through rb.noCache() before asString(); it is used only for this listing request.
        Builders.Any.B rb = Ion.with(this).load(url);
        // Response order defines both allComments and the order of roots and replies on screen.
        rb.noCache().asString().setCallback(new FutureCallback() {
            @Override
            public void onCompleted(Exception e, Object result) {
                onCompleted(e, (String) result);
            }

            public void onCompleted(Exception e, String result) {
                boolean parsed = false;
                try {
                    // The loader is hidden before parsing, so it also disappears when a failed
                    // request leaves result null and parsing throws.
                    showLoading(false);
                    // Parsing into a separate list leaves the previous lists intact when any
                    // record fails.
                    ArrayList<Comment> loaded = new ArrayList<>();
                    JSONArray recs = new JSONArray(result);
                    for (int i = 0; i < recs.length(); i++) {
                        JSONObject obj = recs.getJSONObject(i);
                        loaded.add(parseComment(obj, 1));
                        if( AppUtils.debug ) {
                            if (i == 0)
                                Log.i("***COMMENTS", "RES:" + obj);
                        }
                    }
                    allComments.clear();
                    allComments.addAll(loaded);
                    // Every reload collapses all roots and recomputes reply counts.
                    buildRootList();
                    adapter.notifyDataSetChanged();
                    parsed = true;

                    Log.i("***LOADED COMMENTS","  LEN:"+allComments.size()+"  NEEDOPEN:"+pendingOpenId);

                    // A root is scrolled to directly; a reply has its root expanded with the reply
                    // as scroll target.
                    if( pendingOpenId != 0 ) {
                        Comment needC = findCommentById(pendingOpenId);
                        if( needC.root_id == 0 ) {
                            int pos = visibleComments.indexOf(needC);
                            layoutManager.scrollToPositionWithOffset(pos,0);
                        } else {
                            Comment rootC = findCommentById(needC.root_id);
                            expandComment(rootC, needC);
                        }
                        pendingOpenId = 0;
                    }

                    if (visibleComments.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.INVISIBLE);
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                    // parsed is set only after the new list is shown, so later failures while
                    // revealing do not produce the loading-error toast.
                    if( !parsed )
                        showToast(getString(R.string.loading_error));
                }
                // Cleared after both success and failure.
                loading =false;
            }
        });
    }




    /**
     * The state argument is used only when obj is null; otherwise the record's own state replaces
     * it.
     */
    Comment parseComment(JSONObject obj, int state) throws JSONException
    {
        Comment comment = new Comment();
        comment.state = state;
        comment.expandState = 0;
        if( obj != null ) {
            // These fields use get, so a record missing any of them throws and fails the whole
            // listing; the ones after are optional.
            comment.state = obj.getInt("state");
            comment.id = obj.getInt("comment_id");
            comment.root_id = obj.getInt("root_id");
            comment.parent_id = obj.getInt("parent_id");
            comment.author_id = obj.getInt("author_id");
            comment.author = obj.getString("author");
            comment.text = obj.getString("comment");
            if( obj.has( "ava_tm" ))
                comment.ava_tm = obj.getLong("ava_tm");

            Calendar cc = Calendar.getInstance();
            cc.setTimeZone(TimeZone.getTimeZone("GMT"));
            long utcTime = cc.getTime().getTime()/1000;
            // date holds the age in seconds: epoch seconds now minus comment_date. With now at
            // 1,000,000 and comment_date 999,400 it is 600, ten minutes, which formatElapsedTime
            // turns into text.
            comment.date = utcTime - obj.getLong("comment_date");
            if( obj.has("has_report"))
                comment.has_report = obj.getBoolean("has_report");
            if( obj.has("likes") )
                comment.cnt_likes = obj.getInt("likes");
            if( obj.has("is_liked"))
                comment.isLiked = obj.getBoolean("is_liked");
            if( obj.has("is_disliked"))
                comment.isDisLiked = obj.getBoolean("is_disliked");
            if( obj.has("type"))
                comment.type = obj.getInt("type");

            // For stickers the server puts the URL in "comment". It is moved to link, and a
            // fixed label replaces the text used by copy and by the reported view.
            if( comment.type == 1) {
                comment.link = comment.text;
                comment.text = "Стикер";
            }

        }
        return comment;
    }

    /**
     * Rebuilds visibleComments from the roots only, which collapses everything. replies is
     * recomputed for each root.
     */
    void buildRootList()
    {
        visibleComments.clear();
        // Roots keep their server order.
        for(int i=0; i<allComments.size(); i++) {
            Comment cmt = allComments.get(i);
            if( cmt.root_id==0 )
                visibleComments.add(cmt);
        }
        for(int i=0; i<visibleComments.size(); i++) {
            Comment cmt = visibleComments.get(i);
            // Counted per root with a full scan of allComments; roots with ids 1 and 2 and replies
            // with root_id 1, 1 and 2 give counts 2 and 1.
            cmt.replies = countChildren(cmt);
        }
    }


    /**
     * Linear search over allComments; returns null when no comment has the id.
     */
    Comment findCommentById(int id)
    {
        for(int i=0; i<allComments.size(); i++) {
            Comment cmt = allComments.get(i);
            if (cmt.id == id)
                return cmt;
        }
        return null;
    }

    /**
     * Appends every comment whose root_id is the root's id, in allComments order, so replies to
     * replies are listed flat under the root; the caller must clear the buffer first.
     */
    void collectChildren(Comment root) {
        for(int i=0; i<allComments.size(); i++) {
            Comment cmt = allComments.get(i);
            if( root.id == cmt.root_id ) {
                pendingChildren.add(cmt);
            }
        }
    }

    /**
     * Uses the same predicate as collectChildren, which keeps replies equal to the number of rows
     * expandComment inserts and collapseComment removes.
     */
    int countChildren(Comment root) {
        int result = 0;
        for(int i=0; i<allComments.size(); i++) {
            Comment cmt = allComments.get(i);
            if( root.id == cmt.root_id ) {
                result++;
            }
        }
        return result;
    }

}
