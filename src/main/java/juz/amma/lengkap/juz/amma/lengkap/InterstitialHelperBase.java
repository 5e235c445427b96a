/*
 * Listens for the audio service's state-change broadcast. When a Paused state arrives while
 * awaitingItem is set, it stores the broadcast's current item in the static currentItem and clears
 * the flag; these static fields are shared by every user of the class.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class InterstitialHelperBase {
    static boolean awaitingItem;
    static AudioItem currentItem;

    static AudioServiceReceiver audioReceiver;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "juz.amma.lengkap.juz.amma.lengkap.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateString = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.STATE");
                // A missing or unrecognized state extra makes valueOf throw, because Enum.valueOf
                // accepts only exact constant names.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                case Paused:
                    if (awaitingItem) {
                        currentItem = intent.getParcelableExtra("juz.amma.lengkap.juz.amma.lengkap.extra.CURRENT_ITEM");
                        awaitingItem = false;
                    }
                }
            }
        }
    }
}
