// Stand-in for the Facebook Android SDK (login), written for running PayKwik here; it is not the real SDK.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // The stand-in LoginButton answers its callback at once, so no activity result is ours.
                    return false;
                }
            };
        }
    }
}
