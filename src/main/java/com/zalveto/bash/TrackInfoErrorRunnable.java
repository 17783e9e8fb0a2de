/*
 * Shown when track info cannot be fetched: removes the activity's dialog 3, then shows a long
 * toast saying so.
 */
package com.zalveto.bash;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio465198 activity;

    TrackInfoErrorRunnable(Audio465198 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
