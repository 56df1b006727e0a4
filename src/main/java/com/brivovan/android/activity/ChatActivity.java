/*
 * Shows a one-to-one XMPP chat with another user, plus that user's star rating when rating
 * applies. onCreate picks the other party either from notification extras or from a parcelled
 * task. It loads the stored history into the list adapter and starts loading the rating unless
 * rating is disabled. Each onResume shows a blocking progress dialog and connects in the
 * background, and the dialog is dismissed once both chatLoaded and ratingLoaded are set, or when
 * rating is disabled. Sent and received messages are appended to messagesList, and the whole list
 * is written to SharedPreferences as JSON under a key built from both user ids. onPause and back
 * navigation disconnect.
 */
package com.brivovan.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivovan.android.R;
import com.brivovan.android.adapter.ChatMessagesAdapter;
import com.brivovan.android.app.MyApp;
import com.brivovan.android.object.ChatMessage;
import com.brivovan.android.object.NewTask;
import com.brivovan.android.task.ImageTask;
import com.brivovan.android.task.ImageTaskManager;
import com.brivovan.android.util.DialogUtils;
import com.brivovan.android.util.Extras;
import com.brivovan.android.util.HttpUtils;
import com.brivovan.android.util.MyHttpClient;
import com.brivovan.android.util.OnImageLoaded;
import com.brivovan.android.util.Utils;
import com.brivovan.android.util.zLog;

import java.io.IOException;
import java.util.ArrayList;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The AsyncTasks and the Smack listener below read and write the fields declared here, so the
 * order in which they finish decides when the loader closes.
 */
public class ChatActivity extends BaseActivity {

    public static final String TAG = "CHAT_ACTIVITY";

    private MyApp myApp;
    private SharedPreferences sharedPreferences;
    private EditText mMessage;
    private ChatMessagesAdapter mAdapter;
    private ListView mListView;
    /**
     * This list backs the adapter and is replaced wholesale in loadHistory, which then builds a
     * new adapter over the new list.
     */
    private ArrayList<ChatMessage> messagesList;
    /**
     * A new connection is built on every onResume and disconnected in onPause; newChat stays null
     * until a login succeeds, and sendChatMessage does nothing while it is null.
     */
    private AbstractXMPPConnection connection;
    private Chat newChat;
    /**
     * The other user's id is used three ways: as the local part of the chat address, as the suffix
     * of the history key, and as rider_id in the rating requests.
     */
    private String userId;
    private String userPhone;
    private boolean otherUserIsRider = false;
    /**
     * These star views are looked up only when rating is enabled, and updateRatings relies on them
     * being set.
     */
    private ImageView star1, star2, star3, star4, star5;
    /**
     * ownRating is the 1 to 5 score the current user gave, with 0 meaning none. avgRating is
     * handed back to the caller in onBackPressed.
     */
    private int ownRating = 0;
    private int avgRating = 0;
    /**
     * These two flags coordinate the shared loader dialog: whichever of the chat task and the
     * rating task finishes last dismisses it.
     */
    private boolean chatLoaded = false;
    private boolean ratingLoaded = false;
    private boolean ratingDisabled = false;
    /**
     * A new dialog is created in each onResume, so it is still null while onCreate runs.
     */
    private Dialog dLoader;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        zLog.i(TAG, "onCreate");


        myApp = (MyApp) getApplication();

