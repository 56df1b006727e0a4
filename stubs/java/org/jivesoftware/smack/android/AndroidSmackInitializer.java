/*
 * Stand-in for Smack's Android module (smack-android 4.1.0-alpha3 is not served): the optional
 * startup class that Smack loads by this name, giving Smack a host name verifier and a Base64
 * encoder on Android.
 */
package org.jivesoftware.smack.android;

import android.util.Base64;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.initializer.SimpleSmackInitializer;

import java.util.Collections;
import java.util.List;

public class AndroidSmackInitializer extends SimpleSmackInitializer {

    @Override
    public List<Exception> initialize() {
        SmackConfiguration.setDefaultHostnameVerifier(new DefaultHostnameVerifier());
        org.jivesoftware.smack.util.stringencoder.Base64.setEncoder(
                new org.jivesoftware.smack.util.stringencoder.Base64.Encoder() {
            @Override
            public byte[] decode(String string) {
                return Base64.decode(string, Base64.NO_WRAP);
            }

            @Override
            public byte[] decode(byte[] input, int offset, int length) {
                return Base64.decode(input, offset, length, Base64.NO_WRAP);
            }

            @Override
            public String encodeToString(byte[] input, int offset, int length) {
                return Base64.encodeToString(input, offset, length, Base64.NO_WRAP);
            }

            @Override
            public byte[] encode(byte[] input, int offset, int length) {
                return Base64.encode(input, offset, length, Base64.NO_WRAP);
            }
        });
        return Collections.emptyList();
    }
}
