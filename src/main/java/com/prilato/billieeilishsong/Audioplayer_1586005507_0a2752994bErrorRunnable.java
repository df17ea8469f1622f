/*
 * Removes dialog 3 from the Audio547317 activity it holds and shows a long toast saying the track
 * info could not be retrieved.
 */
package com.prilato.billieeilishsong;

import android.widget.Toast;

final class Audioplayer_1586005507_0a2752994bErrorRunnable implements Runnable {

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1586005507_0a2752994bErrorRunnable(Audio547317 activity) {
        owner = activity;
    }

    private final Audio547317 owner;
}
