package com.lannonia.gl;

import java.nio.ByteBuffer;

/**
 * Holds one mutable bundle of drawing settings. The constructor sets the defaults and copy
 * transfers them between instances.
 */
public final class RenderState {
    public Color color = new Color();
    public ColorMask colorMask;
    public boolean depthMask;
    public boolean colorWrite;
    public int depthFunc;
    public boolean depthTest;
    public int cullMode;
    public boolean cullEnabled;
    public int blendSrc;
    public int blendDst;
    public boolean blendEnabled;
    public boolean[] colorMaskBits;
    public float alphaThreshold;
    public int stencilRef;
    public int stencilValueMask;
    public int stencilWriteMask;
    public ByteBuffer vertexBuffer;
    public ByteBuffer indexBuffer;
    public boolean textureEnabled;
    public boolean normalizeEnabled;
    public boolean fogEnabled;
    public boolean lightEnabled;
    public boolean scissorEnabled;
    public int primitiveMode;
    public float scaleX;
    public float scaleY;
    public float scaleZ;
    public float scaleW;
    public float offsetX;
    public float offsetY;
    public boolean visible;
    public final Horizon offset = new Horizon();
    public boolean wireframe;
    public int stencilFunc;
    public int texUnit;
    public int textureId;
    public int stencilFailOp;
    public int stencilDepthFailOp;
    public int stencilDepthPassOp;
    public int lineWidth;
    public String name;
    
    public RenderState() {
        // Replaces the Color created by the field initializer, so every new instance starts opaque
        // white.
        this.color = new Color(255, 255, 255, 255);
        this.colorMask = new ColorMask(true, true, true, true);
        this.depthMask = true;
        this.colorWrite = true;
        this.depthFunc = 515;
        this.depthTest = true;
        this.cullMode = 1029;
        this.cullEnabled = false;
        this.blendSrc = 1;
        this.blendDst = 771;
        this.blendEnabled = false;
        // Only the first entry starts true.
        this.colorMaskBits = new boolean[] { true, false, false, false };
        this.alphaThreshold = 0.0f;
        this.stencilRef = 0;
        this.stencilValueMask = 0;
        this.stencilWriteMask = 0;
        // Buffers start null; users must assign them before anything reads from them.
        this.vertexBuffer = null;
        this.indexBuffer = null;
        this.textureEnabled = true;
        this.normalizeEnabled = true;
        this.fogEnabled = false;
        this.lightEnabled = false;
        this.scissorEnabled = false;
        this.primitiveMode = 3;
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        this.scaleZ = 1.0f;
        this.scaleW = 1.0f;
        this.offsetX = 0.0f;
        this.offsetY = 0.0f;
        this.visible = false;
        this.offset.set(0.0f, 0.0f);
        this.wireframe = false;
        this.stencilFunc = 519;
        this.texUnit = 0;
        // A textureId of -1 means no texture has been bound yet.
        this.textureId = -1;
        this.stencilFailOp = 7680;
        this.stencilDepthFailOp = 7680;
        this.stencilDepthPassOp = 7680;
        this.lineWidth = 1;
        this.name = "defaultState";
    }
    
    /**
     * Color values and offset are copied into dst's own objects. colorMask, colorMaskBits and both
     * buffers are copied by reference, so later changes through either state affect both.
     */
    public static void copy(RenderState src, RenderState dst) {
        dst.color.red = src.color.red;
        dst.color.green = src.color.green;
        dst.color.blue = src.color.blue;
        dst.color.alpha = src.color.alpha;
        dst.colorMask = src.colorMask;
        dst.depthMask = src.depthMask;
        dst.colorWrite = src.colorWrite;
        dst.depthFunc = src.depthFunc;
        dst.depthTest = src.depthTest;
        dst.cullMode = src.cullMode;
        dst.cullEnabled = src.cullEnabled;
        dst.blendSrc = src.blendSrc;
        dst.blendDst = src.blendDst;
        dst.blendEnabled = src.blendEnabled;
        dst.colorMaskBits = src.colorMaskBits;
        dst.alphaThreshold = src.alphaThreshold;
        dst.stencilRef = src.stencilRef;
        dst.stencilValueMask = src.stencilValueMask;
        dst.stencilWriteMask = src.stencilWriteMask;
        dst.vertexBuffer = src.vertexBuffer;
        dst.indexBuffer = src.indexBuffer;
        dst.textureEnabled = src.textureEnabled;
        dst.normalizeEnabled = src.normalizeEnabled;
        dst.fogEnabled = src.fogEnabled;
        dst.lightEnabled = src.lightEnabled;
        dst.scissorEnabled = src.scissorEnabled;
        dst.primitiveMode = src.primitiveMode;
        dst.scaleX = src.scaleX;
        dst.scaleY = src.scaleY;
        dst.scaleZ = src.scaleZ;
        dst.scaleW = src.scaleW;
        dst.offsetX = src.offsetX;
        dst.offsetY = src.offsetY;
        dst.visible = src.visible;
        dst.offset.copyFrom(src.offset);
        dst.wireframe = src.wireframe;
        dst.stencilFunc = src.stencilFunc;
        dst.texUnit = src.texUnit;
        dst.textureId = src.textureId;
        dst.stencilFailOp = src.stencilFailOp;
        dst.stencilDepthFailOp = src.stencilDepthFailOp;
        dst.stencilDepthPassOp = src.stencilDepthPassOp;
        dst.name = src.name;
    }
}
