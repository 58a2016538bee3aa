/*
 * Runnable that shows a long toast saying the replay could not be loaded, then finishes the
 * renderer's activity.
 */
package com.a.a.orbiter;

import android.widget.Toast;

import net.dorlevia.fsim.R;

final class ReplayLoadFailure implements Runnable {
    ReplayLoadFailure(FsimRenderer renderer) {
    }

    @Override
    public final void run() {
        Toast.makeText(FsimRenderer.activity, FsimRenderer.activity.getString(R.string.replay_could_not_load), 1).show();
        FsimRenderer.activity.finish();
    }
}
