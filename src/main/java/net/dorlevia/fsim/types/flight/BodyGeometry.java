package net.dorlevia.fsim.types.flight;

/** Geometry and force state of a blade. */
public final class BodyGeometry {
    /** Local coordinate of its position in its parent. */
    public net.dorlevia.fsim.types.vecmath.vector pivot;
    /** Position of the object. */
    public net.dorlevia.fsim.types.vecmath.vector rootPosition = new net.dorlevia.fsim.types.vecmath.vector();
    /** Velocity of the object. */
    public net.dorlevia.fsim.types.vecmath.vector rootVelocity = new net.dorlevia.fsim.types.vecmath.vector();
    /** Acceleration of the object. */
    public net.dorlevia.fsim.types.vecmath.vector rootAcceleration = new net.dorlevia.fsim.types.vecmath.vector();
    /** Force resulting from this object. */
    public net.dorlevia.fsim.types.vecmath.vector force = new net.dorlevia.fsim.types.vecmath.vector();
    /** Torque resulting from this object. */
    public net.dorlevia.fsim.types.vecmath.vector torque = new net.dorlevia.fsim.types.vecmath.vector();
    /** Geometry coefficients. */
    public float[] coefficients;
    /**
     * Scalar results for this blade; none are initialised, so they start at zero.
     */
    public float inertia;
    public float lift;
    public float drag;
    public net.dorlevia.fsim.types.vecmath.vector normal;
    public net.dorlevia.fsim.types.vecmath.vector tangent;
    public net.dorlevia.fsim.types.vecmath.vector bitangent;
    public float energy;

    /**
     * The constructor allocates the vectors left null by their declarations, so every vector field
     * is non-null after construction while coefficients stays null.
     */
    public BodyGeometry() {
        pivot = new net.dorlevia.fsim.types.vecmath.vector();
        normal = new net.dorlevia.fsim.types.vecmath.vector();
        tangent = new net.dorlevia.fsim.types.vecmath.vector();
        bitangent = new net.dorlevia.fsim.types.vecmath.vector();
    }
}
