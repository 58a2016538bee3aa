/*
 * Preallocates a replay store of 1800 replayState samples and a 600-slot positions array. It adds
 * 450 smoke replay states only when the maximum heap exceeds a threshold from Settings2. The index
 * and counter fields are public and start at zero.
 */
package net.dorlevia.fsim.types.flight;

import android.util.Log;

import net.dorlevia.fsim.Settings2;
import net.dorlevia.fsim.types.vecmath.vector;

public final class replayType {

    public static final String TAG = "replayType";

    public int replayStartIndex;
    public int smokeReplayIndex;

    public int replayTimeTicks;

    public float replayPercentage;

    public vector[] positions;

    static final int REPLAY_STATE_COUNT = 1800;
    public replayState[] replay;

    static final int SMOKE_REPLAY_STATE_COUNT = 450;
    public smokeParticlesReplayState[] smokeReplay;

    static final int POSITION_COUNT = 600;

    public int replayIndex;

    public int roundRobin;

    public replayType() {
        // Only the array is created here; its 600 entries stay null.
        positions = new vector[POSITION_COUNT];
        
        replay = new replayState[REPLAY_STATE_COUNT];
        
        // Smoke replay buffers are only allocated when the heap is large enough.
        if (Runtime.getRuntime().maxMemory() > Settings2.getInstance().smokeReplayMinMemory) {
            smokeReplay = new smokeParticlesReplayState[SMOKE_REPLAY_STATE_COUNT];
        
            for (int i = 0; i < smokeReplay.length; i++) {
                smokeReplay[i] = new smokeParticlesReplayState();
            }
        }else{
        	 // On this branch smokeReplay stays null, so any code reading it must check for null
        	 // first.
        	 Log.w(TAG, "To view Memory to init smoke replay");
        }

        for (int i = 0; i < replay.length; i++) {
            replay[i] = new replayState();
            replay[i].soundFile = null;
        }
    }
}
