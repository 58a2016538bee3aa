/*
 * Keeps three fixed pools of 80 smoke particles, for left, right and nose, and pairs each pool
 * index for index with a pool of 80 point sprites. Flags switch each source and smoke overall on
 * or off.
 */
package net.dorlevia.fsim.types.flight;

import com.lannonia.gl.PointSprite;

public final class SmokeParticles {
    public SmokeParticle[] leftParticles;
    public SmokeParticle[] rightParticles;
    public SmokeParticle[] noseParticles;

    public PointSprite[] leftSprites;
    public PointSprite[] rightSprites;
    public PointSprite[] noseSprites;

    public boolean leftEnabled;

    public boolean rightEnabled;

    public boolean noseEnabled;

    public boolean smokeEnabled;

    public SmokeParticles() {
        leftParticles = new SmokeParticle[80];
        rightParticles = new SmokeParticle[80];
        noseParticles = new SmokeParticle[80];
        leftSprites = new PointSprite[80];
        rightSprites = new PointSprite[80];
        noseSprites = new PointSprite[80];

        // One loop fills all six arrays, so every slot holds an object and the particle and sprite
        // at the same index are created together.
        for (int i = 0; i < 80; i++) {
            leftParticles[i] = new SmokeParticle();
            rightParticles[i] = new SmokeParticle();
            noseParticles[i] = new SmokeParticle();
            leftSprites[i] = new PointSprite();
            rightSprites[i] = new PointSprite();
            noseSprites[i] = new PointSprite();
        }
    }
}
