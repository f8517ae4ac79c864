/*
 * Shows one two-person chat: it reads chat and user ids from the intent extras, fetches messages
 * from a chat server over HTTP with Ion, keeps them newest-first in one list shown by a reversed
 * RecyclerView, and posts new, edited and deleted messages. loadMessages is the hub. onResume
 * starts it, and its callback inserts parsed messages through insertMessage and rebuilds day
 * separators. While the screen is resumed, the callback also schedules the next poll 2.5 s later,
 * and scrolling near the top of the history loads older pages. Besides real messages, the list
 * holds day separators (userId 0) and a local welcome entry (id 1), which id lookups and view
 * types treat apart. Reply, edit and delete are modes held in three fields; the next send reads
 * them and a successful send clears them.
 */
package com.calnovia.gigiprikol.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.async.future.FutureCallback;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.snackbar.Snackbar;
import com.calnovia.gigiprikol.ActionPopup;
import com.calnovia.gigiprikol.AppUtils;
import com.calnovia.gigiprikol.BaseActivity;
import com.calnovia.gigiprikol.ProfileActivity;
import com.calnovia.gigiprikol.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import com.koushikdutta.ion.Ion;
import dorvaria.ReplyDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the send button's click listener; onClick picks between sending the typed text and
 * opening the sticker picker based on inputEmpty.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Chat, own-user and other-user ids come from the intent extras CHAT_ID, UID and SUID, and
     * default to 0 when absent.
     */
    int chatId =0;
    int userId = 0;
    int secondUserId = 0;
    String chatName = "";
    /**
     * Cache-busting timestamp for the other user's avatar, passed to every loadAvatar call for
     * that user.
     */
    int avatarTimestamp = 0;

    /**
     * Re-entry guard for loadMessages: only one fetch runs at a time, and it is cleared in the
     * fetch callback.
     */
    boolean loading = false;
    /**
     * Raw list of Message, newest at index 0, because layoutManager is reversed and index 0 sits
     * at the bottom. It also holds day separators (userId 0) and the welcome entry (id 1).
     */
    ArrayList messages = new ArrayList();

    /**
     * At most one of these three is normally set; sendMessage turns them into reply_id, edit_id
     * and delete_id, and clearReply resets all three.
     */
    Message replyMessage = null;
    Message editMessage = null;
    Message deleteMessage = null;

    /**
     * Pixels per dp, used to turn the keyboard height into dp in registerKeyboardListener.
     */
    private float density = 1;

    RelativeLayout rootLayout;

    RecyclerView recyclerView;
    MessageAdapter adapter;

    LinearLayoutManager layoutManager;

    ImageButton sendButton;
    EditText inputField;


    /**
     * Poll timer that scheduleReload creates; loadMessages and onPause cancel it so only one poll
     * is pending.
     */
    CountDownTimer reloadTimer;

    /**
     * When non-null, sendMessage shows a ban message built from this object instead of posting.
     */
    JSONObject pendingOffer = null;

    SharedPreferences preferences;

    TextView statusText;

    ProgressBar progressBar;

    /**
     * Set by the global layout listener; updateReplyState and the edit action read it to avoid
     * toggling an already open keyboard.
     */
    boolean keyboardVisible;

    View replyPanel;
    TextView replyText;
    ImageButton cancelReplyButton;

    TextView dateHeader;

    Handler handler = new Handler();

    boolean pendingReload = false;

    View scrollDownButton;
    TextView unreadBadge;

    /**
     * Snapshot from the last onScrolled call. With the reversed layout, firstVisiblePosition is
     * the newest visible row (bottom) and lastVisiblePosition the oldest (top).
     */
    int firstVisiblePosition;
    int lastVisiblePosition;
    int itemCount;

    int scrollOffset = 0;

    /**
     * Gates paging of older history in onScrolled together with loading.
     */
    boolean hasMoreHistory = true;

    /**
     * True between onResume and onPause; the fetch callback reschedules polling only while it
     * holds, so a paused screen stops polling.
     */
    boolean screenResumed = false;


    int defaultMessageType = AppUtils.pageSize;
    /**
     * Count of incoming messages that arrived while the user was scrolled up, shown on
     * unreadBadge.
     */
    int unreadCount = 0;

    /**
     * Pixel sizes for image bubbles: small (120dp square) for type 1, medium × large (220 × 300dp)
     * for type 2.
     */
    int smallImageSize;
    int mediumImageSize;
    int largeImageSize;

    /**
     * Mirrors whether the input field is empty, kept up to date by updateSendButton, so one button
     * works as both attach and send.
     */
    boolean inputEmpty;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Converted once here so every image bind reuses the same pixel values.
        smallImageSize = (int)AppUtils.dpToPx(this, 120);
        mediumImageSize = (int)AppUtils.dpToPx(this, 220);
        largeImageSize = (int)AppUtils.dpToPx(this, 300);


        Intent intent = getIntent();
        if (intent!=null)
        {
            Bundle bundle = intent.getExtras();
            if (bundle!=null)
            {
                chatId = bundle.getInt("CHAT_ID", 0);
                userId = bundle.getInt("UID", 0);
                secondUserId = bundle.getInt("SUID", 0);
                chatName = bundle.getString("NAME", "");
                avatarTimestamp = bundle.getInt("AVA_TM", 0);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(R.string.title_chart);
            actionBar.setDisplayHomeAsUpEnabled(true);

            View actionView = LayoutInflater.from(this).inflate(R.layout.action_bar_chat, null);

            actionBar.setCustomView(actionView);
            actionBar.setDisplayShowCustomEnabled(true);

            TextView nameView= actionView.findViewById(R.id.nameView);
            nameView.setText(chatName);

            ImageView avaView = actionView.findViewById(R.id.ivActionAva);
            // The action-bar avatar and the per-message avatars both show the second user, keyed
            // by avatarTimestamp.
            AppUtils.loadAvatar(avaView, secondUserId, false, avatarTimestamp);

            avaView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ChatActivity.this, ProfileActivity.class);
                    intent.putExtra("UID", secondUserId);
                    startActivity(intent);
                }
            });


            statusText = actionView.findViewById(R.id.statusText);
            statusText.setText("");
        }

        // dpToPx of 1dp gives the display density factor.
        density = AppUtils.dpToPx(this, 1.0f);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        progressBar = findViewById(R.id.progressBar);
        rootLayout = findViewById(R.id.rootLayout);

        inputField = findViewById(R.id.inputText);
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Swaps the send button icon and flips inputEmpty after every edit, including
                // programmatic setText calls.
                updateSendButton(s.length());
            }
        });




        sendButton = findViewById(R.id.sendButton);
        sendButton.setOnClickListener(this);

        ImageButton addButton = findViewById(R.id.addButton);
        addButton.setVisibility(View.GONE);

        replyPanel = findViewById(R.id.replyPanel);
        replyText = findViewById(R.id.replyText);
        cancelReplyButton = findViewById(R.id.cancelReplyButton);
        cancelReplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearReply();
            }
        });

        unreadBadge = findViewById(R.id.badgeView);
        updateUnreadBadge();


        scrollDownButton = findViewById(R.id.scrollDownButton);
        scrollDownButton.setVisibility(View.INVISIBLE);
        scrollDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumping to the newest message clears the unread counter; position 0 is the
                // newest, which the reversed layout puts at the bottom.
                unreadCount = 0;
                updateUnreadBadge();
                scrollDownButton.setVisibility(View.INVISIBLE);
                recyclerView.scrollToPosition(0);

            }
        });

        dateHeader = findViewById(R.id.dateHeader);

        recyclerView = findViewById(R.id.recyclerView);
        //create layout
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Reverse layout puts index 0 at the bottom, so new messages go at the front of the list
        // and older history is appended at the end.
        layoutManager.setReverseLayout(true);



        //create adapter
        adapter = new MessageAdapter(this);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                itemCount = layoutManager.getItemCount();
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

                // lastVisiblePosition is the top (oldest) visible row. When it comes within two
                // rows of the end, the next older page is requested, with getOldestMessageId as
                // the before bound.
                if (lastVisiblePosition+2>=itemCount && !loading && hasMoreHistory)
                {
                    loadMessages(true, getOldestMessageId(), 0);
                }

                // More than three rows above the newest means the user has scrolled away from the
                // bottom. insertMessage reads this visibility to decide whether to auto-scroll or
                // count unread messages.
                if (firstVisiblePosition>3)
                    scrollDownButton.setVisibility(View.VISIBLE);
                else
                    scrollDownButton.setVisibility(View.INVISIBLE);

                // Expects a valid position, because updateDateHeader indexes messages directly.
                updateDateHeader(lastVisiblePosition);
            }
        });

        registerKeyboardListener();
        updateReplyState();

        // Runs while the list is still empty, so the welcome entry is the only item until the
        // first load. With id 1 it always sorts below newer server ids.
        addWelcomeMessage();
    }

    /**
     * Refreshes the day separators after new messages arrive. Only the highest-index separator is
     * dropped before the rebuild. Each adjacent pair of real messages on different days then gets
     * a new separator between them, while pairs that already touch a separator are skipped, so no
     * duplicates appear.
     */
    void rebuildDateSeparators(boolean updateUI)
    {
        String bbb = "";
        for(int i=0;i<messages.size()-1;i++)
            bbb+=((Message)messages.get(i)).id+"-";

        //remove the last date separator
        for(int i=messages.size()-1;i>=0;i--)
        {
            if (((Message)messages.get(i)).userId==0)
            {
                messages.remove(i);
                if (updateUI) adapter.notifyItemRemoved(i);
                break;
            }
        }

        //add again separators if needed
        for(int i=0;i<messages.size()-1;i++)
        {
            Message prev = (Message)messages.get(i);
            Message next = (Message)messages.get(i+1);

            // A separator just inserted at i+1 becomes prev on the next pass and is skipped here,
            // so one pair never gets two separators.
            if (prev.userId==0 || next.userId==0)
                continue;

            // prev is the newer message (lower index). The separator takes its date and, in the
            // reversed layout, shows above it as the heading of the newer day.
            Message sep = createDateSeparator(prev, next, prev.date);
            if(sep!=null)
            {
                messages.add(i+1, sep);

                if (updateUI) adapter.notifyItemInserted(i+1);

            }
        }
    }

    /**
     * len is the current text length: 0 shows the add icon and marks the input empty, so onClick
     * opens the attachment menu; otherwise the send icon is shown.
     */
    void updateSendButton(int len)
    {

        if (len>0)
        {
            sendButton.setImageResource(R.drawable.ic_send_24);
            inputEmpty = false;
        }
        else
        {
            sendButton.setImageResource(R.drawable.ic_add_blue_24dp);
            inputEmpty = true;
        }
    }


    /**
     * Local entry that is never sent to the server. id 1 gives it view type 5, date 0 hides the
     * date header and makes DateHolder use its fixed text, and the id and user checks keep it out
     * of getOldestMessageId.
     */
    void addWelcomeMessage()
    {
        Message msg = new Message();
        msg.userId = 1;
        msg.id = 1;
        msg.text = getString(R.string.welcome_message);
        msg.date =  0;

        messages.add(msg);

    }

    @Override
    protected void onPause() {
        // Clearing the flag first keeps a fetch callback that arrives after pause from restarting
        // the poll timer.
        screenResumed = false;
        if (reloadTimer!=null) reloadTimer.cancel();
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        screenResumed = true;
        // Shows the progress bar and fetches everything newer than the current newest id. On the
        // first resume only the welcome entry is present, so after=1 is sent.
        loadMessages(true, 0, getLatestMessageId());
    }

    /**
     * Restarts the 2.5 s countdown. The 500 ms ticks do nothing, and only onFinish fires a silent
     * fetch of messages newer than the current newest.
     */
    void scheduleReload()
    {

        if (reloadTimer!=null) reloadTimer.cancel();


        reloadTimer = new CountDownTimer(2500, 500) {
            @Override
            public void onTick(long millisUntilFinished) {}
            @Override
            public void onFinish() {
                // Nulled before loading so loadMessages does not cancel a timer that has already
                // finished.
                reloadTimer = null;
                loadMessages(false, 0, getLatestMessageId());
            }
        }.start();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id==android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void finish()
    {
        super.finish();
    }

    /**
     * The copy and snackbar are inside try, so a clipboard failure is only logged and shows no
     * confirmation.
     */
    void copyMessageText(Message msg)
    {
        try
        {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", msg.text);
            clipboard.setPrimaryClip(clip);

            showSnackbar(getString(R.string.msg_text_copied));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Leaves reply, edit and delete mode. updateReplyState also empties the input, so a successful
     * send clears the typed text.
     */
    void clearReply()
    {
        replyMessage = null;
        editMessage = null;
        deleteMessage =  null;

        updateReplyState();

        replyText.setText("");
        replyPanel.setVisibility(View.GONE);
    }

    /**
     * Sets the read status (extra) on the first message with this id and redraws that row; unknown
     * ids are ignored.
     */
    void updateReadStatus(int msgId, int status)
    {
        for(int i=0;i<messages.size();i++)
        {
            Message msg = (Message)messages.get(i);
            if (msg.id == msgId)
            {
                msg.extra = status;
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Shows the day of the given row above the list, but only for days before today. Dates are in
     * seconds and converted to ms. Rows with date 0, such as the welcome entry, hide the header.
     */
    void updateDateHeader(int position)
    {
        long dt = ((Message)messages.get(position)).date;

        if (dt==0) {
            dateHeader.setVisibility(View.INVISIBLE);
            return;
        }
        String dateStr = formatDate(dt * 1000L);
        String currentDateStr = formatDate(System.currentTimeMillis());

        if (dateStr.equals(currentDateStr))
        {
            dateHeader.setVisibility(View.INVISIBLE);
        }
        else
        {
            dateHeader.setVisibility(View.VISIBLE);
            dateHeader.setText(dateStr);
        }
    }

    /**
     * Index 0 is never a separator, because separators are only inserted at i+1, so this is the
     * newest real message id, or 1 when only the welcome entry is loaded, or 0 on an empty list.
     */
    int getLatestMessageId()
    {
        if (messages.size()>0)
            return ((Message)messages.get(0)).id;
        return 0;
    }

    /**
     * Walks from the oldest end past separators and the welcome entry. For [30, sep, 25, welcome]
     * it returns 25; when only the welcome entry is present it falls back to the last element's
     * id, 1.
     */
    int getOldestMessageId()
    {
        if (messages.size()>0)
        {
            for(int i=messages.size()-1;i>=0;i--)
            {
                if (((Message)messages.get(i)).id!=1 && ((Message)messages.get(i)).userId!=0)
                    return ((Message)messages.get(i)).id;

            }
            return ((Message)messages.get(messages.size()-1)).id;
        }
        return 0;
    }



    /**
     * older_id and newer_id become the before and after query bounds; paging passes older_id and
     * polling passes newer_id. showProgress selects one full refresh at the end instead of
     * per-item animations and auto-scroll.
     */
    void loadMessages(boolean showProgress, int older_id, int newer_id) {

        // Any pending poll is cancelled first; a poll that fires during an active load is simply
        // dropped by the loading guard.
        if (reloadTimer!=null) reloadTimer.cancel();

        if (loading) return;

        loading = true;

        // Collects incoming messages that onBindViewHolder marked as seen (extra 3), moves them to
        // 4 so each is reported once, and joins their ids as "id#". For example, seen messages 15
        // and 12, stored newest-first, give "15#12#".
        String updateStr = "";
        for(int i=0;i<messages.size();i++)
        {
            Message msg = (Message)messages.get(i);
            if (msg.extra==3)
            {
                msg.extra = 4;
                updateStr+=msg.id+"#";
            }
        }

        String url = AppUtils.chatBaseUrl + "/messages.php?chat_id=" + chatId+"&before="+older_id+"&after="+newer_id;
        if (AppUtils.debug) Log.i("***LOAD MESSAGES", "URL:"+url+" IDS:"+updateStr);

        Ion.with(this).load(url)
                .setBodyParameter("read_ids",updateStr)
                .asString()
                .setCallback(new FutureCallback<String>()
                {
                    @Override
                    public void onCompleted(Exception e, String result) {

                        int insCnt = 0;

                        //load messages
                        try
                        {
                            progressBar.setVisibility(View.GONE);

                            // A null result on a network error throws here; the exception is
                            // logged and the code after the try still runs.
                            JSONArray arr = new JSONArray(result);

                            for(int i=0;i<arr.length();i++)
                            {
                                JSONObject obj = arr.getJSONObject(i);

                                if (AppUtils.debug && i==0)
                                    Log.i("***MESSAGES", "CNT:"+arr.length()+" RES:"+obj.toString());

                                // An object with id 0 is a service notice (presence or read
                                // receipts), not a chat message.
                                if(obj.getInt("id")==0)
                                    handleServiceMessage(obj);
                                else {
                                    Message msg = parseMessage(obj);
                                    // autoAdjust is true only for forward loads (older_id 0), so
                                    // paging older history never scrolls the list or counts as
                                    // unread.
                                    if (insertMessage(msg, !showProgress, older_id==0)) insCnt++;
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }

                        // Separators are rebuilt only when something was actually inserted, and
                        // they animate only on silent loads.
                        if (insCnt > 0) rebuildDateSeparators(!showProgress);
                        if (showProgress) adapter.notifyDataSetChanged();

                        // Reset outside the try block, so a parse failure still clears loading and
                        // keeps polling alive while the screen is resumed.
                        loading = false;

                        if (screenResumed) scheduleReload();
                    }
                });
    }

    /**
     * The server sends dates as epoch seconds. For types 1 and 2 the text field holds the image
     * URL, which is copied into link for the image holders. read fills extra, the status that
     * updateReadIcon reads.
     */
    Message parseMessage(JSONObject json) throws JSONException {
        Message msg = new Message();

        msg.id = json.getInt("id");
        msg.userId = json.getInt("user_id");
        msg.date = json.getLong("date");
        if (json.has("name")) msg.userName = json.getString("name");
        if (json.has("ava_tm")) msg.avaTm = json.getLong("ava_tm");
        if (json.has("text")) msg.text = json.getString("text");
        if (json.has("type")) msg.type = json.getInt("type");

        if (msg.type==1 || msg.type==2)
            msg.link = msg.text;


        if (json.has("reply_id")) msg.replyId = json.getInt("reply_id");
        if (json.has("reply")) msg.replyText = json.getString("reply");

        if (json.has("read")) msg.extra = json.getInt("read");

        return msg;
    }

    /**
     * Type 1 carries the other user's last-activity time in seconds, 0 meaning no status shown.
     * Type 2 carries a data array of {id, read} pairs applied through updateReadStatus.
     */
    void handleServiceMessage(JSONObject json) throws JSONException
    {
        int msgType = json.getInt("type");

        //if type==1 - status!
        if (msgType==1)
        {

            long statusDate = json.getLong("date");

            if (statusDate==0)
                statusText.setText("");
            else
            {
                Calendar calendar= Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
                // The time zone does not affect getTime(), which is epoch milliseconds, so nowDate
                // is the current epoch time in seconds.
                long nowDate = calendar.getTime().getTime()/1000;

                long dt = nowDate - statusDate;

                // Within a minute only the bare activity label is shown. For example, a status 300
                // s old shows the label plus formatElapsedTime(300) in lower case.
                if (dt>60)
                    statusText.setText(getString(R.string.activity_status)+": "+ AppUtils.formatElapsedTime(this, dt).toLowerCase()) ;
                else
                    statusText.setText(getString(R.string.activity_status));

            }

        }
        else
        if (msgType==2)
        {
            if (AppUtils.debug) Log.i("***UPDATE SATTE MESSAGE","RES:"+json.toString());
            JSONArray arr = json.getJSONArray("data");
            for(int i=0;i<arr.length();i++)
            {
                JSONObject item = arr.getJSONObject(i);
                updateReadStatus(item.getInt("id"), item.getInt("read"));
            }

        }
    }

    void registerKeyboardListener()
    {
        // keyboard is treated as visible when the visible frame shrinks by more than 200dp
        final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                Rect r = new Rect();
                recyclerView.getWindowVisibleDisplayFrame(r);
                int screenHeight = recyclerView.getRootView().getHeight();
                // Keypad height is the root height minus the visible frame. For example, a 2000 px
                // root with a 1100 px frame at density 2.75 gives 900 / 2.75 ≈ 327 dp, which
                // counts as visible.
                int keypadHeight = screenHeight - (r.bottom - r.top);

                boolean prevState = keyboardVisible;

                keyboardVisible = (((keypadHeight / density) > 200.0f));

            }
        };
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(listener);

    }

    /**
     * toggleSoftInput flips the keyboard state, so callers only invoke this after checking
     * keyboardVisible is false.
     */
    public void toggleKeyboard(boolean showKb)
    {
        try
        {
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (showKb) {
                inputField.requestFocus();
                mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
            else
                mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Called when entering or leaving reply mode. It always empties the input, and in reply mode
     * it shows the quoted text and opens the keyboard.
     */
    void updateReplyState()
    {
        Log.i("***SET INPUT FOR","keyboard:"+keyboardVisible);
        inputField.setText("");

        if (replyMessage==null)
        {
            inputField.setHint(R.string.hint_type_here);
        }
        else
        {
            inputField.setHint(R.string.hint_type_rply_here);

            // htmlEncode keeps markup in the quoted message from being interpreted; String.valueOf
            // turns a null text into the literal "null" rather than throwing.
            Spanned txt = Html.fromHtml("<font size='8px' color='#b4b9c2'>"+ getString(R.string.label_reply_to)+"</font>" +
                            "&nbsp&nbsp&nbsp<font size='10px' color='#0287D0'>"+ TextUtils.htmlEncode(String.valueOf(replyMessage.text)) +"</font>");

            replyText.setText(txt);

            replyPanel.setVisibility(View.VISIBLE);

            // The 300 ms delay lets layout settle so keyboardVisible is current before deciding
            // whether to open the keyboard.
            inputField.postDelayed(new Runnable()
            {
                @Override
                public void run() {
                    if (!keyboardVisible) toggleKeyboard(true);
                }
            }, 300);
        }
    }
    /**
     * msgType is 0 for text and 1 for a sticker picked in ReplyDialog. Delete is sent as text
     * "delete" with delete_id set, and the server response drives which local update follows.
     */
    void sendMessage(String msgTxt, int msgType)
    {
        if (pendingOffer!=null)
        {
            AppUtils.showBanMessage(this, pendingOffer);
        }
        else
        {

            // 0 means not in that mode for each id.
            int replyId = (replyMessage!=null)? replyMessage.id : 0;
            int editId =(editMessage!=null)?editMessage.id:0;
            int delId = (deleteMessage!=null)?deleteMessage.id:0;

            Ion.with(this).load(AppUtils.chatBaseUrl + "/send.php")
                    .setBodyParameter("text", msgTxt)
                    .setBodyParameter("chat_id", ""+chatId)
                    .setBodyParameter("second_user_id", ""+secondUserId)
                    .setBodyParameter("reply_id", ""+replyId)
                    .setBodyParameter("edit_id", ""+editId)
                    .setBodyParameter("delete_id", ""+delId)
                    .setBodyParameter("type", ""+msgType)
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String result) {
                                if (AppUtils.debug) Log.i("***POST MESSAGE","RES: "+result);
                                try
                                {
                                    JSONObject json = new JSONObject(result);
                                    // On an error or a missing message_id the method returns
                                    // before clearReply, so the typed text and the reply, edit or
                                    // delete mode survive for a retry.
                                    if (json.has("error"))
                                    {
                                        //if have error - show it
                                        String error = json.getString("error");
                                        showSnackbar(error);
                                        return;
                                    }

                                    if (!json.has("message_id"))
                                    {
                                        showSnackbar(getString(R.string.err_send_message));
                                        return;
                                    }
                                        //+++ handle edit or delete
                                     if (editMessage!=null)
                                    {
                                        // The edited text comes from the server response, not from
                                        // msgTxt. The local message is updated in place only if it
                                        // is still in the list.
                                        String text = json.getString("text");
                                         //+++ find message
                                        int pos = messages.indexOf(editMessage);

                                        if (pos>=0)
                                        {
                                            editMessage.text = text;
                                            editMessage.type = msgType;

                                            if (editMessage.type==2) editMessage.link = text;

                                            adapter.notifyItemChanged(pos);
                                        }
                                    }
                                    else if (deleteMessage!=null)
                                    {
                                        int pos = messages.indexOf(deleteMessage);

                                        if (pos>=0)
                                        {
                                            // Removing by object reference means only this exact
                                            // entry goes; separators next to it are not rebuilt
                                            // here.
                                            messages.remove(deleteMessage);
                                            adapter.notifyItemRemoved(pos);
                                        }
                                    }
                                    else
                                    {
                                        // New messages are not inserted locally; they come back
                                        // through a silent fetch of everything newer than the
                                        // current newest id.
                                        int messageId = json.getInt("message_id");
                                        //+++ reload messages
                                        loadMessages(false,0, getLatestMessageId());
                                    }

                                    if (json.has("warning"))
                                    {
                                        String warning = json.getString("warning");
                                        showSnackbar(warning);
                                    }

                                    clearReply();
                                }
                                catch(Exception e1)
                                {
                                    e1.printStackTrace();
                                }
                            }
                    });


        }
    }

    void showSnackbar(String message)
    {
        Snackbar sb = Snackbar.make(rootLayout, message, Snackbar.LENGTH_SHORT);
        sb.show();
    }

    /**
     * Takes milliseconds and compares year and day-of-year in the default time zone. It returns
     * the localized today or yesterday label, else a dd.MM.yyyy string such as 05.03.2024;
     * separators and the date header rely on these strings to compare days.
     */
    String formatDate(long timestamp)
    {
        Calendar mydate = Calendar.getInstance();
        mydate.setTimeInMillis(timestamp);

        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        if (today.get(Calendar.YEAR) == mydate.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == mydate.get(Calendar.DAY_OF_YEAR))
            return getString(R.string.today);
        else if (yesterday.get(Calendar.YEAR) == mydate.get(Calendar.YEAR) && yesterday.get(Calendar.DAY_OF_YEAR) == mydate.get(Calendar.DAY_OF_YEAR))
            return getString(R.string.yesterday);

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        return sdf.format(timestamp);
    }

    /**
     * Equal minimum and maximum sizes fix the image box before the async load, so rows keep their
     * height while images arrive.
     */
    void loadSizedImage(ImageView ivImage, String url, int maxWidth, int maxHeight)
    {
        ivImage.setMinimumWidth(maxWidth);
        ivImage.setMaxWidth(maxWidth);
        ivImage.setMinimumHeight(maxHeight);
        ivImage.setMaxHeight(maxHeight);

        AppUtils.loadImage(ivImage, url);
    }


    /**
     * Keeps messages sorted by descending id, skipping separators when choosing a slot, and
     * returns false for a duplicate id. For [50, 48, sep, 45, welcome], id 49 lands at index 1; an
     * id below all others (near_pos -1) is appended at the oldest end.
     */
    boolean insertMessage(Message newMsg,  boolean updateUI, boolean autoAdjust)
    {
        // The first item goes in without any adapter notification; callers rely on the later
        // notifyDataSetChanged.
        if (messages.size()==0)
        {
            messages.add(newMsg);
            return true;
        }

        //check that it not exists
        for(int i=0;i<messages.size();i++)
        {
            if(((Message)messages.get(i)).id==newMsg.id) return false;
        }


        int near_pos = -1;
        for(int i=0;i<messages.size();i++)
        {
            //look date sep's
            Message msg = (Message)messages.get(i);
            if (msg.userId==0)
                continue;

            if(newMsg.id > msg.id)
            {
                near_pos = i;
                break;
            }

        }

        int pos = messages.size();
        if (near_pos==-1)
        {
            messages.add(newMsg);
        }
        else
        {
            pos = near_pos;
            messages.add(pos, newMsg);
        }



        if (updateUI)
        {
            // Position of the appended item, used for the notification and scroll.
            if (near_pos==-1) near_pos = messages.size()-1;

            adapter.notifyItemInserted(near_pos);
            if (autoAdjust)
            {

                // An incoming message while the user is scrolled up keeps the current scroll
                // position; everything else is scrolled into view.
                if(newMsg.userId==secondUserId && View.VISIBLE==scrollDownButton.getVisibility())
                {
                }
                else
                {
                    recyclerView.scrollToPosition(near_pos);
                }
            }
        }

        // Counted even when updateUI is false, as long as it is a forward load of an incoming
        // message while scrolled up.
        if (newMsg.userId==secondUserId && View.VISIBLE==scrollDownButton.getVisibility() && autoAdjust)
        {
            unreadCount++;
            updateUnreadBadge();
        }

        return true;
    }

    void updateUnreadBadge()
    {
        // 0 hides the badge; counts above 99 are shown as "99+".
        if (unreadCount==0)
        {
            unreadBadge.setVisibility(View.GONE);
            return;
        }

        String cnt = "" + unreadCount;
        if (unreadCount>99) cnt = "99+";

        unreadBadge.setVisibility(View.VISIBLE);
        unreadBadge.setText(cnt);
    }

    /**
     * Returns a separator only when both neighbours are real messages whose formatDate strings
     * differ, so two messages on the same calendar day never get one. The new entry has userId 0
     * and the given timestamp.
     */
    Message createDateSeparator(Message prev, Message next, long timestamp)
    {

        if (prev.userId!=0 && next.userId!=0)
            if (!formatDate(prev.date*1000).equals(formatDate(next.date*1000)))
            {
                Message sep = new Message();
                sep.userId = 0;
                sep.date = timestamp;

                return sep;
            }

        return null;
    }

    public void onClick(View v) {

        // An empty input turns the button into an attach button; a non-empty one sends plain text
        // (type 0).
        if (inputEmpty)
            //open attach menu
            openAttachmentMenu();
        else
        {
            try
            {
                String msg = inputField.getText().toString();
                if (msg.length()>0)
                    sendMessage(msg, 0);
                else
                    Toast.makeText(ChatActivity.this, "Слишком короткий комментарий", Toast.LENGTH_SHORT).show();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Toast.makeText(ChatActivity.this, "Слишком короткий комментарий", Toast.LENGTH_SHORT).show();
            }
        }
    }

    void openAttachmentMenu()
    {
        // A chosen sticker is sent as type 1, the same type that parseMessage treats as an image
        // link.
        ReplyDialog dlg = new ReplyDialog(this);
        dlg.setListener(new ReplyDialog.ReplyListener() {
            @Override
            public void onStickerSelected(String reply) {
                //send picture
                sendMessage(reply, 1);
            }
        });
        dlg.show(getSupportFragmentManager(), "test");
    }





    /**
     * Reads the activity's messages list directly, so every change to that list must be followed
     * by a matching notify call.
     */
    public class MessageAdapter extends RecyclerView.Adapter
    {
        private LayoutInflater inflater;
        Context context;

        MessageAdapter(Context context)
        {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemViewType(int position) {

            // The order of checks matters: separators (userId 0) come first, then the welcome
            // entry (id 1). After that, text (type 0) and image (types 1 and 2) each split into
            // own and other-user views, and any other type falls back to the date view.
            Message aMessage = (Message)messages.get(position);
            if (aMessage.userId==0) return 0; //date
            if (aMessage.id==1) return 5;

            if (aMessage.type==0)
            {
                if (aMessage.userId==userId) return 1; //my message
                return 2; //second user text message
            }
            if (aMessage.type==1 || aMessage.type == 2)
            {
                if (aMessage.userId==userId) return 3; //my image
                return 4;// second user image
            }

            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View contentView = null;
            if (viewType==1) contentView = inflater.inflate(R.layout.chat_message_text_item_right, parent, false);
            if (viewType==2) contentView = inflater.inflate(R.layout.chat_message_text_item, parent, false);
            if (viewType==3) contentView = inflater.inflate(R.layout.chat_message_image_item_right, parent, false);
            if (viewType==4) contentView = inflater.inflate(R.layout.chat_message_image_item, parent, false);


            // Own rows get a status icon and other-user rows an avatar; the holders look up those
            // views by viewType.
            if (viewType==1 || viewType ==2)
                return new TextMessageHolder(contentView, viewType);

            if (viewType==3 || viewType == 4)
                return new ImageMessageHolder(contentView, viewType);

            if (viewType == 5)
            {
                contentView = inflater.inflate(R.layout.chat_message_service, parent, false);
                return new ServiceMessageHolder(contentView, viewType);
            }


            // Reached for viewType 0 and for any unknown type, so unrecognized messages render as
            // date rows.
            contentView = inflater.inflate(R.layout.chat_message_date, parent, false);
            return new DateHolder(contentView, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            // Binding an incoming message marks it seen (extra 3); the next loadMessages reports
            // it as read and moves it to 4.
            Message msg = (Message)messages.get(position);
            //My Update
            if (msg.userId == secondUserId && msg.extra < 3)
                msg.extra = 3;

            if (holder instanceof ServiceMessageHolder)
                ((ServiceMessageHolder)holder).bind(position);
            else if (holder instanceof DateHolder)
                ((DateHolder)holder).bind(position);
            else if (holder instanceof ImageMessageHolder)
                ((ImageMessageHolder)holder).bind(position);
            else if (holder instanceof TextMessageHolder)
                ((TextMessageHolder)holder).bind(position);

        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        /**
         * position + 1 is the older row just above. When it has the same sender the avatar is
         * hidden but keeps its space, so in a run the avatar shows only on the oldest message. For
         * [12, 11, 10] from the other user, only 10 shows it.
         */
        public void bindAvatar(ImageView ivAvatar, Message aMessage, int position)
        {
            if (position < messages.size()-1)
            {
                Message nxtMsg = (Message)messages.get(position+1);
                if (nxtMsg.userId==aMessage.userId)
                {
                    ivAvatar.setVisibility(View.INVISIBLE);
                    return;
                }
            }

            ivAvatar.setVisibility(View.VISIBLE);
            AppUtils.loadAvatar(ivAvatar, secondUserId, false, avatarTimestamp);
        }

        public void bindTime(TextView textView, Message aMessage)
        {
            textView.setTextColor(getResources().getColor((R.color.messageTextTime)));


            //bind time here
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            // Server seconds are converted to ms and formatted as HH:mm in the default locale.
            textView.setText(sdf.format(aMessage.date*1000));

        }

        /**
         * Runs only for own messages. extra below 2 shows a single tick, 2–3 a gray double tick,
         * and 4 or more the read double tick without a colour filter.
         */
        void updateReadIcon(ImageView view, Message aMessage)
        {
            if (aMessage.userId == userId)
            {
                if (view==null) return;

                if (aMessage.extra<2)
                {
                    view.setImageResource(R.drawable.ic_single_tick_24dp);
                    view.setColorFilter(getResources().getColor(R.color.myMessage));
                }
                else if (aMessage.extra<4)
                {
                    view.setImageResource(R.drawable.ic_double_tick_24dp_gray);
                    view.setColorFilter(getResources().getColor(R.color.myMessage));
                }
                else
                {
                    view.setImageResource(R.drawable.ic_double_tick_24dp_read);
                    view.setColorFilter(null);
                }

            }
        }

        /**
         * Reply and copy are offered only for text, and edit only for own text; delete is always
         * offered. The item ids 1–4 are the codes handled in onItemClick, and cancel (-1) falls
         * through with no action.
         */
        void showMessageMenu(final Message msg)
        {
            ActionPopup actionPopup = new ActionPopup(ChatActivity.this);

            if (msg.type==0)
                actionPopup.addItem(new ActionPopup.ActionItem(1, R.string.msg_text_reply_message,0));

            if (msg.type==0)
                actionPopup.addItem(new ActionPopup.ActionItem(2, R.string.msg_text_copy_text,0));

            if (msg.userId==userId && msg.type ==0)
                actionPopup.addItem(new ActionPopup.ActionItem(3, R.string.msg_text_edit_text,0));

            actionPopup.addItem(new ActionPopup.ActionItem(4, R.string.msg_text_delete_message,0))
                    .addItem(new ActionPopup.ActionItem());
            actionPopup.addItem(new ActionPopup.ActionItem(-1, R.string.dlg_cancel,0));

            actionPopup.setOnItemClickListener(new ActionPopup.ItemClickListener()
            {
                @Override
                public void onItemClick(int item)
                {
                    if (item == 1)
                    {
                        replyMessage = msg;
                        updateReplyState();
                    }
                    else if(item==2)
                    {
                        copyMessageText(msg);
                    }
                    else if(item==3)
                    {
                        // Edit mode skips updateReplyState so the input keeps the original text
                        // for editing; the next send carries edit_id.
                        editMessage = msg;

                        replyText.setText(R.string.label_edit_message);
                        replyPanel.setVisibility(View.VISIBLE);

                        inputField.setText(msg.text);
                        inputField.postDelayed(new Runnable()
                        {
                            @Override
                            public void run() {
                                if (!keyboardVisible) toggleKeyboard(true);
                            }
                        }, 300);

                    }
                    else if(item == 4)
                    {
                        // Delete is sent at once with no confirmation; the result handling in
                        // sendMessage removes the row.
                        deleteMessage = msg;
                        sendMessage("delete",0);
                    }
                }
            });

            actionPopup.show(recyclerView);
        }

        public class TextMessageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            View rootView;
            TextView messageText;
            TextView timeText;
            FlexboxLayout flexContainer;
            TextView replyQuote;
            int viewType;
            ImageView avatarView;
            ImageView statusIcon;

            Message message;
            TextMessageHolder(View view, int viewType) {
                super(view);
                rootView = view;
                this.viewType = viewType;

                flexContainer = view.findViewById(R.id.flexContainer);

                messageText = view.findViewById(R.id.messageText);
                replyQuote = view.findViewById(R.id.replyQuote);
                timeText = view.findViewById(R.id.timeText);

                if (viewType == 2)
                    avatarView = view.findViewById(R.id.ivAva);

                if (viewType==1)
                    statusIcon = view.findViewById(R.id.statusView);
            }

            @Override
            public void onClick(View v) {
            }

            void bind(int position)
            {
                message = (Message)messages.get(position);
                //if user is mine - set icon
                //else set avatar
                //add reply if exists, etc
                if (message.replyId!=0)
                {
                    //set reply
                    replyQuote.setVisibility(View.VISIBLE);
                    replyQuote.setText("↪️ "+ message.replyText);
                    messageText.setText(message.text);

                    replyQuote.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Looks the quoted message up by id when the quote is tapped; nothing
                            // happens if it is not loaded.
                            scrollToMessage(message.replyId);
                        }
                    });
                }
                else
                {
                    replyQuote.setVisibility(View.GONE);
                    messageText.setText(message.text);
                }

                bindTime(timeText, message);

                if (avatarView!=null)
                    bindAvatar(avatarView, message, position);

                flexContainer.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        owner().showMessageMenu(message);
                        // Returning false leaves the long press unconsumed.
                        return false;
                    }
                });

                updateReadIcon(statusIcon, message);

            }

            /**
             * Linear search by id; notifyItemChanged rebinds the target row after the scroll.
             */
            void scrollToMessage(int msgId)
            {
                int pos = -1;
                for(int i=0;i<messages.size();i++)
                {
                    Message msgRow = (Message)messages.get(i);
                    if (msgRow.id ==msgId)
                    {
                        pos = i;
                        break;
                    }
                }

                if (pos>=0)
                {
                    recyclerView.scrollToPosition(pos);
                    adapter.notifyItemChanged(pos);
                }

            }
            final MessageAdapter owner()
            {
                return MessageAdapter.this;
            }
        }
        public class ImageMessageHolder extends RecyclerView.ViewHolder
        {
            View rootView;
            ImageView imageView;
            TextView timeText;
            int viewType;
            ImageView avatarView;
            Message message;
            ImageView statusIcon;

            ImageMessageHolder(View view, int viewType) {
                super(view);
                rootView = view;
                this.viewType = viewType;

                imageView = view.findViewById(R.id.imageView);
                timeText = view.findViewById(R.id.timeText);

                if (viewType == 4)
                    avatarView = view.findViewById(R.id.ivAva);

                if (viewType == 3)
                    statusIcon = view.findViewById(R.id.statusView);
            }

            void bind(int position)
            {
                message = (Message)messages.get(position);

                // Type 1 (sticker) uses a small square box and type 2 a taller medium-by-large
                // box; link holds the image URL.
                if (message.type==1)
                    loadSizedImage(imageView, message.link, smallImageSize, smallImageSize);

                if (message.type==2)
                    loadSizedImage(imageView, message.link, mediumImageSize, largeImageSize);

                bindTime(timeText, message);

                if (avatarView!=null)
                    bindAvatar(avatarView, message, position);

                rootView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        owner().showMessageMenu(message);
                        return false;
                    }
                });

                updateReadIcon(statusIcon, message);
            }
            final MessageAdapter owner()
            {
                return MessageAdapter.this;
            }
        }
        public class ServiceMessageHolder extends RecyclerView.ViewHolder {

            Message message;
            TextView textView;

            ServiceMessageHolder(View view, int viewType) {
                super(view);

                textView = view.findViewById(R.id.textView);
            }

            void bind(int position)
            {
                message = (Message)messages.get(position);
                textView.setText(message.text);
            }
        }
        public class DateHolder extends RecyclerView.ViewHolder {

            Message message;
            TextView dateText;

            DateHolder(View view, int viewType) {
                super(view);

                dateText = view.findViewById(R.id.timeText);
            }

            /**
             * Date 0 shows fixed placeholder text; any other date is turned from seconds into a
             * day label with formatDate.
             */
            void bind(int position)
            {
                message = (Message)messages.get(position);
                if (message.date==0)
                {
                    dateText.setText("\n\n*************\n*********\n");
                    return;
                }
                dateText.setText(formatDate(message.date * 1000L));
            }
        }
    }
}
