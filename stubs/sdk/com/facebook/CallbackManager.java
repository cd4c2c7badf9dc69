// Stand-in for the Facebook SDK's CallbackManager: the stand-in login never goes through an
// activity result, so no result is ever handled here.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /**
     * Returns true if the result was a Facebook one and was handled.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
