package com.jalletec.appmail;

import android.app.Application;

import com.jalletec.appmail.mail.ApplicationComponent;

/**
 * Stand-in for the mail app's Application class (the host program, not rebuilt here): it holds
 * the application's Dagger component and the animation setting that ChatActivity reads.
 */
public class K9 extends Application {

    private final ApplicationComponent mComponent = new ApplicationComponent() {
    };

    public ApplicationComponent getComponent() {
        return mComponent;
    }

    public static boolean showAnimations() {
        return true;
    }
}
