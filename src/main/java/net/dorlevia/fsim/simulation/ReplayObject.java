/*
 * Snapshots what a replay needs: the audio replay queues, chute timings and vertex data, scene
 * settings, replay mode and landing analysis, so that this state can be put back later. store()
 * reads these from Settings2, SimSettings and FsimRenderer, and restore() writes each one back to
 * the same place. A field added to one method therefore needs the matching step in the other.
 */
package net.dorlevia.fsim.simulation;

import java.util.Arrays;

import net.dorlevia.fsim.Def;
import net.dorlevia.fsim.Settings2;
import net.dorlevia.fsim.audio.effectReplayItem;
import net.dorlevia.fsim.audio.radioReplayItem;
import net.dorlevia.fsim.types.flight.analysis;
import net.dorlevia.fsim.types.flight.replayType;
import com.a.a.orbiter.FsimRenderer;

public final class ReplayObject {
	
	
	// effectHandler & radioHandler
	public effectReplayItem[] effectReplays;
	public radioReplayItem[] radioReplays;
	/**
	 * Item counts that belong with effectReplays and radioReplays; they are set only while 3D
	 * audio is on.
	 */
	public int effectReplayIndex;
	public int radioReplayIndex;
	
	// replay flight data
	public float deploymentTime;
	public float jettisonTime;
	public float[] preJettisonChuteVertexData;
	/**
	 * Mirrors chuteSystem.deployed.
	 */
	public boolean jettisonVerticesCopied;

	// replay settings
	public Def.Area area;
	public Def.TimeOfDay time;
	public Def.Clouds clouds;
	public replayType replay;
	public analysis analysis;
	
	
	public boolean noGuidance;
	public boolean noHud;

	/**
	 * restore() can only write back what the last store() captured. When 3D audio is off, the
	 * audio fields keep whatever they held before.
	 */
	public final void store() {
		Settings2 settings = Settings2.getInstance();
		SimSettings sim = SimSettings.getInstance();
		
		
		replay = sim.flightData.replay;

		// Store the effectHandler & radioHandler replays, if audio 3D is active
		if (Settings2.getInstance().audio3D) {
			// The audio arrays are kept by reference and not copied, unlike the chute vertex data.
			effectReplays = FsimRenderer.audioPlayer.effectReplay;
			effectReplayIndex = FsimRenderer.audioPlayer.effectCount;
			radioReplays = FsimRenderer.audioPlayer.radioReplay;
			radioReplayIndex = FsimRenderer.audioPlayer.radioCount;
		}

		deploymentTime = sim.flightData.chuteSystem.deployTime;
		jettisonTime = sim.flightData.chuteSystem.jettisonTime;
		if ( FsimRenderer.chuteVertexData != null ) {
			// Cloned so that later edits to the renderer's chute vertices leave the snapshot
			// alone. When the renderer has no vertex data, the previous snapshot data stays.
			preJettisonChuteVertexData = (float[])FsimRenderer.chuteVertexData.clone();
		}
		jettisonVerticesCopied = sim.flightData.chuteSystem.deployed;
		area = settings.area;
		time = settings.timeOfDay;
		clouds = settings.clouds;
		noGuidance = settings.landingFlagF;
		noHud = settings.landingFlagE;
		analysis = sim.flightData.landingAnalysis;
	}

	public final void restore() {
		Settings2 settings = Settings2.getInstance();
		SimSettings sim = SimSettings.getInstance();
		
		
		// Restore the replay value	
		sim.flightData.replay = replay;
		
		// Restore the effectHandler & radioHandler replays, if audio 3D is active
		if (Settings2.getInstance().audio3D) {
			FsimRenderer.audioPlayer.effectReplay = effectReplays;
			FsimRenderer.audioPlayer.effectCount = effectReplayIndex;
			FsimRenderer.audioPlayer.radioReplay = radioReplays;
			FsimRenderer.audioPlayer.radioCount = radioReplayIndex;
		}
		
		sim.flightData.chuteSystem.deployTime = deploymentTime;
		sim.flightData.chuteSystem.jettisonTime = jettisonTime;
		if (preJettisonChuteVertexData != null ) {
			// A fresh copy is handed out, so the same snapshot can be restored again unchanged.
			FsimRenderer.chuteVertexData = (float[])preJettisonChuteVertexData.clone();
		}
		sim.flightData.chuteSystem.deployed = jettisonVerticesCopied;
		settings.area = area;
		settings.timeOfDay = time;
		settings.clouds = clouds;
		settings.landingFlagF = noGuidance;
		settings.landingFlagE = noHud;
		sim.flightData.landingAnalysis = analysis;
	}

	@Override
	public final boolean equals(Object object) {
		// Equality compares the stored fields of two snapshots.
		if (this == object) {
			return true;
		}
		if (!(object instanceof ReplayObject)) {
			return false;
		}
		ReplayObject other = (ReplayObject) object;
		// Arrays are compared by content, and times by bit pattern, so two NaN times count as
		// equal.
		return effectReplayIndex == other.effectReplayIndex
				&& radioReplayIndex == other.radioReplayIndex
				&& Arrays.equals(effectReplays, other.effectReplays)
				&& Arrays.equals(radioReplays, other.radioReplays)
				&& Float.floatToIntBits(deploymentTime) == Float.floatToIntBits(other.deploymentTime)
				&& Float.floatToIntBits(jettisonTime) == Float.floatToIntBits(other.jettisonTime)
				&& Arrays.equals(preJettisonChuteVertexData, other.preJettisonChuteVertexData)
				&& jettisonVerticesCopied == other.jettisonVerticesCopied
				&& area == other.area
				&& time == other.time
				&& clouds == other.clouds
				&& sameObject(replay, other.replay)
				&& sameObject(analysis, other.analysis)
				&& noGuidance == other.noGuidance
				&& noHud == other.noHud;
	}

	/**
	 * Equality for the replay mode and the analysis that also accepts null.
	 */
	private static boolean sameObject(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public final int hashCode() {
		int result = 0;
		
		// The cast binds before the multiply, so times are cut to int first; 2.9 and 2.1 hash
		// alike. A null area, time, clouds or analysis throws, which is printed and leaves 0.
		try {
			result =
					effectReplayIndex * 1023
					+ radioReplayIndex * 254
					+ (int) deploymentTime * 13
					+ (int) jettisonTime * 3
					+ (preJettisonChuteVertexData == null ? 364758 : 857463)
					+ (jettisonVerticesCopied ? 8888 : 3333)
					+ area.name().hashCode() * 9
					+ time.name().hashCode() * 35
					+ clouds.name().hashCode() * 133
					+ (noGuidance ? 7777 : 2222)
					+ (noHud ? 9999 : 4444)
					+ analysis.hashCode();
			result &= ~0; 
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
}
