/*
 * Runs a customer-care chat screen that switches between a chat pane (index 0) and a poll pane
 * (index 1) inside a ViewSwitcher, driven by a CustomerCareChatController, and mirrors every
 * message change into a Room table. onCreate builds the controller, action bar, fragments and
 * listeners in that order, reloads stored messages on a single worker thread, then activates the
 * service. Controller callbacks then update the chat fragment and the action bar, and queue the
 * matching database writes. The flags mDisplayMode, mIsConnected, mIsClosed and mIsPollSent are
 * shared by the listeners, the menu and onSwitchComplete, which picks the snack bar shown on
 * returning to chat. An SSL activation error goes to SecurityProviderInstallListener, which calls
 * activateCustomerCare again once the provider is installed.
 */
package com.jalletec.chatlibrary.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.room.Room;

import com.google.android.gms.security.ProviderInstaller;
import com.google.android.material.snackbar.Snackbar;
import com.jalletec.chatlibrary.CustomerCareChatController;
import com.jalletec.chatlibrary.R;
import com.jalletec.chatlibrary.directline.ChatBotManager;
import com.jalletec.chatlibrary.listener.ActivateServiceListener;
import com.jalletec.chatlibrary.listener.ConversationListener;
import com.jalletec.chatlibrary.listener.CustomerCareListener;
import com.jalletec.chatlibrary.listener.SendMessageListener;
import com.jalletec.chatlibrary.listener.SendPollAnswersListener;
import com.jalletec.chatlibrary.model.ChatHistory;
import com.jalletec.chatlibrary.model.ChatMessage;
import com.jalletec.chatlibrary.model.CustomerCarePoll;
import com.jalletec.chatlibrary.persistence.MessageDatabase;

import java.io.File;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Base activity class that offers a chat interface.
 */