        String userName, userImageUrl;
        // When opened from a notification, the partner comes straight from the extras, and rating
        // is disabled whenever the partner is not a rider.
        if(getIntent().getBooleanExtra(Extras.I_EXTRA_FROM_NOTIFICATION, false)){
            userName = getIntent().getStringExtra(Extras.I_EXTRA_CHAT_USER_NAME);
            userId = getIntent().getStringExtra(Extras.I_EXTRA_CHAT_USER_ID);
            userPhone = getIntent().getStringExtra(Extras.I_EXTRA_CHAT_USER_PHONE);
            userImageUrl = getIntent().getStringExtra(Extras.I_EXTRA_CHAT_USER_IMAGE_URL);
            otherUserIsRider = getIntent().getBooleanExtra(Extras.I_EXTRA_CHAT_USER_IS_RIDER, false);
            ratingDisabled = !otherUserIsRider;
        }else {

            // Without a notification flag, a parcelled task is required; if it is missing, the
            // activity finishes before any view is set up.
            NewTask task = getIntent().getParcelableExtra(Extras.I_EXTRA_NEW_TASK);
            if(task == null){
                zLog.d(TAG, "task is null, exiting");
                finish();
                return;
            }

            // get interlocutor information
            ratingDisabled = getIntent().getBooleanExtra(Extras.I_EXTRA_RATING_DISABLED, false);
            // With rating disabled, the partner is the task's client; otherwise it is the task's
            // rider.
            if(ratingDisabled){
                userName = task.getClientName();
                userId = task.getClientId();
                userPhone = task.getPhone();
                userImageUrl = task.getClientImageUrl();
            }else {
                userName = task.getRiderName();
                userId = task.getRiderId();
                userPhone = task.getRiderPhone();
                userImageUrl = task.getRiderImageUrl();
            }

        }

        if (!Utils.isEmpty(userName))
            setPageTitle(userName);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // A partner id of "0" leaves nobody to chat with, so the activity leaves through
        // onBackPressed. That path sets the result, or reopens TasksActivity for notification
        // launches.
        if (userId.equals("0")) {
            zLog.d(TAG, "userId is 0, finishing");
            onBackPressed();
            return;
        }

