package com.jalletec.appmail.mail.activity;

import android.app.Activity;
import android.content.Intent;

import dagger.Module;
import dagger.Provides;

/**
 * Stand-in for the mail app's per-activity Dagger module: it provides the activity and the
 * intent it was built with.
 */
@Module
public class ActivityModule {

    private final Activity mActivity;
    private final Intent mIntent;

    public ActivityModule(Activity activity, Intent intent) {
        mActivity = activity;
        mIntent = intent;
    }

    @Provides
    Activity provideActivity() {
        return mActivity;
    }

    @Provides
    Intent provideIntent() {
        return mIntent;
    }
}
