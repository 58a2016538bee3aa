/*
 * Records a full set of fixed-function OpenGL ES 1.1 render settings as plain fields holding
 * GLES11 constants, without making any GL calls itself. The constructor fills in defaults, and
 * copy transfers every field from one state to another, so a caller can keep a baseline state and
 * overwrite a working state from it.
 */
package com.lannonia.gl;

import android.opengl.GLES11;

import java.nio.ByteBuffer;

public final class RenderState {
    public Color color = new Color();
    public ColorMask colorMask;
    public boolean depthMask;
    public boolean lightingEnabled;
    public int depthFunc;
    public boolean depthTest;
    public int cullMode;
    public boolean cullEnabled;
    public int blendSrc;
    public int blendDst;
    public boolean blendEnabled;
    /**
     * One flag per light slot; the constructor creates four with only the first on, and copy
     * transfers as many entries as dst's array holds.
     */
    public boolean[] lightEnabled;
    public float alphaThreshold;
    public int texture;
    public int arrayBuffer;
    public int elementArrayBuffer;
    public ByteBuffer vertexData;
    public ByteBuffer extraData;
    public boolean textureEnabled;
    public boolean texCoordArray;
    public boolean normalArray;
    public boolean colorArray;
    public boolean pointSizeArray;
    public int vertexDimensions;
    public int texCoordSets;
    public float pointSize;
    public float pointAttenuationConstant;
    public float pointAttenuationLinear;
    public float pointAttenuationQuadratic;
    public float offsetX;
    public float offsetY;
    public boolean clipPlaneEnabled;
    /**
     * Final, so copy updates it in place through copyFrom instead of replacing the object.
     */
    public final Horizon clipPlane = new Horizon();
    public boolean stencilTestEnabled;
    public int stencilFunc;
    public int stencilRef;
    public int stencilMask;
    public int stencilFailOp;
    public int stencilDepthFailOp;
    public int stencilPassOp;
    public int lineWidth;
    public String name;
    
    public RenderState() {
        this.color = new Color(255, 255, 255, 255);
        this.colorMask = new ColorMask(true, true, true, true);
        this.depthMask = true;
        this.lightingEnabled = true;
        // GL_LEQUAL lets a fragment at equal depth pass, so geometry drawn again at the same depth
        // is not rejected.
        this.depthFunc = GLES11.GL_LEQUAL;
        this.depthTest = true;
        this.cullMode = GLES11.GL_BACK;
        // cullMode is only a stored setting here; the mode has effect once culling is enabled.
        this.cullEnabled = false;
        this.blendSrc = GLES11.GL_ONE;
        // GL_ONE with GL_ONE_MINUS_SRC_ALPHA adds the source color unscaled, which suits colors
        // already multiplied by their alpha; blending starts disabled.
        this.blendDst = GLES11.GL_ONE_MINUS_SRC_ALPHA;
        this.blendEnabled = false;
        this.lightEnabled = new boolean[] { true, false, false, false };
        this.alphaThreshold = 0.0f;
        this.texture = 0;
        this.arrayBuffer = 0;
        this.elementArrayBuffer = 0;
        this.vertexData = null;
        this.extraData = null;
        this.textureEnabled = true;
        this.texCoordArray = true;
        this.normalArray = false;
        this.colorArray = false;
        this.pointSizeArray = false;
        // The starting vertex layout is three coordinates per vertex with one texture-coordinate
        // set.
        this.vertexDimensions = 3;
        this.texCoordSets = 1;
        this.pointSize = 1.0f;
        this.pointAttenuationConstant = 1.0f;
        this.pointAttenuationLinear = 1.0f;
        this.pointAttenuationQuadratic = 1.0f;
        this.offsetX = 0.0f;
        this.offsetY = 0.0f;
        this.clipPlaneEnabled = false;
        this.clipPlane.set(0.0f, 0.0f);
        // The stencil test starts off, with GL_ALWAYS and GL_KEEP for all three outcomes, so
        // enabling it alone passes every fragment and leaves the stencil buffer unchanged.
        this.stencilTestEnabled = false;
        this.stencilFunc = GLES11.GL_ALWAYS;
        this.stencilRef = 0;
        // A stencilMask of -1 keeps every stencil bit.
        this.stencilMask = -1;
        this.stencilFailOp = GLES11.GL_KEEP;
        this.stencilDepthFailOp = GLES11.GL_KEEP;
        this.stencilPassOp = GLES11.GL_KEEP;
        this.lineWidth = 1;
        this.name = "defaultState";
    }
    
    /**
     * Color values and clipPlane are copied into dst's own objects, and the lightEnabled
     * values into dst's own array. colorMask and both buffers are copied by reference, so later changes
     * through either state affect both.
     */
    public static void copy(RenderState src, RenderState dst) {
        dst.color.red = src.color.red;
        dst.color.green = src.color.green;
        dst.color.blue = src.color.blue;
        dst.color.alpha = src.color.alpha;
        dst.colorMask = src.colorMask;
        dst.depthMask = src.depthMask;
        dst.lightingEnabled = src.lightingEnabled;
        dst.depthFunc = src.depthFunc;
        dst.depthTest = src.depthTest;
        dst.cullMode = src.cullMode;
        dst.cullEnabled = src.cullEnabled;
        dst.blendSrc = src.blendSrc;
        dst.blendDst = src.blendDst;
        dst.blendEnabled = src.blendEnabled;
        // Copies dst.lightEnabled.length entries, so src's array must be at least as long or
        // arraycopy throws ArrayIndexOutOfBoundsException; two states from the constructor both
        // have four.
        System.arraycopy(src.lightEnabled, 0, dst.lightEnabled, 0, dst.lightEnabled.length);
        dst.alphaThreshold = src.alphaThreshold;
        dst.texture = src.texture;
        dst.arrayBuffer = src.arrayBuffer;
        dst.elementArrayBuffer = src.elementArrayBuffer;
        dst.vertexData = src.vertexData;
        dst.extraData = src.extraData;
        dst.textureEnabled = src.textureEnabled;
        dst.texCoordArray = src.texCoordArray;
        dst.normalArray = src.normalArray;
        dst.colorArray = src.colorArray;
        dst.pointSizeArray = src.pointSizeArray;
        dst.vertexDimensions = src.vertexDimensions;
        dst.texCoordSets = src.texCoordSets;
        dst.pointSize = src.pointSize;
        dst.pointAttenuationConstant = src.pointAttenuationConstant;
        dst.pointAttenuationLinear = src.pointAttenuationLinear;
        dst.pointAttenuationQuadratic = src.pointAttenuationQuadratic;
        dst.offsetX = src.offsetX;
        dst.offsetY = src.offsetY;
        dst.clipPlaneEnabled = src.clipPlaneEnabled;
        dst.clipPlane.copyFrom(src.clipPlane);
        dst.stencilTestEnabled = src.stencilTestEnabled;
        dst.stencilFunc = src.stencilFunc;
        dst.stencilRef = src.stencilRef;
        dst.stencilMask = src.stencilMask;
        dst.stencilFailOp = src.stencilFailOp;
        dst.stencilDepthFailOp = src.stencilDepthFailOp;
        dst.stencilPassOp = src.stencilPassOp;
        dst.lineWidth = src.lineWidth;
        // Strings are immutable, so sharing the name reference is enough.
        dst.name = src.name;
    }
}