        mMessage = (EditText) findViewById(R.id.chatMessage);
        findViewById(R.id.chatSendMessage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendChatMessage();
            }
        });

        mListView = (ListView) findViewById(R.id.chatListView);
        // This is only a placeholder until loadHistory replaces it with the stored history.
        messagesList = new ArrayList<>();

        // loadHistory must run after mListView and sharedPreferences are assigned, because it uses
        // both.
        loadHistory();

        //load interlocutor image
        if(!Utils.isEmpty(userImageUrl)){
            // The image is fetched asynchronously, and ImageLoadedListener hands the bitmap to the
            // adapter when it arrives.
            ImageTask t = new ImageTask(userImageUrl, new ImageLoadedListener());
            t.setTaskId("fetch-user-image");
            ImageTaskManager imageTaskManager = new ImageTaskManager(this, "imgs");
            imageTaskManager.addTask(t).execute();
        }

        // when rating is disabled, hide it
        if (ratingDisabled) {
            // we hide the rating
            findViewById(R.id.chatRatingLayout).setVisibility(View.GONE);
            // we also modify the layout params for the listview
            int marginBottomPx = (int)(50 * getResources().getDisplayMetrics().density + 0.5f);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mListView.getLayoutParams();
            lp.setMargins(0, 0, 0, marginBottomPx);
            mListView.setLayoutParams(lp);
        } else {
            //load rating information

            star1 = (ImageView) findViewById(R.id.chatStar1);
            star2 = (ImageView) findViewById(R.id.chatStar2);
            star3 = (ImageView) findViewById(R.id.chatStar3);
            star4 = (ImageView) findViewById(R.id.chatStar4);
            star5 = (ImageView) findViewById(R.id.chatStar5);

            // Runs from onCreate, so it starts before onResume has created the loader dialog.
            new LoadRatingInformation().execute();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reset on every resume, because the new connection built below must succeed before the
        // chat counts as loaded again.
        chatLoaded = false;

        // A full-screen, transparent, non-cancelable dialog that blocks input until the chat
        // connection (and the rating, if enabled) are done.
        dLoader = new Dialog(this);
        dLoader.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dLoader.setContentView(R.layout.dialog_progress);
        dLoader.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dLoader.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dLoader.setCancelable(false);
        dLoader.show();

        new InitializeChat().execute();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.header_menu, menu);
        // The call action is made visible only when a phone number for the partner is known.
        if (!Utils.isEmpty(userPhone)) {
            menu.findItem(R.id.action_call).setVisible(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_call:
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                callIntent.setData(Uri.parse("tel:" + userPhone));
                startActivity(callIntent);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Sends the typed text to the partner and appends it locally. Nothing happens while there is
     * no chat or when the text is empty.
     */
    public void sendChatMessage() {

        if (newChat == null) {
            zLog.d(TAG, "newChat is null");
            return;
        }

        try {

            final String message = mMessage.getText().toString();
            if (!Utils.isEmpty(message)) {
                zLog.d(TAG, "sending message: " + message);
                newChat.sendMessage(message);

                // The field is cleared only after sendMessage returns; if it throws, the typed
                // text stays in place for another try.
                mMessage.setText("");
                // The new id is the last shown message's id plus one, or 0 for an empty list. For
                // example, if the last id is 7, the new message gets id 8.
                int lastMessageId = -1;
                if (messagesList.size() > 0) {
                    lastMessageId = ((ChatMessage) mAdapter.getItem(mAdapter.getCount() - 1)).getId();
                }
                messagesList.add(new ChatMessage(lastMessageId + 1, String.valueOf(myApp.getCurrentUser().getId()), message));
                mAdapter.notifyDataSetChanged();

                // The whole list is serialized again and overwrites the stored history for this
                // partner.
                saveChatHistoryToSP();

            }
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (XMPPException e) {
            e.printStackTrace();
        }

    }

    /**
     * Attached to every chat the ChatManager creates, and to newChat. Smack calls it off the UI
     * thread, so changes to the visible list are posted through runOnUiThread.
     */
    private MessageListener chatMessageListener = new MessageListener() {
        @Override
        public void processMessage(Chat chat, final Message message) {

            zLog.d(TAG, "intercepted message: " + message.getBody() + ", from: " + message.getFrom());

            // receiving a new message
            final String fromUserId = message.getFrom().split("@")[0];
            zLog.d(TAG, "fromUserId: " + fromUserId);

            // Only messages from the current partner are shown. Messages from anyone else go
            // straight into that sender's own stored history.
            if (fromUserId.equals(userId)) {
                zLog.d(TAG, "message from the chat");

                runOnUiThread(new Runnable() {
                    public void run() {
                        // the list is read and changed on the UI thread only
                        int lastMessageId = -1;
                        if (messagesList.size() > 0) {
                            lastMessageId = ((ChatMessage) mAdapter.getItem(mAdapter.getCount() - 1)).getId();
                        }
                        messagesList.add(new ChatMessage((lastMessageId + 1), fromUserId, message.getBody()));
                        mAdapter.notifyDataSetChanged();
                        saveChatHistoryToSP();
                    }
                });

            } else {
                // save the message in the history list
                zLog.d(TAG, "offline message from another user");
                // Runs on the listener thread and only touches SharedPreferences, not the visible
                // list.
                saveOfflineMessageToHistory(message.getBody(), fromUserId);
            }
        }
    };

    /**
     * Can be called when the connection is null, in which case it only logs. It does not clear the
     * field itself.
     */
    public void disconnectChat() {

        if (connection != null) {
            zLog.d(TAG, "connection disconnecting");
            try {
                connection.disconnect();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        } else {
            zLog.d(TAG, "cannot disconnect, connection is null");
        }
    }

    /**
     * Replaces both the list and the adapter with the stored history. Transcript mode and the
     * observer below keep the view scrolled to the newest row after every change.
     */
    public void loadHistory() {

        messagesList = loadChatHistoryFromSP(userId);
        mAdapter = new ChatMessagesAdapter(this, messagesList, myApp.getCurrentUser());
        mListView.setAdapter(mAdapter);
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                mListView.setSelection(mAdapter.getCount() - 1);
            }
        });
        mAdapter.notifyDataSetChanged();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause drops the connection, and the next onResume builds a fresh one.
        disconnectChat();
    }

    @Override
    public void onBackPressed() {

        zLog.d(TAG, "onBackPressed");

        disconnectChat();
        // After this, any later disconnectChat call (such as from onPause) finds null and only
        // logs.
        connection = null;


            // After a notification launch there is no caller to return to. finishAffinity closes
            // this activity and those below it in the same task, then TasksActivity is started
            // fresh.
            if(getIntent().getBooleanExtra(Extras.I_EXTRA_FROM_NOTIFICATION, false)){
                ActivityCompat.finishAffinity(this);
                Intent i = new Intent(this, TasksActivity.class);
                i.putExtra(Extras.I_EXTRA_TASKS_SAVED, true);
                startActivity(i);
                finish();
            }else {
                // Otherwise the latest average rating goes back to the caller; if this activity is
                // embedded in a parent, the result is set on the parent instead.
                Intent i = new Intent();
                i.putExtra(Extras.I_EXTRA_AVG_RATING, avgRating);

                if(getParent() == null)
                    setResult(Activity.RESULT_OK, i);
                else
                    getParent().setResult(Activity.RESULT_OK, i);

                finish();
            }


    }

    /**
     * Appends a message from a user other than the current partner to that user's stored history,
     * without touching the visible list.
     */
    private void saveOfflineMessageToHistory(String message, String otherUserId) {

        // get the already saved messages
        ArrayList<ChatMessage> msgList = loadChatHistoryFromSP(otherUserId);

        // add the new message
        msgList.add(new ChatMessage(msgList.size(), otherUserId, message));

        // If serialization throws, nothing is put but commit still runs, so the stored value is
        // left unchanged.
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        try {

            // The key is "ch_" followed by the logged-in user's id, "_", and the other user's id.
            // This matches loadChatHistoryFromSP, so each history belongs to one pair of users as
            // seen by the logged-in one.
            editor.putString("ch_" + myApp.getCurrentUser().getId() +
                    "_" + otherUserId, new ObjectMapper().writeValueAsString(msgList));

        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        editor.commit();

    }

    private void saveChatHistoryToSP() {
        // An empty list is never written, so this method cannot clear an existing stored history.
        if (messagesList.size() > 0) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            try {

                editor.putString("ch_" + myApp.getCurrentUser().getId() +
                        "_" + userId, new ObjectMapper().writeValueAsString(messagesList));

            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }

            editor.commit();
        }
    }

    /**
     * Reads and parses the stored JSON history for the given user. It returns a new empty list
     * when the key is missing or empty, or when parsing throws.
     */
    private ArrayList<ChatMessage> loadChatHistoryFromSP(String otherUserId) {

        zLog.d(TAG, "loadChatHistoryFromSP with " + otherUserId);

        ArrayList<ChatMessage> msgList = new ArrayList<>();

        final String chatHistory = sharedPreferences.getString("ch_" +
                myApp.getCurrentUser().getId() + "_" + otherUserId, "");

        zLog.d(TAG, "chatHistory: " + chatHistory);

        if (!Utils.isEmpty(chatHistory)) {
            try {

                msgList = new ObjectMapper().readValue(chatHistory,
                        new TypeReference<ArrayList<ChatMessage>>() {
                        });

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            zLog.d(TAG, "chatHistory is empty");
        }

        return msgList;
    }



    // Async Task to handle creating and connecting to the chat
    private class InitializeChat extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            // with the server setting, chat.example is reached at that server's host (port: brivovan.chat.port)
            final String server = System.getProperty(HttpUtils.SERVER_PROPERTY);
            final ConnectionConfiguration config = Utils.isEmpty(server) ? new ConnectionConfiguration("chat.example")
                    : new ConnectionConfiguration(Uri.parse(server).getHost(), Integer.getInteger("brivovan.chat.port", 5222), "chat.example");
            // With security required, the connection fails if TLS cannot be negotiated.
            config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);


            connection = new XMPPTCPConnection(config);
            ChatManager chatManager = ChatManager.getInstanceFor(connection);


            zLog.d(TAG, "creating chat for incoming messages");
            // Registered before connecting, so chats opened by incoming messages also get
            // chatMessageListener.
            chatManager.addChatListener(
                    new ChatManagerListener() {
                        @Override
                        public void chatCreated(Chat chat, boolean createdLocally) {
                            zLog.d(TAG, "added listener");
                            chat.addMessageListener(chatMessageListener);
                        }
                    }
            );


            // Failures are only printed here; the outcome is judged afterwards by the connected
            // and authenticated checks.
            try {
                connection.connect();
                // Logs in with the current user's numeric id and the password kept in string
                // resources.
                connection.login(String.valueOf(myApp.getCurrentUser().getId()), getString(R.string.chat_password));
            } catch (SmackException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XMPPException e) {
                e.printStackTrace();
            }


            // chatLoaded is set and newChat is created only when both the connect and the login
            // succeeded.
            if (connection.isConnected() && connection.isAuthenticated()) {
                chatLoaded = true;
                zLog.d(TAG, "isConnected and isAuthenticated");
                zLog.d(TAG, "creating chat with: " + userId + "@chat.example");
                newChat = chatManager.createChat(userId + "@chat.example", chatMessageListener);

                // Dismisses only if rating has already finished; otherwise LoadRatingInformation
                // dismisses the loader when it completes.
                if(dLoader.isShowing() && ratingLoaded)
                    dLoader.dismiss();

            } else {
                zLog.d(TAG, "NOT connected/authenticated");
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // On failure the keyboard is hidden and the loader is replaced by an error dialog
            // whose action leaves through onBackPressed. This happens only while the loader is
            // still showing.
            if (!chatLoaded) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                if(dLoader.isShowing()) {
                    dLoader.dismiss();
                    Runnable postTheTask = new Runnable() {
                        public void run() {
                            onBackPressed();
                        }
                    };
                    DialogUtils.buildErrorDialog(ChatActivity.this, getString(R.string.chat_connection_error), postTheTask).show();
                }
            }else{
                // With rating disabled, ratingLoaded is never set, so this is the place where the
                // loader closes after a successful connection.
                if(ratingDisabled && dLoader.isShowing())
                    dLoader.dismiss();
            }
        }
    }

    /**
     * Fetches the current user's rating and the partner's average, then makes the stars clickable.
     */
    private class LoadRatingInformation extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // At the onCreate call, chatLoaded is false, so the condition short-circuits and the
            // not-yet-created dialog is never read.
            if (chatLoaded && !dLoader.isShowing()) {
                dLoader.show();
            }

        }

        @Override
        protected String doInBackground(String... params) {
            final MyHttpClient http = MyHttpClient.newInstance(ChatActivity.this);

            String s = null;
            try {
                http.addPostParam("rider_id", String.valueOf(userId));
                // s stays null when the request throws, and onPostExecute treats null as failure.
                s = http.doPost("https://api.example/get_user_rating");
            } catch (IOException e) {
                e.printStackTrace();
            }

            return s;
        }

        @Override
        protected void onPostExecute(String result) {

            if (result != null) {
                zLog.d(TAG, "result: " + result);
                try {
                    JSONObject resultObj = new JSONObject(result);
                    // The star click handlers are attached only on a successful response. On
                    // failure, or when a field is missing, no handlers are attached, so clicking
                    // the stars does nothing.
                    if (Utils.isSuccess(resultObj)) {
                        // getInt throws JSONException if a field is absent; that is caught below,
                        // which skips the handlers.
                        ownRating = resultObj.getInt("rating");
                        avgRating = resultObj.getInt("rating_average");

                        updateRatings();

                        star1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new SaveRating().execute(1);
                            }
                        });

                        star2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new SaveRating().execute(2);
                            }
                        });

                        star3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new SaveRating().execute(3);
                            }
                        });

                        star4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new SaveRating().execute(4);
                            }
                        });

                        star5.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new SaveRating().execute(5);
                            }
                        });

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // the rating request is over, answered or not: the chat may now close the loader
            ratingLoaded = true;

            // Closes the loader only if the chat is already connected; otherwise InitializeChat
            // closes it when it finishes.
            if(dLoader.isShowing() && chatLoaded)
                dLoader.dismiss();


        }

    }

    /**
     * Passes the partner's picture to the adapter; a null bitmap is ignored, and a cancelled load
     * does nothing.
     */
    private class ImageLoadedListener implements OnImageLoaded{

        @Override
        public void onImageLoaded(Bitmap bmp) {
            if(bmp != null) {
                mAdapter.setUserImage(bmp);
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onCanceled() {

        }
    }

    /**
     * Posts the star number clicked, from 1 to 5, and redraws the stars with the average the
     * server returns.
     */
    private class SaveRating extends AsyncTask<Integer, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shows the loader for the duration of the save, reusing the same dialog as the chat
            // setup.
            if (!dLoader.isShowing()) {
                dLoader.show();
            }

        }

        @Override
        protected String doInBackground(Integer... params) {
            // ownRating changes before the request is sent, so after a failed save the field holds
            // the new value until the next redraw.
            ownRating = params[0];

            final MyHttpClient http = MyHttpClient.newInstance(ChatActivity.this);

            String s = null;
            try {
                http.addPostParam("rider_id", String.valueOf(userId));
                http.addPostParam("rating", String.valueOf(params[0]));
                s = http.doPost("https://api.example/save_user_rating");
            } catch (IOException e) {
                e.printStackTrace();
            }

            return s;
        }

        @Override
        protected void onPostExecute(String result) {

            if (result != null) {
                zLog.d(TAG, "result: " + result);
                try {
                    JSONObject resultObj = new JSONObject(result);
                    if (Utils.isSuccess(resultObj)) {
                        // Only the average comes back from the server; updateRatings then redraws
                        // the stars from the locally set ownRating.
                        avgRating = resultObj.getInt("rating_average");
                        updateRatings();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The loader closes whether or not the save succeeded.
            if (dLoader.isShowing())
                dLoader.dismiss();
        }

    }

    /**
     * Shows the average only when it is above 0; otherwise the text view is left as it is. It then
     * fills the first ownRating stars and empties the rest: with 3, stars 1 to 3 are filled and 4
     * and 5 are empty. Any value above 5 fills all five, and 0 or less fills none.
     */
    private void updateRatings() {
        if(avgRating > 0) {
            TextView mAvgRating = (TextView) findViewById(R.id.avgRating);
            mAvgRating.setText(String.valueOf(avgRating));
            //if it is not visible
            if (mAvgRating.getVisibility() != View.VISIBLE)
                mAvgRating.setVisibility(View.VISIBLE);
        }

        if (ownRating > 0) {
            star1.setImageResource(R.drawable.green_star);

            if (ownRating > 1) {
                star2.setImageResource(R.drawable.green_star);

                if (ownRating > 2) {
                    star3.setImageResource(R.drawable.green_star);

                    if (ownRating > 3) {
                        star4.setImageResource(R.drawable.green_star);

                        if (ownRating > 4) {
                            star5.setImageResource(R.drawable.green_star);
                        } else {
                            star5.setImageResource(R.drawable.green_star_empty);
                        }
                    } else {
                        star4.setImageResource(R.drawable.green_star_empty);

                        star5.setImageResource(R.drawable.green_star_empty);
                    }
                } else {
                    star3.setImageResource(R.drawable.green_star_empty);

                    star4.setImageResource(R.drawable.green_star_empty);

                    star5.setImageResource(R.drawable.green_star_empty);
                }
            } else {
                star2.setImageResource(R.drawable.green_star_empty);

                star3.setImageResource(R.drawable.green_star_empty);

                star4.setImageResource(R.drawable.green_star_empty);

                star5.setImageResource(R.drawable.green_star_empty);
            }
        } else {
            star1.setImageResource(R.drawable.green_star_empty);

            star2.setImageResource(R.drawable.green_star_empty);

            star3.setImageResource(R.drawable.green_star_empty);

            star4.setImageResource(R.drawable.green_star_empty);

            star5.setImageResource(R.drawable.green_star_empty);
        }
    }




}
