/*
 * Hosts the customer care chat screen on top of ChatBasicActivity. onCreate injects dependencies,
 * reads an optional section from the launching intent and records a screen view before the
 * superclass sets up the chat. When the chat library asks for activation data, it fetches the
 * session data with an uncached Volley GET, shows the session title in the action bar when there
 * is one, and hands the section, session data and device language to the listener.
 */
package com.jalletec.appmail.mail.activity;

import android.content.Intent;
import android.os.Bundle;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalletec.appmail.K9;
import com.jalletec.appmail.R;
import com.jalletec.appmail.mail.ApplicationComponent;
import com.jalletec.appmail.mail.analytics.LogManager;
import com.jalletec.chatlibrary.CustomerCareChatController;
import com.jalletec.chatlibrary.directline.ChatBotManager;
import com.jalletec.chatlibrary.model.SessionData;
import com.jalletec.chatlibrary.model.UserInfo;
import com.jalletec.chatlibrary.ui.ChatBasicActivity;
import com.jalletec.chatlibrary.util.CustomerCareUtils;

import java.util.Locale;

import javax.net.ssl.SSLException;

/**
 * Main activity for the chat.
 */

public class ChatActivity extends ChatBasicActivity {

    /**
     * Intent extra key under which callers pass the chat section; it is read once, in onCreate.
     */
    public static final String KEY_SECTION = "section";
    /**
     * Stays null when the intent has no section, and is passed on unchanged to the activation
     * listener.
     */
    private String mSection;
    /**
     * Created on the first activation and reused afterwards, so repeated activations share one
     * queue.
     */
    private RequestQueue mRequestQueue;

    // Asked again on every activation, so a reactivation sees the session's current status.
    @Override
    public void getActivationData(final CustomerCareChatController.ActivationDataListener listener) {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        // On failure, only a NoConnectionError whose cause is an SSLException maps to
        // ERROR_SSL_EXCEPTION; any other error is ERROR_UNSPECIFIED, both with the same localized
        // message.
        StringRequest request = new StringRequest(Request.Method.GET, getString(R.string.customer_care_session_url),
                response -> {
                    SessionData sessionData = CustomerCareUtils.getSessionDataFromJson(response);
                    // Without an action bar there is no title view; an empty title leaves the
                    // generic name as the interlocutor of a shared chat.
                    if (mActionBarTitle != null) {
                        mActionBarTitle.setText(sessionData.title);
                    }
                    // The language is the bare code of the default locale, e.g. "it" for Italian;
                    // a new empty UserInfo is sent each time.
                    listener.onActivationDataAvailable(mSection, sessionData, Locale.getDefault().getLanguage(), new UserInfo());
                },
                error -> listener.onError(error instanceof NoConnectionError && error.getCause() instanceof SSLException
                                ? ChatBotManager.ERROR_SSL_EXCEPTION : ChatBotManager.ERROR_UNSPECIFIED,
                        getString(R.string.error_unable_to_connect)));
        // With caching off, each activation goes to the server instead of reusing an earlier
        // response.
        request.setShouldCache(false);
        mRequestQueue.add(request);
    }

    @Override
    public boolean withAnimations() {
        return K9.showAnimations();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate, so the fields are set when the base class starts.
        // The module gets a new empty Intent, not the launching one.
        buildDaggerComponent(new Intent());

        // A null intent or a missing extra leaves mSection as it was.
        if (getIntent() != null && getIntent().getStringExtra(KEY_SECTION) != null) {
            mSection = getIntent().getStringExtra(KEY_SECTION);
        }

        LogManager.getInstance().trackView(getString(R.string.chat_home), getString(R.string.content_group_CHAT));

        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the activity component from the application's component and injects this activity;
     * the given intent goes only to ActivityModule.
     */
    private void buildDaggerComponent(Intent intent) {
        K9 application = (K9) this.getApplicationContext();
        ApplicationComponent applicationComponent = application.getComponent();
        // The activity component depends on the application component, so the cast above only
        // holds while the application class is K9.
        DaggerChatActivityComponent.builder()
                .applicationComponent(applicationComponent)
                .activityModule(new ActivityModule(this, intent))
                .build()
                .inject(this);
    }
}