@SuppressWarnings({"SameParameterValue", "unused"})
public abstract class ChatBasicActivity extends AppCompatActivity
        implements ViewSwitcher.OnSwitchCompleteListener, CustomerCareChatController.GetActivationDataDelegate {
    /**
     * The types of views that can be displayed to the user
     */
    public enum DisplayMode {
        /**
         * User Interface for chatting
         */
        CHAT_VIEW,
        /**
         * User Interface for answering poll
         */
        POLL_VIEW
    }

    // Request code given to the Play services error dialog; onActivityResult treats any result
    // carrying it, whatever its result code, as a cue to open the Play services store page.
    static int REQUEST_CODE_SHOW_GOOGLE_PLAY_SERVICE = 300;
    protected TextView mActionBarTitle;
    // Holds the id passed to the activation success callback; nothing else in this class assigns
    // it.
    String mCustomerCareChatInfoId;
    CustomerCareChatController mChatController;
    MessageDatabase mDB;
    boolean mIsPollCompleted = false;
    boolean mIsPollSent = false;
    // Starts true and becomes false only when activation succeeds; closing the chat sets it again,
    // and onSwitchComplete reads it to show the finish message after leaving the poll view.
    boolean mIsClosed = true;
    // Set only by the ACTIVE status and cleared by CONNECTION_LOST, onChatClosed and
    // sendDisconnect; sendMessage and sendDisconnect return early while it is false.
    boolean mIsConnected = false;
    // Makes initializeFragments show the chat fragment instead of adding it a second time if it
    // runs again on the same instance.
    private boolean isAttached = false;
    private ViewSwitcher mViewSwitcher;
    private CoordinatorLayout mCoordinatorLayout;
    private DisplayMode mDisplayMode;
    private ChatFragment mChatFragment;
    private PollFragment mPollFragment;
    private ActionBar mActionBar;
    private MenuItem mSendChat;
    private MenuItem mClosePoll;
    private TextView mActionBarSubTitle;
    private ProgressBar mActionBarProgress;
    private Snackbar mSnackBar;
    // The poll and its two messages are kept from onOperatorPoll so initializeFragments can
    // rebuild the poll view, and mFinishMessage becomes the snack bar text after a poll has been
    // sent.
    private CustomerCarePoll mCarePoll;
    private String mStartMessage;
    private String mFinishMessage;
    // One worker thread with an unbounded queue: every database read and write runs off the UI
    // thread and in submission order, so an insert queued in willSendMessage always runs before
    // the update queued for the same message in didSendMessage.
    private ThreadPoolExecutor mExecutor=new ThreadPoolExecutor(
            1,
            1,
            Long.MAX_VALUE, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controller must exist before registerListeners and activateCustomerCare.
        // mViewSwitcher and mActionBar must be set before initializeFragments, because its
        // showChat call uses both.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_container);

        mChatController = new CustomerCareChatController(this, this);

        mCoordinatorLayout = findViewById(R.id.coordinatorLayout);

        mViewSwitcher = findViewById(R.id.container_chat);
        // The first pair animates the chat view sliding back in from the left; the second pair
        // slides the poll view in from the right when showSecondView is called.
        mViewSwitcher.setFirstInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));
        mViewSwitcher.setFirstOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_right));
        mViewSwitcher.setSecondInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
        mViewSwitcher.setSecondOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));
        mViewSwitcher.setOnSwitchCompleteListener(this);

        initializeActionBar();

        mDisplayMode = DisplayMode.CHAT_VIEW;
        initializeFragments();

        registerListeners();

        // With destructive migration, a schema change drops the stored messages instead of failing
        // to open the database.
        mDB = Room.databaseBuilder(getApplicationContext(), MessageDatabase.class, "messages")
                .fallbackToDestructiveMigration()
                .build();
        getIntent().getExtras();

        // The initial read is the first task on the single-thread executor, so any insert or
        // update queued later by a listener waits until this load has finished.
        mExecutor.execute(new Runnable() {

            @Override
            public void run() {
                // Query for database
                final List<ChatMessage> messages = mDB.messageDao().getAll();

                // A null or empty result leaves the chat fragment untouched.
                if (messages != null && !messages.isEmpty()) {
                    // Adapter changes have to happen on the UI thread, so the loaded list is
                    // handed back with runOnUiThread and added in one batch before a single
                    // refresh and scroll.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < messages.size(); i++) {
                                mChatFragment.addMessage(messages.get(i));
                            }
                            mChatFragment.notifyDataSetChanged(false);
                            mChatFragment.scrollToEnd();
                        }
                    });
                }
            }
        });
        // Activation starts only after the listeners are registered, so status callbacks from the
        // controller already reach the action bar and the fragment.
        activateCustomerCare();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The animation choice is read again on every start, not only once in onCreate.
        mViewSwitcher.setWithAnimations(withAnimations());
    }

    /**
     * Enforces whether this activity should animate transitions or not.
     *
     * @return If {@code true}, the transitions will be animated, if {@code false}, the transitions will just
     * happen.
     */
    public abstract boolean withAnimations();


    private void registerListeners() {
        mChatController.setConversationListener(new MyConversationListener());
        mChatController.setCustomerCareListener(new MyCustomerCareListener());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a connected session is deactivated; sendDisconnect repeats the same check itself.
        if (isConnected()) {
            sendDisconnect();
        }
    }



    // Package-private and final so SecurityProviderInstallListener can retry it. Success only
    // records the id and marks the chat open; the connected state arrives later through the ACTIVE
    // status.
    final void activateCustomerCare() {
        mChatController.activateService(new ActivateServiceListener() {
            @Override
            public void onSuccess(String chatInfoId) {
                mCustomerCareChatInfoId = chatInfoId;
                mIsClosed = false;
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // Errors that arrive while the activity is finishing are dropped, so neither a
                // snack bar nor the provider update starts for a closing screen.
                if(!ChatBasicActivity.this.isFinishing()) {
                    // An SSL failure is routed to the security-provider path instead of being
                    // shown to the user.
                    if (errorCode == ChatBotManager.ERROR_SSL_EXCEPTION) {
                        Timber.w("SSL Exception detected, trying to update security provider");
                        upgradeSecurityProvider();
                    } else {
                        // The action label is null, so this indefinite snack bar has no retry
                        // button and stays until it is dismissed.
                        showSnackBar(errorMsg, null, true);
                    }
                }
            }
        });
    }

    // Updates the security provider through Play services; the listener activates again on
    // success and shows the Play services error dialog on failure.
    private void upgradeSecurityProvider() {
        ProviderInstaller.installIfNeededAsync(this, new SecurityProviderInstallListener(this));
    }

    // Tries the Play Store app scheme first; if no activity can handle it, opens the web page of
    // the same store listing.
    private void openGooglePlayServicesMarket() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" +
                    "play.google.com/store/apps/details?id=com.google.android.gms")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" +
                    "play.google.com/store/apps/details?id=com.google.android.gms")));
        }
    }

    // Clears mIsConnected first, so a repeated call returns early; editing is turned off before
    // the controller is told to deactivate.
    public void sendDisconnect() {
        if (!mIsConnected) {
            return;
        }
        mIsConnected = false;
        mChatFragment.enableEditInterface(false);
        mChatController.deactivateService("");
    }

    // On success the poll fragment shows its finish state, and mIsPollSent makes the next return
    // to chat show mFinishMessage. On failure an alert dialog appears and the poll stays open for
    // another try.
    public void sendCustomerCareStorePollIq(CustomerCarePoll.Answer[] answerArray) {
        mChatController.sendPollAnswers(answerArray, new SendPollAnswersListener() {
            @Override
            public void onSuccess() {
                mPollFragment.setFinish();
                mIsPollSent = true;
            }

            @Override
            public void onError(String reason) {
                showDialog(getString(R.string.word_error), getResources().getString(R.string.chat_poll_error));
            }
        });
    }

    /**
     * Show an error message using a snack bar
     *
     * @param errorStartByServerTitle message to shown
     * @param action                  action button text to be shown, or null if the Snackbar  does not have action
     *                                button.
     */
    public void showSnackBar(final String errorStartByServerTitle, final String action, boolean defaultAction) {
        // Built as an indefinite snack bar; this instance is replaced further down when
        // defaultAction is false.
        mSnackBar = Snackbar.make(mCoordinatorLayout, errorStartByServerTitle, Snackbar.LENGTH_INDEFINITE);
        // Passes the snack bar's height to the chat fragment when the bar appears and disappears,
        // so the fragment can adjust its layout around it.
        mSnackBar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                int height = snackbar.getView().getHeight();
                mChatFragment.onSnackBarVisibilityChanged(height, false);
            }

            @Override
            public void onShown(Snackbar snackbar) {
                int height = snackbar.getView().getHeight();
                mChatFragment.onSnackBarVisibilityChanged(height, true);
            }
        });
        // With defaultAction true, a non-null label adds a button that retries activation; every
        // call in this class passes null, so no button is shown.
        if (defaultAction) {
            if (action != null) {
                mSnackBar.setAction(action, new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Action
                        activateCustomerCare();
                    }
                });
            }
        } else {
            // With defaultAction false, the bar built above is dropped and a short bar is shown
            // instead. It has no visibility callback, so the chat fragment is not told about it;
            // onServiceMessage uses this path.
            mSnackBar = Snackbar.make(mCoordinatorLayout, errorStartByServerTitle, Snackbar.LENGTH_SHORT);
        }
        mSnackBar.show();
    }

    /**
     * Initialise the {@link androidx.fragment.app.Fragment} associated to this activity.
     */
    private void initializeFragments() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        // On recreation the fragment manager has already restored the chat fragment.
        mChatFragment = (ChatFragment) fragmentManager.findFragmentById(R.id.chat_view_container);
        // Example: after a rotation findFragmentById returns the restored fragment, isRecreated is
        // true, and the transaction below only shows it.
        boolean isRecreated = mChatFragment != null;

        // If this is the first creation of this activity,
        // create a chat fragment to display in this activity
        if (!isRecreated) {
            mChatFragment = ChatFragment.newInstance();
        }

        // If this is the first creation of this activity,
        // attach fragments to activity, else show the correct fragment
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (isAttached || isRecreated) {
            ft.show(mChatFragment);
        } else {
            ft.add(R.id.chat_view_container, mChatFragment);
            isAttached = true;
        }
        ft.commit();

        // Retrieve current display mode
        if (mDisplayMode.equals(DisplayMode.CHAT_VIEW)) {
            showChat();
        } else {
            showPoll(mCarePoll, mStartMessage, mFinishMessage);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    @Nullable final Intent data) {
        // Reached after the Play services error dialog raised by SecurityProviderInstallListener
        // closes.
        if (requestCode == REQUEST_CODE_SHOW_GOOGLE_PLAY_SERVICE) {
            openGooglePlayServicesMarket();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void sendMessage(String contentMessage, String attachmentUrl) {
        // Nothing is sent while disconnected or when the text is null or empty. An attachment URL
        // without text is never sent either.
        if (!mIsConnected) {
            return;
        }
        if (!TextUtils.isEmpty(contentMessage)) {
            mChatController.sendMessageText(contentMessage, attachmentUrl, new SendMessageListener() {
                @Override
                public void willSendMessage(final ChatMessage message) {
                    // The message is shown at once and its insert is queued. didSendMessage and
                    // onError later find it by id and queue an update, which the single-thread
                    // executor always runs after that insert.
                    mChatFragment.addMessage(message);
                    mChatFragment.notifyDataSetChanged(true);
                    mChatFragment.scrollToEnd();


                    mExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            mDB.messageDao().insert(message);
                        }
                    });

                }

                @Override
                public void didSendMessage(final ChatMessage message) {
                    // updateMessageState returns null when the id is not in the fragment's list;
                    // then neither the view nor the database changes.
                    ChatMessage chatMessage = mChatFragment.updateMessageState(message.getMessageId(),
                            message.getState());
                    if (chatMessage != null) {
                        mChatFragment.notifyDataSetChanged(true);
                        mExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                mDB.messageDao().update(message);
                            }
                        });
                    }

                }

                @Override
                public void onError(String id, String reason) {
                    // A failure marks the message Failed by the id the controller reports, and the
                    // stored row is updated to match.
                    final ChatMessage chatMessage = mChatFragment.updateMessageState(id, ChatMessage.State.Failed);
                    if (chatMessage != null) {
                        mChatFragment.notifyDataSetChanged(true);
                        mExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                mDB.messageDao().update(chatMessage);
                            }
                        });
                    }
                }
            });
        }
    }

    private void initializeActionBar() {
        mActionBar = getSupportActionBar();
        // Without a support action bar the method returns here, leaving the title, subtitle and
        // progress views null.
        if (mActionBar == null) {
            return;
        }
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);

        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        // The custom layout supplies the title, subtitle and progress widgets that the
        // conversation status callbacks later change.
        mActionBar.setCustomView(R.layout.actioncustombar_chat);
        View v = mActionBar.getCustomView();
        mActionBarTitle = v.findViewById(R.id.actionbar_title_first);
        mActionBarSubTitle = v.findViewById(R.id.actionbar_subtitle_first);
        mActionBarProgress = v.findViewById(R.id.actionbar_progress);
    }

    /**
     * Show the chat interface view
     */
    public void showChat() {
        mDisplayMode = DisplayMode.CHAT_VIEW;
        // The menu item is null until onCreateOptionsMenu has run; that method then sets its
        // visibility from mDisplayMode itself.
        if (mSendChat != null) {
            mSendChat.setVisible(isSendChatMenuItemVisible());
        }
        mActionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
        // Switching to index 0 ends in onSwitchComplete, which removes the poll fragment and may
        // show a closing snack bar.
        mViewSwitcher.showFirstView();
    }

    /**
     * Show the poll interface view
     *
     * @param poll Poll to be displayed on this view
     * @param startMsg Message to be displayed on this view at the beginning.
     * @param stopMsg Message to be displayed on this view when poll is completed.
     */
    public void showPoll(CustomerCarePoll poll, String startMsg, String stopMsg) {
        // setPollCompleted uses mClosePoll, so the options menu must already be created; this
        // hides the confirm item until the poll fragment reports completion.
        setPollCompleted(false);
        mIsPollSent = false;
        // A resource id of 0 restores the theme's default up indicator, in place of the close icon
        // used in chat mode.
        mActionBar.setHomeAsUpIndicator(0);
        // Only set new poll fragment if not already set
        if (mPollFragment == null && !isFinishing()) {
            mPollFragment = PollFragment.newInstance(poll, startMsg, stopMsg);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.poll_view_container, mPollFragment);
            fragmentTransaction.commit();
        }
        mDisplayMode = DisplayMode.POLL_VIEW;
        if (mSendChat != null) {
            mSendChat.setVisible(isSendChatMenuItemVisible());
        }

        mViewSwitcher.showSecondView();
    }

    public DisplayMode getDisplayMode() {
        return mDisplayMode;
    }

    @Override
    public void onSwitchComplete(int newChildIndex) {
        // Index 0 is the chat view
        if (newChildIndex == 0) {
            removePollFragment();
        }
        // A sent poll takes priority: after the answers are sent, mFinishMessage is shown even
        // when mIsClosed is also true. Otherwise, a closed chat shows the default finish text.
        if (mDisplayMode == DisplayMode.CHAT_VIEW) {
            if (mIsPollSent) {
                showSnackBar(mFinishMessage, null, true);
            } else if (mIsClosed) {
                showSnackBar(getResources().getString(R.string.chat_finish), null, true);
            }
        }
    }

    private void removePollFragment() {
        // When closing the poll view, remove the current poll fragment (if exists) (to free memory)
        if (this.mPollFragment != null) {
            this.removeFragment(this.mPollFragment);
            this.mPollFragment = null;
        }
    }

    private void removeFragment(Fragment frag) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.remove(frag);
        // State loss is allowed because this can run after onSaveInstanceState, when the switch
        // animation ends late; then the back stack is left as it is.
        transaction.commitAllowingStateLoss();
        if (!manager.isStateSaved()) {
            manager.popBackStackImmediate();
        }
    }

    private boolean isSendChatMenuItemVisible() {
        return (mDisplayMode == DisplayMode.CHAT_VIEW);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.chat_option, menu);
        // These references are read later by showChat, showPoll and setPollCompleted; the send
        // item is visible only in chat mode.
        mClosePoll = menu.findItem(R.id.poll_chat_ok);
        mSendChat = menu.findItem(R.id.send_chat_via_email);
        mSendChat.setVisible(isSendChatMenuItemVisible());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button follows the same rule as onBackPressed: it closes the activity from chat
        // and goes back to chat from the poll.
        if (android.R.id.home == id) {
            // go back to poll or close chat
            if (mDisplayMode.equals(DisplayMode.CHAT_VIEW)) {
                // close activity
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            } else {
                // back to chat
                showChat();
            }
            return true;
        } else if (R.id.send_chat_via_email == id) {
            // The tap is consumed even when no app can take the share intent.
            sendChatFile();
            return true;
        } else if (R.id.poll_chat_ok == id) {
            // send results
            if (mPollFragment != null) {
                // With no poll fragment the tap is still consumed and nothing is sent.
                sendCustomerCareStorePollIq(mPollFragment.getAnswerArray());
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

        private void sendChatFile() {
        // Builds an email share intent. The name comes from the action bar title, or the generic
        // name when the title is missing or empty; it is trimmed and put into the subject and
        // body, and the subject also names the HTML export.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("message/rfc822");
        String interlocutor = (mActionBarTitle == null || mActionBarTitle.getText().toString().isEmpty()) ?
                getString(R.string.chat_generic_name) : mActionBarTitle.getText().toString();
        interlocutor = interlocutor.trim();
        String subject = getString(R.string.share_chat_email_filename, interlocutor);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, (getString(R.string.send_chat_email_body, interlocutor)));
        File chatFile = mChatFragment.getHtmlFile(subject);
        if (chatFile != null) {
            // The authority must match a FileProvider declared in the manifest; getUriForFile
            // throws IllegalArgumentException for a file outside that provider's configured paths.
            final String providerName = getPackageName() + ".chatlib.fileprovider";
            Log.d("file provider", "Sharing chat file using authority: " + providerName);
            Uri uri = FileProvider.getUriForFile(this, providerName, chatFile);
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        // When no activity can handle the intent, nothing is shown.
        if (sendIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(sendIntent, getString(R.string.action_share_chat)));
        }
    }

    @Override
    public void onBackPressed() {
        // go back to poll or close chat
        if (mDisplayMode.equals(DisplayMode.CHAT_VIEW)) {
            // close activity
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        } else
        // back to chat
        {
            showChat();
        }
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    private void showDialog(String title, String message) {
        // A single button dismisses the dialog; it changes no chat or poll state.
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public void setPollCompleted(boolean visible) {
        // The same value sets both the confirm menu item's visibility and the flag; mClosePoll
        // exists only after onCreateOptionsMenu.
        mClosePoll.setVisible(visible);
        mIsPollCompleted = visible;
    }

    // Each callback changes the chat fragment first, then queues the matching database change on
    // the executor, so the stored table follows the shown list in order.
    private class MyConversationListener implements ConversationListener {
        @Override
        public void onChatMessage(final String id, final ChatMessage message) {
            mChatFragment.addMessage(message);
            mChatFragment.notifyDataSetChanged(true);
            mChatFragment.scrollToEnd();
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mDB.messageDao().insert(message);
                }
            });
        }

        @Override
        public void onChatHistory(String id, final ChatHistory history) {
            // A full history replaces both the shown list and the table; a null history empties
            // both.
            mChatFragment.clearMessages();
            if (history != null) {
                for (int i = 0; i < history.size(); i++) {
                    ChatMessage message = history.get(i);
                    mChatFragment.addMessage(message);
                }
            }
            mChatFragment.notifyDataSetChanged(false);
            mChatFragment.scrollToEnd();


            mExecutor.execute(new Runnable() {
                @Override
                public void run() {

                    // The table is cleared and refilled inside one executor task, so writes queued
                    // by other callbacks cannot fall between the delete and the inserts.
                    mDB.messageDao().deleteTable();
                    if (history != null) {
                        for (int i = 0; i < history.size(); i++) {
                            ChatMessage message = history.get(i);
                            mDB.messageDao().insert(message);
                        }
                    }

                }
            });
        }


        /**
         * Update the state of a message when a receipt request has been received
         *
         * @param messageID id of the message to be updated
         * @param receiptID id of the message representing the message receipt
         * @param deliveryReceipt state of the delivery
         */
        @Override
        public void onDeliveryReceipt(String messageID, long receiptID, final ChatMessage.DeliveryReceipt deliveryReceipt) {
            // updateDeliveryReceipt returns the messages it changed; an empty list skips both the
            // refresh and the write.
            final List<ChatMessage> chatMessages = mChatFragment.updateDeliveryReceipt(messageID, deliveryReceipt);
            if (!chatMessages.isEmpty()) {
                mChatFragment.notifyDataSetChanged(true);

                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        mDB.messageDao().update(chatMessages);
                    }
                });
            }
        }

        @Override
        public void onUserStartedTyping(String interlocutor) {
                    mActionBarSubTitle.setText(getString(R.string.action_bar_is_typing_subtitle));
                    // ACTIVE hides the subtitle, so the typing text has to show it again.
                    mActionBarSubTitle.setVisibility(View.VISIBLE);
        }

        @Override
        public void onUserStoppedTyping(String interlocutor) {
                    // Only the text is cleared; the subtitle's visibility is left as it was.
                    mActionBarSubTitle.setText("");
        }

        @Override
        public void onConversationStatusChanged(CustomerCareChatController.ConversationStatus status) {
            switch (status) {
                case IDLE:
                    // IDLE hides the progress and subtitle and locks editing, but leaves
                    // mIsConnected unchanged.
                    mActionBarProgress.setVisibility(View.GONE);
                    mActionBarSubTitle.setText("");
                    mActionBarSubTitle.setVisibility(View.GONE);
                    mChatFragment.enableEditInterface(false);
                    break;
                case CONNECTING:
                    mActionBarSubTitle.setText(getString(R.string.action_bar_connecting_subtitle));
                    mActionBarSubTitle.setVisibility(View.VISIBLE);
                    mActionBarProgress.setVisibility(View.VISIBLE);
                    break;
                case ACTIVE:
                    // ACTIVE is the only status that sets mIsConnected, which opens sendMessage
                    // and sendDisconnect.
                    mIsConnected = true;
                    mActionBarSubTitle.setText("");
                    mActionBarSubTitle.setVisibility(View.GONE);
                    mChatFragment.enableEditInterface(true);
                    mActionBarProgress.setVisibility(View.GONE);
                    break;
                case CONNECTION_LOST:
                    // The subtitle is shown with whatever text it already has, and the progress
                    // indicator is left as it was.
                    mActionBarSubTitle.setVisibility(View.VISIBLE);
                    mChatFragment.enableEditInterface(false);
                    mIsConnected = false;
                    break;
                case WAITING_FOR_CONNECTIVITY:
                    // Editing and mIsConnected keep their previous values while waiting for
                    // connectivity.
                    mActionBarProgress.setVisibility(View.VISIBLE);
                    mActionBarSubTitle.setText(getResources().getString(R.string.action_bar_waiting_connectivity_subtitle));
                    break;
                case FAILED:
                    // FAILED locks editing and shows the unavailable text without changing
                    // mIsConnected.
                    mChatFragment.enableEditInterface(false);
                    mActionBarProgress.setVisibility(View.GONE);
                    mActionBarSubTitle.setVisibility(View.VISIBLE);
                    mActionBarSubTitle.setText(getResources().getString(R.string.chat_service_not_avalilable));
                    break;
            }
        }
    }

    private class MyCustomerCareListener implements CustomerCareListener {
        @Override
        public void onServiceMessage(String messageText) {
            showSnackBar(messageText, null, false);
        }

        @Override
        public void onOperatorPoll(String startMsg, String stopMsg, CustomerCarePoll poll) {
            // Stored so initializeFragments can show the same poll again with its messages, and so
            // onSwitchComplete can show the finish message.
            mCarePoll = poll;
            mStartMessage = startMsg;
            mFinishMessage = stopMsg;
            showPoll(poll, startMsg, stopMsg);
        }

        @Override
        public void onLinkUrlToOpen(String url) {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
                // Bad practice to catch missing activity, but if no web app to open link there isn't much we can do.
                Timber.e(e, "Failed to open link url, missing web browser");
            }
        }

        @Override
        public void onEnableGeolabTypeRightTownReceived() {
            // The fragment may still be null if a callback arrives before initializeFragments has
            // run.
            if (mChatFragment != null) {
                mChatFragment.getSuggestionsHelper().setSuggestionMethodTown();
            }
        }

        @Override
        public void onEnableGeolabTypeRightStreetReceived(String jsonDataTown) {
            if (mChatFragment != null) {
                mChatFragment.getSuggestionsHelper().setSuggestionMethodStreet(jsonDataTown);
            }
        }

        @Override
        public void onChatClosed(String reason) {
            String message = getResources().getString(R.string.chat_finish);
            // A non-null reason from the server replaces the default finish text.
            if (null != reason) {
                message=reason;
            }

            mIsConnected = false;
            showSnackBar(message, null, true);
            // Set after the snack bar is shown; onSwitchComplete reads it to show the finish text
            // when the user returns from a poll that was not sent.
            mIsClosed = true;
        }
    }
}
