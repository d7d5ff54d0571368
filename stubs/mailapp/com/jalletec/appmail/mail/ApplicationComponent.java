package com.jalletec.appmail.mail;

/**
 * Stand-in for the mail app's application-wide Dagger component, which ChatActivityComponent
 * depends on. The chat screen takes nothing from it.
 */
public interface ApplicationComponent {
}
