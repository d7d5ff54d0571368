package com.jalletec.appmail.mail.activity;

import com.jalletec.appmail.mail.ApplicationComponent;

import dagger.Component;

/**
 * This component enables injection into the Chat Activity.
 */
@ActivityScope
@Component(dependencies = ApplicationComponent.class,
        modules = ActivityModule.class)
public interface ChatActivityComponent {
    /**
     * This is the only injection target of this component, and ChatActivity calls it from
     * onCreate.
     */
    void inject(ChatActivity target);


}
