package net.dorlevia.fsim.types.flight;

/** Geometry and force state of a blade. */
public final class BodyGeometry {
    /** Local coordinate of its position in its parent. */
    public net.dorlevia.fsim.types.vecmath.vector pivot;
    /** Position of the object. */
    public net.dorlevia.fsim.types.vecmath.vector rootPosition = new net.dorlevia.fsim.types.vecmath.vector();
    /** Normal of the section at zero deflection. */
    public net.dorlevia.fsim.types.vecmath.vector restNormal = new net.dorlevia.fsim.types.vecmath.vector();
    /** Chord direction (tangent) of the section at zero deflection. */
    public net.dorlevia.fsim.types.vecmath.vector restTangent = new net.dorlevia.fsim.types.vecmath.vector();
    /** Point on the hinge line that the section turns about. */
    public net.dorlevia.fsim.types.vecmath.vector hingePoint = new net.dorlevia.fsim.types.vecmath.vector();
    /** Hinge axis that the section turns about. */
    public net.dorlevia.fsim.types.vecmath.vector hingeAxis = new net.dorlevia.fsim.types.vecmath.vector();
    /** Geometry coefficients. */
    public float[] coefficients;
    /**
     * Scalar results for this blade; none are initialised, so they start at zero.
     */
    public float momentArm;
    public float spanAspect;
    public float area;
    public net.dorlevia.fsim.types.vecmath.vector normal;
    public net.dorlevia.fsim.types.vecmath.vector tangent;
    public net.dorlevia.fsim.types.vecmath.vector bitangent;
    public float deflection;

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
