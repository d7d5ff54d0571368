/*
 * Shows a chat conversation in a RecyclerView, with a text box, a send button and a suggestions
 * helper, inside a host that must be a ChatBasicActivity, since onCreateView casts it. The host
 * fills the adapter's single message list through addMessage, clearMessages, updateMessageState
 * and updateDeliveryReceipt, and none of these redraw the list, so it then calls
 * notifyDataSetChanged. Each message picks a sent or received layout from its state, and a
 * received message can carry buttons that send their label back as a message. getHtmlFile renders
 * the same list into an HTML file in the cache for sharing.
 */
package com.jalletec.chatlibrary.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalletec.chatlibrary.R;
import com.jalletec.chatlibrary.helper.GeolabTypeRightHelper;
import com.jalletec.chatlibrary.helper.NetworkHelper;
import com.jalletec.chatlibrary.model.ChatMessage;
import com.jalletec.chatlibrary.util.DateUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ChatFragment extends Fragment {
    /**
     * Host activity, set in onCreateView; it receives sent messages and supplies connection state
     * and the animation setting.
     */
    ChatBasicActivity mActivity;

    //UI:
    RecyclerView mMessagesListView;
    EditText mTypingEditText;
    ImageButton mSendMessageButton;
    private RelativeLayout mEditLayout;

    //data:
    MessagesAdapter mAdapter;

    /**
     * Assigned at the end of onCreateView; the send button's click listener reads it.
     */
    private GeolabTypeRightHelper mSuggestionsHelper;
    private RecyclerView mSuggestionsRecyclerView;


    public ChatFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Ties the NetworkHelper singleton to this fragment's lifetime: onCreateView reads it through
     * getInstance and it is reset here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        NetworkHelper.resetInstance();
    }

    /**
     * The arguments bundle is empty; it only makes sure the fragment has one.
     */
    public static ChatFragment newInstance() {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the view and wires every listener. mActivity and mSuggestionsHelper are assigned near
     * the end, which is safe because the listeners that use them only run after this method
     * returns.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        mAdapter = new MessagesAdapter();
        mMessagesListView = view.findViewById(R.id.messagesListView);
        mMessagesListView.setLayoutManager(llm);
        mMessagesListView.setAdapter(mAdapter);
        // Keeps the newest message visible when the list's height shrinks, for example when the
        // soft keyboard opens.
        mMessagesListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a shrinking bottom edge triggers the scroll; growing or unchanged layouts
                // are ignored.
                if (bottom < oldBottom) {
                    // Posted with a 100 ms delay, so the scroll runs after the current layout pass
                    // instead of inside it.
                    mMessagesListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The empty-list check avoids scrolling to position -1.
                            if (mMessagesListView.getAdapter().getItemCount() > 0) {
                                mMessagesListView.smoothScrollToPosition(mMessagesListView.getAdapter().getItemCount() - 1);
                            }
                        }
                    }, 100);
                }
            }
        });

        mEditLayout = view.findViewById(R.id.write_interface_ll);
        mTypingEditText = view.findViewById(R.id.typingEditText);
        // Touching the message list hides the keyboard.
        mMessagesListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event unconsumed, so the list still scrolls.
                hideKeyboard(v);
                return false;
            }
        });
        mSendMessageButton = view.findViewById(R.id.sendButton);
        mSendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected suggestion is serialized before onMessageSent is called, so what is
                // sent is the suggestion chosen for this text.
                String validSuggestion = null;
                if (mSuggestionsHelper.getSelectedSuggestion() != null) {
                    validSuggestion = mSuggestionsHelper.getSelectedSuggestion().toJson();
                }

                // The trimmed text is handed to the activity as it is, even when it is empty.
                String msg = mTypingEditText.getText().toString().trim();
                mActivity.sendMessage(msg, validSuggestion);
                mSuggestionsHelper.onMessageSent();
                // The box is cleared only after the message and suggestion have been passed on.
                mTypingEditText.setText(null);
            }
        });

        //warn the user if the socket is not connected:
        mActivity = (ChatBasicActivity) getActivity();
        // mActivity is assigned just above, before this connection check uses it. When the socket
        // is down, a snackbar warns the user as soon as the view is created.
        if (!NetworkHelper.getInstance(mActivity).isConnected()) {
            mActivity.showSnackBar(
                    mActivity.getResources().getString(R.string.chat_connection_closed),
                    null,
                    true);
        }

        //TypeRight suggestions
        mSuggestionsRecyclerView = view.findViewById(R.id.typeRightSuggestionsRecyclerView);
        // Attaches the suggestions helper to the same text box that the send button reads.
        mSuggestionsHelper = new GeolabTypeRightHelper(getActivity(), mTypingEditText, mSuggestionsRecyclerView);

        return view;
    }

    /**
     * Hides the soft keyboard using the window token of the given view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Holder for incoming messages: the base views plus the sender name and a container for reply
     * buttons.
     */
    class ChatMessageReceivedViewHolder extends ChatMessageViewHolder {
        TextView displayNameTv;
        LinearLayout buttonsContainerLl;
        public ChatMessageReceivedViewHolder(View itemView) {
            super(itemView);
            displayNameTv = itemView.findViewById(R.id.display_name_tv);
            buttonsContainerLl = itemView.findViewById(R.id.buttons_container);
        }
    }

    /**
     * Holder for outgoing messages and base of the received holder: the text container, the text
     * and the time.
     */
    class ChatMessageViewHolder extends RecyclerView.ViewHolder {
        LinearLayout msgContainerLl;
        TextView msgTextTv;
        TextView msgTimeTv;

        public ChatMessageViewHolder(View itemView) {
            super(itemView);
            msgContainerLl = itemView.findViewById(R.id.message_text_container);
            msgTextTv = itemView.findViewById(R.id.message_text_tv);
            msgTimeTv = itemView.findViewById(R.id.message_time_tv);
        }
    }


    //------------------------------ Adapter related: ------------------------------
    private class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View-type codes returned by getItemViewType and switched on in onCreateViewHolder.
         */
        public static final int CHAT_MESSAGE_SENT     = 0;
        public static final int CHAT_MESSAGE_RECEIVED = 1;
        /**
         * Text longer than this many characters stacks the time below the text. For example, a
         * 16-character text goes vertical, while a 15-character text keeps the time beside it.
         */
        private static final int MESSAGE_ON_SINGLE_LINE_CHARS_LIMIT = 15;

        /**
         * The adapter's only message list, kept in insertion order; getMessages returns it
         * directly, not a copy.
         */
        private ArrayList<ChatMessage> messages;
        /**
         * Highest position that has already been animated in; -1 means none yet.
         */
        private int lastShownPosition;
        /**
         * Set through notifyDataSetChanged(boolean) and kept until the next call changes it.
         */
        private boolean animationEnabled;

        public void setAnimationEnabled(boolean animationEnabled) {
            this.animationEnabled = animationEnabled;
        }

        public MessagesAdapter() {
            messages = new ArrayList<>();
            lastShownPosition = -1;
            animationEnabled = true;
        }

        public ArrayList<ChatMessage> getMessages() {
            return messages;
        }

        public MessagesAdapter getAdapter() {
            return mAdapter;
        }

        /**
         * Resets lastShownPosition too, so a reloaded list animates in again from the top.
         */
        public synchronized void clearMessages() {
            messages.clear();
            lastShownPosition = -1;
        }

        /**
         * Appends without notifying the RecyclerView; the caller must call notifyDataSetChanged
         * afterwards.
         */
        public synchronized void addMessage(ChatMessage chatMessage) {
            messages.add(chatMessage);
        }

        /**
         * Changes the state of the first message with a matching id and returns it. Returns null
         * for a null id or when nothing matches.
         */
        public synchronized ChatMessage updateMessageState(String messageId, ChatMessage.State newState) {
            if (messageId == null) return null;

            for (ChatMessage msg : messages) {
                if (messageId.equals(msg.getMessageId())) {
                    msg.setState(newState);
                    return msg;
                }
            }

            return null;
        }

        /**
         * Sets the receipt on the first message with a matching id. If that message is in the Sent
         * state, every earlier message whose receipt is still None is marked Received. For
         * example, with messages at t=10 and t=20 both None and a receipt for t=30, all three are
         * returned, in the order t=30, t=10, t=20. Returns an empty list when no id matches and
         * null for a null id.
         */
        public synchronized List<ChatMessage> updateDeliveryReceipt(String messageId, ChatMessage.DeliveryReceipt deliveryReceipt) {
            if (messageId == null) return null;

            ChatMessage deliveryReceiptMessage = null;
            List<ChatMessage> messagesToUpdate = new ArrayList<>();
            for (ChatMessage msg : messages) {
                if (messageId.equals(msg.getMessageId())) {
                    msg.setDeliveryReceipt(deliveryReceipt);
                    messagesToUpdate.add(msg);
                    deliveryReceiptMessage = msg;
                    break;
                }
            }
            // Earlier messages are judged only by timestamp, whatever their own state is.
            if (deliveryReceiptMessage != null) {
                for (ChatMessage msg : messages) {
                    if (msg != null && msg.getTimestamp() < deliveryReceiptMessage.getTimestamp() &&
                            deliveryReceiptMessage.getState() == ChatMessage.State.Sent) {
                        // Messages that already have a receipt keep it and are not added to the
                        // result again.
                        if (msg.getDeliveryReceipt() == ChatMessage.DeliveryReceipt.None) {
                            msg.setDeliveryReceipt(ChatMessage.DeliveryReceipt.Received);
                            messagesToUpdate.add(msg);
                        }
                    }
                }
            }
            return messagesToUpdate;
        }

        /**
         * Inflates the sent or received layout chosen by getItemViewType.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v;
            switch (viewType) {
                case CHAT_MESSAGE_RECEIVED:
                    v = li.inflate(R.layout.view_chat_item_received, parent, false);
                    return new ChatMessageReceivedViewHolder(v);
                case CHAT_MESSAGE_SENT:
                    v = li.inflate(R.layout.view_chat_item_sent, parent, false);
                    return new ChatMessageViewHolder(v);
                default:
                    return null;
            }
        }

        /**
         * Fills a holder from the message at this position. Received holders get sender, HTML
         * rendering, buttons and a left slide-in; sent holders get a status icon and a right
         * slide-in. Null messages leave the holder as it is.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ChatMessage chatMessage = messages.get(position);
            if (chatMessage == null) return;
            if (holder instanceof ChatMessageViewHolder) {
                ChatMessageViewHolder messageHolder = (ChatMessageViewHolder) holder;

                if (chatMessage.getText() != null) {
                    // Chooses a vertical or horizontal layout from the text length against
                    // MESSAGE_ON_SINGLE_LINE_CHARS_LIMIT.
                    if (chatMessage.getText().length() > MESSAGE_ON_SINGLE_LINE_CHARS_LIMIT) {
                        messageHolder.msgContainerLl.setOrientation(LinearLayout.VERTICAL);
                    } else {
                        messageHolder.msgContainerLl.setOrientation(LinearLayout.HORIZONTAL);
                    }

                    messageHolder.msgTextTv.setText(chatMessage.getText());
                    // Turns web URLs in the plain text into clickable links.
                    Linkify.addLinks(messageHolder.msgTextTv, Linkify.WEB_URLS);
                }

                // The time is set only when DateUtils can format the timestamp.
                if (DateUtils.getHourMinutesString(chatMessage.getTimestamp()) != null) {
                    messageHolder.msgTimeTv.setText(DateUtils.getHourMinutesString(chatMessage.getTimestamp()));
                }

                if (holder instanceof ChatMessageReceivedViewHolder) {
                    ChatMessageReceivedViewHolder receivedHolder = (ChatMessageReceivedViewHolder)holder;
                    // For Xml-format messages, the plain text set above is replaced by the HTML
                    // rendering, using the legacy mode flag on API 24 and newer.
                    if (chatMessage.getTextFormat() == ChatMessage.TextFormat.Xml) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                            messageHolder.msgTextTv.setText(Html.fromHtml(chatMessage.getText(), Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            messageHolder.msgTextTv.setText(Html.fromHtml(chatMessage.getText()));
                        }
                    }

                    if (chatMessage.getSenderDisplayName() != null) {
                        receivedHolder.displayNameTv.setText(chatMessage.getSenderDisplayName());
                    }

                    // Received messages never show a status icon next to the time.
                    messageHolder.msgTimeTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                    if (chatMessage.getButtons() != null && ! chatMessage.getButtons().isEmpty()) {
                        receivedHolder.buttonsContainerLl.setVisibility(View.VISIBLE);
                        // Holders are recycled, so old buttons are removed first; otherwise
                        // buttons from an earlier message would pile up.
                        receivedHolder.buttonsContainerLl.removeAllViews();
                        for (String buttonName : chatMessage.getButtons()) {
                            Button button = getClickableButton(buttonName);
                            receivedHolder.buttonsContainerLl.addView(button);
                        }
                    } else {
                        receivedHolder.buttonsContainerLl.setVisibility(View.GONE);
                    }

                    // Animation needs both the adapter flag and the activity setting to be on.
                    if (animationEnabled && mActivity.withAnimations()) {
                        setAnimation(holder.itemView, position, R.anim.slide_in_left);
                    }
                } else {
                    // -1 comes only from a null message and skips the icon and the animation. 0
                    // clears the drawable.
                    int statusIconRes = getMessageStatusIconRes(chatMessage);
                    if (statusIconRes == -1) return;

                    // Puts the status icon to the right of the time, padded by the standard 4dp
                    // margin.
                    messageHolder.msgTimeTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, statusIconRes, 0);
                    int iconMargin = mActivity.getResources().getDimensionPixelSize(
                            R.dimen.margin_standard_4dp);
                    messageHolder.msgTimeTv.setCompoundDrawablePadding(iconMargin);
                    if (animationEnabled && mActivity.withAnimations()) {
                        setAnimation(holder.itemView, position, R.anim.slide_in_right);
                    }
                }

            }
        }

        /**
         * Stops any running slide-in, so a detached view is not reused in the middle of an
         * animation.
         */
        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            holder.itemView.clearAnimation();
        }

        /**
         * Only messages in the Incoming state use the received layout; null and every other state
         * use the sent layout.
         */
        @Override
        public int getItemViewType(int position) {
            ChatMessage textMessage = messages.get(position);
            if (textMessage != null && textMessage.getState() == ChatMessage.State.Incoming) {
                return CHAT_MESSAGE_RECEIVED;
            } else {
                return CHAT_MESSAGE_SENT;
            }
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        /**
         * Maps the send state to an icon: waiting for Sending, a double check for Sent with a
         * Received receipt, a single check for other Sent messages, and fail for Failed. Any other
         * state returns 0, which means no drawable.
         */
        private int getMessageStatusIconRes(ChatMessage m) {
            if (m == null) return -1;
            switch (m.getState()) {
                case Sending:
                    return R.drawable.msg_wait;
                case Sent:
                    if (m.getDeliveryReceipt() == ChatMessage.DeliveryReceipt.Received) {
                        return R.drawable.msg_check2;
                    } else {
                        return R.drawable.msg_check;
                    }
                case Failed:
                    return R.drawable.msg_fail;
            }
            return 0;
        }

        /**
         * Builds a reply button whose click sends its own label as a message with no suggestion.
         */
        private Button getClickableButton(String text) {
            LayoutInflater li = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; it is added to the buttons container by onBindViewHolder.
            Button button = (Button)li.inflate(R.layout.fragment_chat_button, null);
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.sendMessage(text, null);
                }
            });
            return button;
        }

        /**
         * Animates each position at most once, moving forward. With lastShownPosition at 4,
         * binding 3 does nothing, and binding 5 animates and raises it to 5, so scrolling back up
         * never replays the animation.
         */
        private void setAnimation(View viewToAnimate, int position, int animationId) {
            if (animationId > 0 && position > lastShownPosition) {
                Animation animation = AnimationUtils.loadAnimation(mActivity, animationId);
                viewToAnimate.startAnimation(animation);
                lastShownPosition = position;
            }
        }

    }


    //---------------------------------- Helpers -----------------------------------

    public boolean isConnected() {
        // Returns false before onCreateView has set mActivity.
        if (mActivity != null) {
            return mActivity.isConnected();
        }
        return false;
    }

    /**
     * May be null before onCreateView has run.
     */
    public GeolabTypeRightHelper getSuggestionsHelper() {
        return mSuggestionsHelper;
    }

    /**
     * Neither this nor addMessage redraws the list; follow them with notifyDataSetChanged.
     */
    public void clearMessages() {
        mAdapter.clearMessages();
    }

    public void addMessage(ChatMessage message) {
        mAdapter.addMessage(message);
    }

    /**
     * The animation choice stays in effect for later binds until the next call.
     */
    public void notifyDataSetChanged(boolean withAnimation) {
        mAdapter.setAnimationEnabled(withAnimation);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Jumps to the last message without animation; it does nothing before the view exists.
     */
    public void scrollToEnd() {
        if (mMessagesListView != null && mAdapter != null) {
            mMessagesListView.scrollToPosition(mAdapter.getMessages().size() - 1);
        }
    }

    /**
     * Returns the updated message, or null; the caller must still notify the adapter to redraw it.
     */
    public ChatMessage updateMessageState(String messageId, ChatMessage.State newState) {
        return mAdapter.updateMessageState(messageId, newState);
    }

    /**
     * Returns every message whose receipt changed, so the caller can refresh them.
     */
    public List<ChatMessage> updateDeliveryReceipt(String messageId, ChatMessage.DeliveryReceipt deliveryReceipt) {
        return mAdapter.updateDeliveryReceipt(messageId, deliveryReceipt);
    }

    /**
     * Disabling also hides the whole input row, not just its controls.
     */
    public void enableEditInterface(boolean enabled) {
        mTypingEditText.setEnabled(enabled);
        mSendMessageButton.setEnabled(enabled);
        if (enabled) {
            mEditLayout.setVisibility(View.VISIBLE);
        } else {
            mEditLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shifts the list's bottom margin by the snackbar height so the last message is not covered.
     * Calls must come in shown/hidden pairs: a margin of 8 becomes 56 with a 48-pixel snackbar and
     * goes back to 8 when it hides.
     */
    public void onSnackBarVisibilityChanged(int snackBarHeight, boolean displayed) {
        // Zero or negative heights leave the margin unchanged.
        if (snackBarHeight > 0) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mMessagesListView.getLayoutParams();
            int bottomMargin = params.bottomMargin;

            if (displayed) {
                bottomMargin += snackBarHeight;
            } else {
                bottomMargin -= snackBarHeight;
            }

            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottomMargin);
            mMessagesListView.setLayoutParams(params);
        }
    }

    /**
     * Writes the chat as an HTML document to cache/share/fileName, replacing any earlier file of
     * that name, and returns it. The raw template supplies the opening markup, then one list item
     * per message is appended, and the document is closed with body and html end tags. Returns
     * null when creating, flushing or closing the writer fails.
     */
    public File getHtmlFile(String fileName) {
        try {
            // Makes sure the share subdirectory of the cache exists before the file is created in
            // it.
            File dir = new File(mActivity.getCacheDir(), "share");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File chatHtmlFile = new File(dir, fileName);
            FileWriter fw = new FileWriter(chatHtmlFile);

            // html first holds each template line while reading, then the whole template with a
            // newline after every line.
            String html = null;
            try (InputStream resource = getResources().openRawResource(R.raw.share_chat);
                 BufferedReader buffreader = new BufferedReader(new InputStreamReader(resource))) {
                StringBuilder string = new StringBuilder();
                while ((html = buffreader.readLine()) != null) {
                    string.append(html).append("\n");
                }
                html = string.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Reads the adapter's live list directly, so the export reflects the messages as they
            // are at this moment.
            List<ChatMessage> chatMessagesForShare = mAdapter.getMessages();
            if (!chatMessagesForShare.isEmpty()) {
                //open chat list tag:
                html += "<ul class=\"chat\">\n";

                // Null entries are skipped, as in the list view.
                for (ChatMessage chatMessage : chatMessagesForShare) {
                    if (chatMessage != null) {
                        String incomingOrOutgoingTag, senderDisplayName;
                        // The class name for each item comes from string resources. Outgoing
                        // messages always show a fixed display name in place of a sender.
                        if (chatMessage.getState() == ChatMessage.State.Incoming) {
                            incomingOrOutgoingTag = getString(R.string.share_chat_html_incoming_msg_tag);
                            senderDisplayName = chatMessage.getSenderDisplayName();
                        } else {
                            incomingOrOutgoingTag = getString(R.string.share_chat_html_outgoing_msg_tag);
                            senderDisplayName = getActivity().getString(R.string.share_chat_not_auth_display_name);
                        }

                        //message container li tag start:
                        html += "<li class=\"message " + incomingOrOutgoingTag + "\">";

                        //sender tag and name:
                        html += "<div class=\"messageDate\"><p class=\"senderName\">"
                                + TextUtils.htmlEncode(String.valueOf(senderDisplayName))
                                + "</p>";

                        //time tag:
                        if (DateUtils.getDateHourMinuteString(chatMessage.getTimestamp()) != null) {
                            // The date paragraph is written only when the timestamp can be
                            // formatted; the surrounding div is written either way.
                            html += "<p>" + DateUtils.getDateHourMinuteString(chatMessage.getTimestamp())
                                    + "</p>";
                        }

                        //close div for datetime tag
                        html += "</div>";

                        // Messages without text get no text block, so their buttons are left out
                        // as well.
                        if (chatMessage.getText() != null) {
                            //message text and buttons:
                            html += "<div class=\"messageText\"><p>" + getShareMessageText(chatMessage) + "</p>";

                            //add buttons tags if they exist:
                            if (chatMessage.getButtons() != null && ! chatMessage.getButtons().isEmpty()) {
                                //open buttons list tag
                                html += "<ul>";

                                //list buttons tags
                                for (int i=0, len = chatMessage.getButtons().size(); i < len; i++) {
                                    // Button labels are HTML-encoded and listed in order under the
                                    // message text.
                                    html += "<li>"+TextUtils.htmlEncode(String.valueOf(chatMessage.getButtons().get(i)))+"</li>";
                                }

                                //close buttons list tag
                                html += "</ul>";
                            }
                            //close text tag
                            html += "</div>";
                        }

                        //message status tag:
                        if (chatMessage.getState() != ChatMessage.State.Incoming) {
                            // Only outgoing messages get a status element, with its class named by
                            // getMessageStatusString.
                            String messageStatusClass = getMessageStatusString(chatMessage);
                            html += "<div class=\"messageStatus " + messageStatusClass + "\"></div>";
                        }

                        //close current message container li tag:
                        html += "</li>\n";
                    }
                }

                //close chat list tag:
                html += "\n</ul>";
            }
            // Closes the body and html tags that the template leaves open.
            html += "\n</body></html>";

            // A failed write is only logged; the file is still flushed, closed and returned.
            try {
                fw.write(html);
            } catch (IOException e) {
                e.printStackTrace();
            }

            fw.flush();
            fw.close();

            return chatHtmlFile;
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException from creating, flushing or closing the writer makes the method
            // return null.
            return null;
        }
    }

    /**
     * Produces HTML-safe message text. Xml text is parsed into a Spanned and serialized again, so
     * only markup that Html can represent survives; plain text is HTML-encoded. Callers pass only
     * messages with non-null text.
     */
    private String getShareMessageText(ChatMessage chatMessage) {
        if (chatMessage.getTextFormat() == ChatMessage.TextFormat.Xml) {
            Spanned spanned;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spanned = Html.fromHtml(chatMessage.getText(), Html.FROM_HTML_MODE_LEGACY);
            } else {
                spanned = Html.fromHtml(chatMessage.getText());
            }
            return Html.toHtml(spanned);
        }
        return TextUtils.htmlEncode(chatMessage.getText());
    }

    /**
     * Mirrors the icon mapping of getMessageStatusIconRes as CSS class names taken from string
     * resources. A null message gives an empty class, and states outside the switch fall back to
     * the pending class.
     */
    private String getMessageStatusString(ChatMessage msg) {
        if (msg == null) return "";

        switch (msg.getState()) {
            case Sending:
                return getString(R.string.share_chat_html_pending_status_tag);
            case Sent:
                if (msg.getDeliveryReceipt() == ChatMessage.DeliveryReceipt.Received) {
                    return getString(R.string.share_chat_html_received_status_tag);
                } else {
                    return getString(R.string.share_chat_html_sent_status_tag);
                }
            case Failed:
                return getString(R.string.share_chat_html_failed_status_tag);
        }
        return getString(R.string.share_chat_html_pending_status_tag);
    }

}
