/*
 * Subclasses the AndroidX FileProvider unchanged, giving the library a provider class of its own.
 */
package com.jalletec.chatlibrary.provider;

import androidx.core.content.FileProvider;

public class ChatLibFileProvider extends FileProvider {
}
