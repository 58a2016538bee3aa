/*
 * Translates a RenderState object into OpenGL ES 1.1 fixed-function calls through the static
 * GLES11 API. It covers color and masks, depth, culling, blending, lights, texture and buffer
 * bindings, point sizing, one clip plane, stencil, and the vertex array pointers for a fixed set
 * of interleaved layouts from VertexArrays. applyState pushes every value, while applyDelta
 * compares a previous state with the next one and issues calls only for what differs, so
 * applyDelta is correct only when its first argument matches what GL actually holds. Both bind the
 * array buffer before setting pointers, since GL records each pointer against the buffer bound at
 * that moment, and both share one static scratch array for point attenuation. A weighted sum over
 * float arrays, with a loop that repeats it, sits alongside and does not touch GL.
 */
package com.lannonia.gl;

import android.opengl.GLES11;
import android.util.Log;

import net.dorlevia.fsim.Def;
import net.dorlevia.fsim.simulation.VertexArrays;

// applies render states to GLES11
// applyState applies full states, applyDelta only switches where needed
public final class GlTypes {
    /**
     * Created when the class initializes, so the constructor's log line appears once, the first
     * time any member of GlTypes is used; every other member is static and never needs this
     * object.
     */
    public static final GlTypes instance = new GlTypes();

    /**
     * Private so the field above stays the only instance; construction does nothing but write a
     * verbose log entry.
     */
    private GlTypes() {
        Log.v("GlTypes", "initialized");
    }

    /**
     * Scratch array for the three distance attenuation coefficients, shared by applyDelta and
     * applyState so no array is allocated per call; its contents only matter between the three
     * stores and the glPointParameterfv call that follows them, because GL copies the values
     * during that call.
     */
    private static float[] pointParams = new float[3];

    /**
     * Moves GL from the state described by last to the one described by state, issuing a call only
     * for each group of fields whose values differ. Neither object is modified. Primitive fields
     * are compared with !=, while vertexData and extraData are compared by reference, so refilling
     * the same buffer object in place is not seen as a change. If other code changed GL since last
     * was applied, that change survives wherever last and state agree.
     */
    public static void applyDelta(RenderState last, RenderState state) {

        // All four channels are compared and, if any differs, all four are sent, since glColor4f
        // has no per-channel form; the comparison reads the public fields while the call passes
        // the getters' values. GL uses this current color for vertices whenever the color array is
        // disabled and lighting is off.
        if (last.color.red != state.color.red || last.color.green != state.color.green || last.color.blue != state.color.blue || last.color.alpha != state.color.alpha) {
            GLES11.glColor4f(state.color.getRed(),
                    state.color.getGreen(),
                    state.color.getBlue(),
                    state.color.getAlpha());

        }

        // Same all-or-nothing rule as the color: flipping a single channel resends the whole mask.
        if (last.colorMask.red != state.colorMask.red || last.colorMask.green != state.colorMask.green || last.colorMask.blue != state.colorMask.blue || last.colorMask.alpha != state.colorMask.alpha) {
            GLES11.glColorMask(state.colorMask.red,
                    state.colorMask.green,
                    state.colorMask.blue,
                    state.colorMask.alpha);
        }

        // Depth writes are set independently of the depth test; with depthMask false, fragments
        // can still be tested but leave the depth buffer unchanged.
        if (last.depthMask != state.depthMask) {
            GLES11.glDepthMask(state.depthMask);
        }

        // Enable flags act only on a false-to-true or true-to-false transition, and equal values
        // fall through with no call. The same two-branch pattern repeats for culling, blending,
        // lighting, each light, texturing, the client arrays, the clip plane and the stencil test.
        if (!last.depthTest && state.depthTest){
            GLES11.glEnable(GLES11.GL_DEPTH_TEST);
        } else if (last.depthTest && !state.depthTest){
            GLES11.glDisable(GLES11.GL_DEPTH_TEST);
        }

        // The depth function is tracked apart from its enable flag, so it is updated even while
        // depth testing is off and is already right when the test is later enabled.
        if (last.depthFunc != state.depthFunc) {
            GLES11.glDepthFunc(state.depthFunc);
        }

        if (!last.cullEnabled && state.cullEnabled){
            GLES11.glEnable(GLES11.GL_CULL_FACE);
        } else if (last.cullEnabled && !state.cullEnabled){
            GLES11.glDisable(GLES11.GL_CULL_FACE);
        }

        // glCullFace picks which faces are discarded; like the depth function, it is kept current
        // while culling itself is disabled.
        if (last.cullMode != state.cullMode) {
            GLES11.glCullFace(state.cullMode);
        }

        if (!last.blendEnabled && state.blendEnabled){
            GLES11.glEnable(GLES11.GL_BLEND);
        } else if (last.blendEnabled && !state.blendEnabled){
            GLES11.glDisable(GLES11.GL_BLEND);
        }

        // Source and destination factors are compared as a pair because glBlendFunc takes both, so
        // a change in either one resends the two.
        if (last.blendSrc != state.blendSrc || last.blendDst != state.blendDst) {
            GLES11.glBlendFunc(state.blendSrc, state.blendDst);
        }

        if (!last.lightingEnabled && state.lightingEnabled) {
            GLES11.glEnable(GLES11.GL_LIGHTING);
        } else if (last.lightingEnabled && !state.lightingEnabled) {
            GLES11.glDisable(GLES11.GL_LIGHTING);
        }

        // Exactly three lights are managed, so lightEnabled must hold at least three entries in
        // both states. GL_LIGHT0 + i works because GL numbers the light enums consecutively, so i
        // = 2 addresses GL_LIGHT2; any higher lights are left untouched.
        for (int i = 0; i < 3; i++) {
            if (!last.lightEnabled[i] && state.lightEnabled[i]) {
                GLES11.glEnable(GLES11.GL_LIGHT0 + i);
            } else if (last.lightEnabled[i] && !state.lightEnabled[i]) {
                GLES11.glDisable(GLES11.GL_LIGHT0 + i);
            }
        }

        // Binding is to GL_TEXTURE_2D on the currently active texture unit. A texture of 0 binds
        // the default texture.
        if (last.texture != state.texture) {
            GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, state.texture);
        }

        // This bind must come before the pointer calls further down: each gl*Pointer call records
        // its offset against whatever buffer is bound to GL_ARRAY_BUFFER at that moment, and name
        // 0 makes it take client memory instead.
        if (last.arrayBuffer != state.arrayBuffer) {
            GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, state.arrayBuffer);
        }

        // No pointer here depends on the element buffer; it is bound so that later indexed draws
        // take their indices from it when it is non-zero.
        if (last.elementArrayBuffer != state.elementArrayBuffer) {
            GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, state.elementArrayBuffer);
        }

        // GL_TEXTURE_2D is enabled or disabled on the active texture unit only, the same unit the
        // texture bind above went to.
        if (!last.textureEnabled && state.textureEnabled){
            GLES11.glEnable(GLES11.GL_TEXTURE_2D);
        } else if (last.textureEnabled && !state.textureEnabled){
            GLES11.glDisable(GLES11.GL_TEXTURE_2D);
        }

        // These client-state flags decide which arrays a draw reads, and the pointer branches
        // below are chosen from the same four flags, so a flag and its pointer always change
        // together.
        if (!last.texCoordArray && state.texCoordArray){
            GLES11.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
        } else if (last.texCoordArray && !state.texCoordArray){
            GLES11.glDisableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
        }

        if (!last.normalArray && state.normalArray){
            GLES11.glEnableClientState(GLES11.GL_NORMAL_ARRAY);
        } else if (last.normalArray && !state.normalArray){
            GLES11.glDisableClientState(GLES11.GL_NORMAL_ARRAY);
        }

        if (!last.colorArray && state.colorArray){
            GLES11.glEnableClientState(GLES11.GL_COLOR_ARRAY);
        } else if (last.colorArray && !state.colorArray){
            GLES11.glDisableClientState(GLES11.GL_COLOR_ARRAY);
        }

        // Enabling the point size array makes each vertex supply its own size, which replaces the
        // single pointSize set below.
        if (!last.pointSizeArray && state.pointSizeArray){
            GLES11.glEnableClientState(GLES11.GL_POINT_SIZE_ARRAY_OES);
        } else if (last.pointSizeArray && !state.pointSizeArray){
            GLES11.glDisableClientState(GLES11.GL_POINT_SIZE_ARRAY_OES);
        }

        // Single size used for every point whenever the point size array is disabled.
        if (last.pointSize != state.pointSize) {
            GLES11.glPointSize(state.pointSize);
        }

        // GL scales each point's size by 1 / sqrt(a + b*d + c*d*d) for eye distance d, taking a, b
        // and c from these three fields. With a = 1 and b = c = 0 sizes are unchanged; with c =
        // 0.01, a point 10 units away is divided by sqrt(1 + 1) = 1.41.
        if (last.pointAttenuationConstant != state.pointAttenuationConstant || last.pointAttenuationLinear != state.pointAttenuationLinear || last.pointAttenuationQuadratic != state.pointAttenuationQuadratic) {
            pointParams[0] = state.pointAttenuationConstant;
            pointParams[1] = state.pointAttenuationLinear;
            pointParams[2] = state.pointAttenuationQuadratic;
            GLES11.glPointParameterfv(GLES11.GL_POINT_DISTANCE_ATTENUATION, pointParams, 0);
        }

        // Only GL_CLIP_PLANE0 is handled; any other clip plane keeps whatever state it already
        // had.
        if (!last.clipPlaneEnabled && state.clipPlaneEnabled) {
            GLES11.glEnable(GLES11.GL_CLIP_PLANE0);
        } else if (last.clipPlaneEnabled && !state.clipPlaneEnabled) {
            GLES11.glDisable(GLES11.GL_CLIP_PLANE0);
        }

        // A change in any of the four coefficients resends the whole equation. GL transforms the
        // plane by the modelview matrix current at this call, so equal coefficients are not
        // reloaded even if the matrix has changed since they were first set.
        if (last.clipPlane.a != state.clipPlane.a || last.clipPlane.b != state.clipPlane.b || last.clipPlane.c != state.clipPlane.c || last.clipPlane.d != state.clipPlane.d) {
            GLES11.glClipPlanef(GLES11.GL_CLIP_PLANE0,
                    state.clipPlane.toArray(),
                    0);

        }

        if (!last.stencilTestEnabled && state.stencilTestEnabled){
            GLES11.glEnable(GLES11.GL_STENCIL_TEST);
        } else if (last.stencilTestEnabled && !state.stencilTestEnabled){
            GLES11.glDisable(GLES11.GL_STENCIL_TEST);
        }

        // Compare function, reference value and mask all travel through glStencilFunc, so a change
        // in any one of them resends all three.
        if (last.stencilFunc != state.stencilFunc || last.stencilRef != state.stencilRef || last.stencilMask != state.stencilMask) {
            GLES11.glStencilFunc(state.stencilFunc, state.stencilRef, state.stencilMask);
        }

        // The operations for stencil fail, depth fail and both-pass are likewise resent as a
        // group.
        if (last.stencilFailOp != state.stencilFailOp || last.stencilDepthFailOp != state.stencilDepthFailOp || last.stencilPassOp != state.stencilPassOp) {
            GLES11.glStencilOp(state.stencilFailOp, state.stencilDepthFailOp, state.stencilPassOp);
        }

        // vertex pointers: offsets into the bound buffer, or slices of the client-side vertex data
        if (state.arrayBuffer != 0) {

            // With a buffer bound, pointers are plain offsets, so they only need reissuing when
            // the buffer, the set of enabled arrays or the number of UV sets changes; vertexData
            // and extraData play no part in this branch.
            if (last.arrayBuffer != state.arrayBuffer
                || last.texCoordArray != state.texCoordArray || last.normalArray != state.normalArray || last.colorArray != state.colorArray || last.pointSizeArray != state.pointSizeArray || last.texCoordSets != state.texCoordSets) {

                // Each branch tests all four array flags, so at most one layout matches. A
                // layout's byteSize serves as the stride and offsetOf gives a member's offset, so
                // GL reads vertex k's member at offset + k * stride; for k = 2 that is offset + 2
                // * stride.
                if (state.vertexDimensions == 3) {
                    if (!state.texCoordArray && !state.normalArray && !state.colorArray && !state.pointSizeArray) {
                        GLES11.glVertexPointer(3, GLES11.GL_FLOAT, VertexArrays.VEC3_FORMAT.byteSize(), 0);
                    } else if ( state.texCoordArray && !state.normalArray && !state.colorArray && !state.pointSizeArray) {

                        // texCoordSets chooses between one UV set per vertex and two; with any
                        // other count this branch sets no pointer.
                        if (state.texCoordSets == 1) {

                            GLES11.glVertexPointer(3, GLES11.GL_FLOAT,
                                    VertexArrays.POS_UV_FORMAT.byteSize(),
                                    0);

                            GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, VertexArrays.POS_UV_FORMAT.byteSize(),
                                    VertexArrays.offsetOf(VertexArrays.POS_UV_FORMAT, VertexArrays.UV_FORMAT));

                        } else if (state.texCoordSets == 2) {

                            // Two UV sets feed two texture units, each through its own pointer on
                            // its own client-active unit.
                            setTwoUvSetPointers();
                        }
                    } else if ( state.texCoordArray && state.normalArray && !state.colorArray && !state.pointSizeArray) {

                        GLES11.glVertexPointer(3, GLES11.GL_FLOAT, VertexArrays.VERTEX_FORMAT.byteSize(), 0);
                        GLES11.glNormalPointer(GLES11.GL_FLOAT, VertexArrays.VERTEX_FORMAT.byteSize(),
                                VertexArrays.offsetOf(VertexArrays.VERTEX_FORMAT, VertexArrays.NORMAL_FORMAT));
                        GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, VertexArrays.VERTEX_FORMAT.byteSize(),
                                VertexArrays.offsetOf(VertexArrays.VERTEX_FORMAT, VertexArrays.UV_FORMAT));

                    } else if (!state.texCoordArray && !state.normalArray && state.colorArray && !state.pointSizeArray) {

                        GLES11.glVertexPointer(3, GLES11.GL_FLOAT, VertexArrays.POS_COLOR_FORMAT.byteSize(), 0);
                        // Colors are four unsigned bytes per vertex, which GL maps from 0..255 to
                        // 0.0..1.0 per channel.
                        GLES11.glColorPointer(4, GLES11.GL_UNSIGNED_BYTE, VertexArrays.POS_COLOR_FORMAT.byteSize(),
                                VertexArrays.offsetOf(VertexArrays.POS_COLOR_FORMAT, VertexArrays.COLOR_FORMAT));

                    } else if (!state.texCoordArray && state.normalArray && state.colorArray && !state.pointSizeArray) {

                        GLES11.glVertexPointer(3, GLES11.GL_FLOAT, VertexArrays.POS_NORMAL_COLOR_FORMAT.byteSize(), 0);
                        GLES11.glNormalPointer(GLES11.GL_FLOAT, VertexArrays.POS_NORMAL_COLOR_FORMAT.byteSize(),
                                VertexArrays.offsetOf(VertexArrays.POS_NORMAL_COLOR_FORMAT, VertexArrays.NORMAL_FORMAT));
                        GLES11.glColorPointer(4, GLES11.GL_UNSIGNED_BYTE, VertexArrays.POS_NORMAL_COLOR_FORMAT.byteSize(),
                                VertexArrays.offsetOf(VertexArrays.POS_NORMAL_COLOR_FORMAT, VertexArrays.COLOR_FORMAT));

                    } else if (!state.texCoordArray && !state.normalArray && state.colorArray && state.pointSizeArray) {

                        // In this code, point sizes can only come from client memory: with a
                        // buffer bound, the color-plus-point-size combination throws instead of
                        // drawing, so that layout needs arrayBuffer 0 and vertexData set.
                        throw new AssertionError("glPointSizePointerOES not supported via buffer!");

                    } else {
                        // Any other flag combination only logs and sets no pointer, leaving
                        // whatever pointers were set before.
                        Def.logV("ERROR - unknown array type", new Object[0]);
                    }
                } else if (state.vertexDimensions == 2) {
                    // Two-dimensional vertices support only color, UV, or UV plus color, with
                    // stride and offsets taken from the matching VEC2 layout.
                    if (!state.texCoordArray && !state.normalArray && state.colorArray && !state.pointSizeArray) {

                        GLES11.glVertexPointer(2, GLES11.GL_FLOAT, VertexArrays.VEC2_COLOR_FORMAT.byteSize(), 0);
                        GLES11.glColorPointer(4, GLES11.GL_UNSIGNED_BYTE, VertexArrays.VEC2_COLOR_FORMAT.byteSize(),
                                VertexArrays.offsetOf(VertexArrays.VEC2_COLOR_FORMAT, VertexArrays.COLOR_FORMAT));

                    } else if ( state.texCoordArray && !state.normalArray && !state.colorArray && !state.pointSizeArray) {

                        GLES11.glVertexPointer(2, GLES11.GL_FLOAT, VertexArrays.VEC2_UV_FORMAT.byteSize(), 0);
                        GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, VertexArrays.VEC2_UV_FORMAT.byteSize(),
                                VertexArrays.offsetOf(VertexArrays.VEC2_UV_FORMAT, VertexArrays.UV_FORMAT));

                    } else if ( state.texCoordArray && !state.normalArray && state.colorArray && !state.pointSizeArray) {

                        GLES11.glVertexPointer(2, GLES11.GL_FLOAT, VertexArrays.VEC2_UV_COLOR_FORMAT.byteSize(), 0);
                        GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, VertexArrays.VEC2_UV_COLOR_FORMAT.byteSize(),
                                VertexArrays.offsetOf(VertexArrays.VEC2_UV_COLOR_FORMAT, VertexArrays.UV_FORMAT));
                        GLES11.glColorPointer(4, GLES11.GL_UNSIGNED_BYTE, VertexArrays.VEC2_UV_COLOR_FORMAT.byteSize(),
                                VertexArrays.offsetOf(VertexArrays.VEC2_UV_COLOR_FORMAT, VertexArrays.COLOR_FORMAT));

                    } else {
                        Def.logV("ERROR - unknown array type", new Object[0]);
                    }
                } else {
                    // With a dimension other than 2 or 3, no pointer is set and only the log entry
                    // records it.
                    Def.logV("ERROR - vertex dimensions must be 2 or 3", new Object[0]);
                }
            }
        } else {

            // With no buffer bound, pointers address client memory. They are reissued when the
            // vertex data object, the extra data object, any array flag or the bound buffer
            // changes; the buffer check matters when switching from a buffer back to 0, because
            // pointers set while the buffer was bound still refer to it until they are replaced. A
            // null vertexData sets no pointer at all.
            if (state.vertexData != null
                    && (last.vertexData != state.vertexData
                    || last.texCoordArray != state.texCoordArray || last.normalArray != state.normalArray || last.colorArray != state.colorArray || last.pointSizeArray != state.pointSizeArray || last.extraData != state.extraData || last.arrayBuffer != state.arrayBuffer
            )) {
                if (state.vertexDimensions == 3) {
                    if (!state.texCoordArray && !state.normalArray && !state.colorArray && !state.pointSizeArray) {
                        // The vertexData buffer itself is passed for the position member, while
                        // every other member comes from what sliceMember returns for that member
                        // within the same layout.
                        GLES11.glVertexPointer(3, GLES11.GL_FLOAT, VertexArrays.VEC3_FORMAT.byteSize(), state.vertexData);
                    } else if ( state.texCoordArray && !state.normalArray && !state.colorArray && !state.pointSizeArray) {

                        GLES11.glVertexPointer(3, GLES11.GL_FLOAT,
                                VertexArrays.POS_UV_FORMAT.byteSize(),
                                state.vertexData);

                        // Two floats per texture coordinate, read with the full POS_UV stride so
                        // each vertex's UV stays paired with its position.
                        GLES11.glTexCoordPointer(2,
                                GLES11.GL_FLOAT,
                                VertexArrays.POS_UV_FORMAT.byteSize(),
                                VertexArrays.sliceMember(state.vertexData, VertexArrays.POS_UV_FORMAT, VertexArrays.UV_FORMAT));

                    } else if (!state.texCoordArray && state.normalArray && !state.colorArray && !state.pointSizeArray) {

                        GLES11.glVertexPointer(3, GLES11.GL_FLOAT, VertexArrays.POS_NORMAL_FORMAT.byteSize(), state.vertexData);
                        GLES11.glNormalPointer(GLES11.GL_FLOAT, VertexArrays.POS_NORMAL_FORMAT.byteSize(),
                                VertexArrays.sliceMember(state.vertexData, VertexArrays.POS_NORMAL_FORMAT, VertexArrays.NORMAL_FORMAT));

                    } else if ( state.texCoordArray && state.normalArray && !state.colorArray && !state.pointSizeArray) {

                        // When extraData is present it holds the texture coordinates as a separate
                        // array, and vertexData is then read in the position-plus-normal layout
                        // instead of the full vertex layout; null means all three members are
                        // interleaved in vertexData.
                        if (state.extraData == null) {

                            GLES11.glVertexPointer(3, GLES11.GL_FLOAT, VertexArrays.VERTEX_FORMAT.byteSize(), state.vertexData);
                            GLES11.glNormalPointer(GLES11.GL_FLOAT, VertexArrays.VERTEX_FORMAT.byteSize(),
                                    VertexArrays.sliceMember(state.vertexData, VertexArrays.VERTEX_FORMAT, VertexArrays.NORMAL_FORMAT));
                            GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, VertexArrays.VERTEX_FORMAT.byteSize(),
                                    VertexArrays.sliceMember(state.vertexData, VertexArrays.VERTEX_FORMAT, VertexArrays.UV_FORMAT));

                        } else {

                            GLES11.glVertexPointer(3, GLES11.GL_FLOAT, VertexArrays.POS_NORMAL_FORMAT.byteSize(), state.vertexData);
                            GLES11.glNormalPointer(GLES11.GL_FLOAT, VertexArrays.POS_NORMAL_FORMAT.byteSize(),
                                    VertexArrays.sliceMember(state.vertexData, VertexArrays.POS_NORMAL_FORMAT, VertexArrays.NORMAL_FORMAT));

                            // The stride is the UV member's own size, so consecutive coordinates
                            // sit back to back in extraData with nothing between them.
                            GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, VertexArrays.UV_FORMAT.byteSize(), state.extraData);
                        }

                    } else if (!state.texCoordArray && !state.normalArray && state.colorArray && !state.pointSizeArray) {

                        GLES11.glVertexPointer(3, GLES11.GL_FLOAT, VertexArrays.POS_COLOR_FORMAT.byteSize(), state.vertexData);
                        GLES11.glColorPointer(4, GLES11.GL_UNSIGNED_BYTE, VertexArrays.POS_COLOR_FORMAT.byteSize(),
                                VertexArrays.sliceMember(state.vertexData, VertexArrays.POS_COLOR_FORMAT, VertexArrays.COLOR_FORMAT));

                    } else if (!state.texCoordArray && state.normalArray && state.colorArray && !state.pointSizeArray) {

                        // Same split as the texture case above, except that the separate extraData
                        // array carries the colors.
                        if (state.extraData == null) {

                            GLES11.glVertexPointer(3, GLES11.GL_FLOAT, VertexArrays.POS_NORMAL_COLOR_FORMAT.byteSize(), state.vertexData);
                            GLES11.glNormalPointer(GLES11.GL_FLOAT, VertexArrays.POS_NORMAL_COLOR_FORMAT.byteSize(),
                                    VertexArrays.sliceMember(state.vertexData, VertexArrays.POS_NORMAL_COLOR_FORMAT, VertexArrays.NORMAL_FORMAT));
                            GLES11.glColorPointer(4, GLES11.GL_UNSIGNED_BYTE, VertexArrays.POS_NORMAL_COLOR_FORMAT.byteSize(),
                                    VertexArrays.sliceMember(state.vertexData, VertexArrays.POS_NORMAL_COLOR_FORMAT, VertexArrays.COLOR_FORMAT));

                        } else {

                            GLES11.glVertexPointer(3, GLES11.GL_FLOAT, VertexArrays.POS_NORMAL_FORMAT.byteSize(), state.vertexData);
                            GLES11.glNormalPointer(GLES11.GL_FLOAT, VertexArrays.POS_NORMAL_FORMAT.byteSize(),
                                    VertexArrays.sliceMember(state.vertexData, VertexArrays.POS_NORMAL_FORMAT, VertexArrays.NORMAL_FORMAT));
                            // Colors from extraData are packed back to back, one
                            // COLOR_FORMAT-sized entry per vertex.
                            GLES11.glColorPointer(4, GLES11.GL_UNSIGNED_BYTE, VertexArrays.COLOR_FORMAT.byteSize(), state.extraData);
                        }

                    } else if (!state.texCoordArray && !state.normalArray && state.colorArray && state.pointSizeArray) {

                        // Position, color and a single float size share one stride here, so each
                        // vertex's size stays paired with its position and color.
                        GLES11.glVertexPointer(3, GLES11.GL_FLOAT, VertexArrays.POS_COLOR_SCALAR_FORMAT.byteSize(), state.vertexData);
                        GLES11.glColorPointer(4, GLES11.GL_UNSIGNED_BYTE, VertexArrays.POS_COLOR_SCALAR_FORMAT.byteSize(),
                                VertexArrays.sliceMember(state.vertexData, VertexArrays.POS_COLOR_SCALAR_FORMAT, VertexArrays.COLOR_FORMAT));
                        GLES11.glPointSizePointerOES(GLES11.GL_FLOAT, VertexArrays.POS_COLOR_SCALAR_FORMAT.byteSize(),
                                VertexArrays.sliceMember(state.vertexData, VertexArrays.POS_COLOR_SCALAR_FORMAT, VertexArrays.SCALAR_FORMAT));

                    } else {
                        Def.logV("ERROR - unknown array type", new Object[0]);
                    }
                } else if (state.vertexDimensions == 2) {
                    // The two-dimensional client layouts mirror the buffered ones, with
                    // sliceMember results in place of offsets.
                    if (!state.texCoordArray && !state.normalArray && state.colorArray && !state.pointSizeArray) {

                        GLES11.glVertexPointer(2, GLES11.GL_FLOAT, VertexArrays.VEC2_COLOR_FORMAT.byteSize(), state.vertexData);
                        GLES11.glColorPointer(4, GLES11.GL_UNSIGNED_BYTE, VertexArrays.VEC2_COLOR_FORMAT.byteSize(),
                                VertexArrays.sliceMember(state.vertexData, VertexArrays.VEC2_COLOR_FORMAT, VertexArrays.COLOR_FORMAT));

                    } else if ( state.texCoordArray && !state.normalArray && !state.colorArray && !state.pointSizeArray) {

                        GLES11.glVertexPointer(2, GLES11.GL_FLOAT, VertexArrays.VEC2_UV_FORMAT.byteSize(), state.vertexData);
                        GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, VertexArrays.VEC2_UV_FORMAT.byteSize(),
                                VertexArrays.sliceMember(state.vertexData, VertexArrays.VEC2_UV_FORMAT, VertexArrays.UV_FORMAT));

                    } else if ( state.texCoordArray && !state.normalArray && state.colorArray && !state.pointSizeArray) {

                        GLES11.glVertexPointer(2, GLES11.GL_FLOAT, VertexArrays.VEC2_UV_COLOR_FORMAT.byteSize(), state.vertexData);
                        GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, VertexArrays.VEC2_UV_COLOR_FORMAT.byteSize(),
                                VertexArrays.sliceMember(state.vertexData, VertexArrays.VEC2_UV_COLOR_FORMAT, VertexArrays.UV_FORMAT));
                        GLES11.glColorPointer(4, GLES11.GL_UNSIGNED_BYTE, VertexArrays.VEC2_UV_COLOR_FORMAT.byteSize(),
                                VertexArrays.sliceMember(state.vertexData, VertexArrays.VEC2_UV_COLOR_FORMAT, VertexArrays.COLOR_FORMAT));

                    } else {
                        Def.logV("ERROR - unknown array type", new Object[0]);
                    }
                } else {
                    Def.logV("ERROR - vertex dimensions must be 2 or 3", new Object[0]);
                }
            }
        }
    }

    /**
     * Points position and both UV sets into the bound buffer's interleaved POS_UV_UV layout.
     * Texture coordinate pointers belong to the client-active texture unit, so unit 0 and unit 1
     * each get their own; the client-active unit is switched back to 0 so that later
     * glTexCoordPointer calls target unit 0 again.
     */
    private static void setTwoUvSetPointers() {
        GLES11.glVertexPointer(3, GLES11.GL_FLOAT, VertexArrays.POS_UV_UV_FORMAT.byteSize(), 0);

        GLES11.glClientActiveTexture(GLES11.GL_TEXTURE0);
        // The last offsetOf argument, 0 here and 1 for unit 1, selects which UV member each unit
        // reads; both use the POS_UV_UV stride so the two sets stay paired per vertex.
        GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, VertexArrays.POS_UV_UV_FORMAT.byteSize(),
                VertexArrays.offsetOf(VertexArrays.POS_UV_UV_FORMAT, VertexArrays.UV_FORMAT, 0));

        GLES11.glClientActiveTexture(GLES11.GL_TEXTURE1);
        GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, VertexArrays.POS_UV_UV_FORMAT.byteSize(),
                VertexArrays.offsetOf(VertexArrays.POS_UV_UV_FORMAT, VertexArrays.UV_FORMAT, 1));

        GLES11.glClientActiveTexture(GLES11.GL_TEXTURE0);
    }

    /**
     * Sets every part of the render state unconditionally, so the result does not depend on what
     * GL held before; after it, the same state can serve as the last argument of applyDelta. It
     * issues the same calls as applyDelta with every comparison treated as changed, apart from the
     * UV-set and null vertexData cases noted below.
     */
    public static void applyState(RenderState state) {

        // Color and mask are sent even if GL already holds these values, because no previous state
        // is known here.
        GLES11.glColor4f(state.color.getRed(),
                         state.color.getGreen(),
                         state.color.getBlue(),
                         state.color.getAlpha());

        GLES11.glColorMask(state.colorMask.red,
                           state.colorMask.green,
                           state.colorMask.blue,
                           state.colorMask.alpha);

        GLES11.glDepthMask(state.depthMask);

        if (state.depthTest){
            GLES11.glEnable(GLES11.GL_DEPTH_TEST);
        } else {
            GLES11.glDisable(GLES11.GL_DEPTH_TEST);
        }

        // Sent even while depth testing is off, so a later applyDelta that only flips the enable
        // flag finds the function already correct; cull mode and blend factors below follow the
        // same rule.
        GLES11.glDepthFunc(state.depthFunc);

        if (state.cullEnabled){
            GLES11.glEnable(GLES11.GL_CULL_FACE);
        } else {
            GLES11.glDisable(GLES11.GL_CULL_FACE);
        }

        GLES11.glCullFace(state.cullMode);

        if (state.blendEnabled){
            GLES11.glEnable(GLES11.GL_BLEND);
        } else {
            GLES11.glDisable(GLES11.GL_BLEND);
        }

        GLES11.glBlendFunc(state.blendSrc, state.blendDst);

        if (state.lightingEnabled) {
            GLES11.glEnable(GLES11.GL_LIGHTING);
        } else {
            GLES11.glDisable(GLES11.GL_LIGHTING);
        }

        // Every one of the three lights is explicitly enabled or disabled, so none keeps a setting
        // left by earlier code.
        for (int i = 0; i < 3; i++) {
            if (state.lightEnabled[i]) {
                GLES11.glEnable(GLES11.GL_LIGHT0 + i);
            } else {
                GLES11.glDisable(GLES11.GL_LIGHT0 + i);
            }
        }

        // Binds on the active texture unit only; textures bound on other units stay as they are.
        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, state.texture);

        // Both buffers are bound before the client arrays and pointers, so the pointer calls at
        // the end are recorded against this GL_ARRAY_BUFFER.
        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, state.arrayBuffer);

        GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, state.elementArrayBuffer);

        if (state.textureEnabled){
            GLES11.glEnable(GLES11.GL_TEXTURE_2D);
        } else {
            GLES11.glDisable(GLES11.GL_TEXTURE_2D);
        }

        if (state.texCoordArray){
            GLES11.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
        } else {
            GLES11.glDisableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
        }
        if (state.normalArray){
            GLES11.glEnableClientState(GLES11.GL_NORMAL_ARRAY);
        } else {
            GLES11.glDisableClientState(GLES11.GL_NORMAL_ARRAY);
        }
        if (state.colorArray){
            GLES11.glEnableClientState(GLES11.GL_COLOR_ARRAY);
        } else {
            GLES11.glDisableClientState(GLES11.GL_COLOR_ARRAY);
        }
        if (state.pointSizeArray){
            GLES11.glEnableClientState(GLES11.GL_POINT_SIZE_ARRAY_OES);
        } else {
            GLES11.glDisableClientState(GLES11.GL_POINT_SIZE_ARRAY_OES);
        }

        // Point size and attenuation are always written, through the same shared scratch array
        // that applyDelta uses.
        GLES11.glPointSize(state.pointSize);

        pointParams[0] = state.pointAttenuationConstant;
        pointParams[1] = state.pointAttenuationLinear;
        pointParams[2] = state.pointAttenuationQuadratic;
        GLES11.glPointParameterfv(GLES11.GL_POINT_DISTANCE_ATTENUATION, pointParams, 0);

        if (state.clipPlaneEnabled) {
            GLES11.glEnable(GLES11.GL_CLIP_PLANE0);
        } else {
            GLES11.glDisable(GLES11.GL_CLIP_PLANE0);
        }

        // The plane is loaded even while clipping is disabled and is transformed by whatever
        // modelview matrix is current at this call.
        GLES11.glClipPlanef(GLES11.GL_CLIP_PLANE0,
                            state.clipPlane.toArray(),
                            0);

        if (state.stencilTestEnabled){
            GLES11.glEnable(GLES11.GL_STENCIL_TEST);
        } else {
            GLES11.glDisable(GLES11.GL_STENCIL_TEST);
        }

        // Stencil function and operations are set in full even while the stencil test is disabled.
        GLES11.glStencilFunc(state.stencilFunc,
                             state.stencilRef,
                             state.stencilMask);

        GLES11.glStencilOp(state.stencilFailOp,
                           state.stencilDepthFailOp,
                           state.stencilPassOp);

        // Same layout table as the buffered branch of applyDelta, but run every time a buffer is
        // bound, whatever was bound before.
        if (state.arrayBuffer != 0) {

            if (state.vertexDimensions == 3) {
                if (!state.texCoordArray && !state.normalArray && !state.colorArray && !state.pointSizeArray) {
                    GLES11.glVertexPointer(3, GLES11.GL_FLOAT, VertexArrays.VEC3_FORMAT.byteSize(), 0);
                } else if ( state.texCoordArray && !state.normalArray && !state.colorArray && !state.pointSizeArray) {

                    // Any texCoordSets value other than 2, including 0 and 1, takes the single-UV
                    // layout here, whereas applyDelta sets no pointer for counts other than 1 or
                    // 2.
                    if (state.texCoordSets == 2) {

                        setTwoUvSetPointers();
                    } else {

                        GLES11.glVertexPointer(3, GLES11.GL_FLOAT,
                                VertexArrays.POS_UV_FORMAT.byteSize(),
                                0);

                        GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, VertexArrays.POS_UV_FORMAT.byteSize(),
                                VertexArrays.offsetOf(VertexArrays.POS_UV_FORMAT, VertexArrays.UV_FORMAT));
                    }

                } else if ( state.texCoordArray && state.normalArray && !state.colorArray && !state.pointSizeArray) {

                    GLES11.glVertexPointer(3, GLES11.GL_FLOAT, VertexArrays.VERTEX_FORMAT.byteSize(), 0);
                    GLES11.glNormalPointer(GLES11.GL_FLOAT, VertexArrays.VERTEX_FORMAT.byteSize(),
                                           VertexArrays.offsetOf(VertexArrays.VERTEX_FORMAT, VertexArrays.NORMAL_FORMAT));
                    GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, VertexArrays.VERTEX_FORMAT.byteSize(),
                                           VertexArrays.offsetOf(VertexArrays.VERTEX_FORMAT, VertexArrays.UV_FORMAT));

                } else if (!state.texCoordArray && !state.normalArray && state.colorArray && !state.pointSizeArray) {

                    GLES11.glVertexPointer(3, GLES11.GL_FLOAT, VertexArrays.POS_COLOR_FORMAT.byteSize(), 0);
                    GLES11.glColorPointer(4, GLES11.GL_UNSIGNED_BYTE, VertexArrays.POS_COLOR_FORMAT.byteSize(),
                                           VertexArrays.offsetOf(VertexArrays.POS_COLOR_FORMAT, VertexArrays.COLOR_FORMAT));

                } else if (!state.texCoordArray && state.normalArray && state.colorArray && !state.pointSizeArray) {

                    GLES11.glVertexPointer(3, GLES11.GL_FLOAT, VertexArrays.POS_NORMAL_COLOR_FORMAT.byteSize(), 0);
                    GLES11.glNormalPointer(GLES11.GL_FLOAT, VertexArrays.POS_NORMAL_COLOR_FORMAT.byteSize(),
                                           VertexArrays.offsetOf(VertexArrays.POS_NORMAL_COLOR_FORMAT, VertexArrays.NORMAL_FORMAT));
                    GLES11.glColorPointer(4, GLES11.GL_UNSIGNED_BYTE, VertexArrays.POS_NORMAL_COLOR_FORMAT.byteSize(),
                                           VertexArrays.offsetOf(VertexArrays.POS_NORMAL_COLOR_FORMAT, VertexArrays.COLOR_FORMAT));

                } else if (!state.texCoordArray && !state.normalArray && state.colorArray && state.pointSizeArray) {

                    // As in applyDelta, color plus point size with a bound buffer throws rather
                    // than drawing.
                    throw new AssertionError("glPointSizePointerOES not supported via buffer!");

                } else {
                    Def.logV("ERROR - unknown array type", new Object[0]);
                }
            } else if (state.vertexDimensions == 2) {
                if (!state.texCoordArray && !state.normalArray && state.colorArray && !state.pointSizeArray) {

                    GLES11.glVertexPointer(2, GLES11.GL_FLOAT, VertexArrays.VEC2_COLOR_FORMAT.byteSize(), 0);
                    GLES11.glColorPointer(4, GLES11.GL_UNSIGNED_BYTE, VertexArrays.VEC2_COLOR_FORMAT.byteSize(),
                                           VertexArrays.offsetOf(VertexArrays.VEC2_COLOR_FORMAT, VertexArrays.COLOR_FORMAT));

                } else if ( state.texCoordArray && !state.normalArray && !state.colorArray && !state.pointSizeArray) {

                    GLES11.glVertexPointer(2, GLES11.GL_FLOAT, VertexArrays.VEC2_UV_FORMAT.byteSize(), 0);
                    GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, VertexArrays.VEC2_UV_FORMAT.byteSize(),
                                           VertexArrays.offsetOf(VertexArrays.VEC2_UV_FORMAT, VertexArrays.UV_FORMAT));

                } else if ( state.texCoordArray && !state.normalArray && state.colorArray && !state.pointSizeArray) {

                    GLES11.glVertexPointer(2, GLES11.GL_FLOAT, VertexArrays.VEC2_UV_COLOR_FORMAT.byteSize(), 0);
                    GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, VertexArrays.VEC2_UV_COLOR_FORMAT.byteSize(),
                                           VertexArrays.offsetOf(VertexArrays.VEC2_UV_COLOR_FORMAT, VertexArrays.UV_FORMAT));
                    GLES11.glColorPointer(4, GLES11.GL_UNSIGNED_BYTE, VertexArrays.VEC2_UV_COLOR_FORMAT.byteSize(),
                                           VertexArrays.offsetOf(VertexArrays.VEC2_UV_COLOR_FORMAT, VertexArrays.COLOR_FORMAT));

                } else {
                    Def.logV("ERROR - unknown array type", new Object[0]);
                }
            } else {
                Def.logV("ERROR - vertex dimensions must be 2 or 3", new Object[0]);
            }

        } else if (state.vertexData != null) {

            // Reached only with no buffer bound and a non-null vertexData; when both are absent no
            // pointer is set and GL keeps the pointers it had.
            if (state.vertexDimensions == 3) {
                if (!state.texCoordArray && !state.normalArray && !state.colorArray && !state.pointSizeArray) {
                    GLES11.glVertexPointer(3, GLES11.GL_FLOAT, VertexArrays.VEC3_FORMAT.byteSize(), state.vertexData);
                } else if ( state.texCoordArray && !state.normalArray && !state.colorArray && !state.pointSizeArray) {

                    GLES11.glVertexPointer(3, GLES11.GL_FLOAT,
                            VertexArrays.POS_UV_FORMAT.byteSize(),
                            state.vertexData);

                    GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, VertexArrays.POS_UV_FORMAT.byteSize(),
                            VertexArrays.sliceMember(state.vertexData, VertexArrays.POS_UV_FORMAT, VertexArrays.UV_FORMAT));

                } else if (!state.texCoordArray && state.normalArray && !state.colorArray && !state.pointSizeArray) {

                    GLES11.glVertexPointer(3, GLES11.GL_FLOAT, VertexArrays.POS_NORMAL_FORMAT.byteSize(), state.vertexData);
                    GLES11.glNormalPointer(GLES11.GL_FLOAT, VertexArrays.POS_NORMAL_FORMAT.byteSize(),
                            VertexArrays.sliceMember(state.vertexData, VertexArrays.POS_NORMAL_FORMAT, VertexArrays.NORMAL_FORMAT));

                } else if ( state.texCoordArray && state.normalArray && !state.colorArray && !state.pointSizeArray) {

                    // A non-null extraData again holds the texture coordinates separately, with
                    // vertexData read in the position-plus-normal layout.
                    if (state.extraData == null) {

                        GLES11.glVertexPointer(3, GLES11.GL_FLOAT, VertexArrays.VERTEX_FORMAT.byteSize(), state.vertexData);
                        GLES11.glNormalPointer(GLES11.GL_FLOAT, VertexArrays.VERTEX_FORMAT.byteSize(),
                                VertexArrays.sliceMember(state.vertexData, VertexArrays.VERTEX_FORMAT, VertexArrays.NORMAL_FORMAT));
                        GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, VertexArrays.VERTEX_FORMAT.byteSize(),
                                VertexArrays.sliceMember(state.vertexData, VertexArrays.VERTEX_FORMAT, VertexArrays.UV_FORMAT));

                    } else {

                        GLES11.glVertexPointer(3, GLES11.GL_FLOAT, VertexArrays.POS_NORMAL_FORMAT.byteSize(), state.vertexData);
                        GLES11.glNormalPointer(GLES11.GL_FLOAT, VertexArrays.POS_NORMAL_FORMAT.byteSize(),
                                VertexArrays.sliceMember(state.vertexData, VertexArrays.POS_NORMAL_FORMAT, VertexArrays.NORMAL_FORMAT));

                        GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, VertexArrays.UV_FORMAT.byteSize(), state.extraData);
                    }

                } else if (!state.texCoordArray && !state.normalArray && state.colorArray && !state.pointSizeArray) {

                    GLES11.glVertexPointer(3, GLES11.GL_FLOAT, VertexArrays.POS_COLOR_FORMAT.byteSize(), state.vertexData);
                    GLES11.glColorPointer(4, GLES11.GL_UNSIGNED_BYTE, VertexArrays.POS_COLOR_FORMAT.byteSize(),
                            VertexArrays.sliceMember(state.vertexData, VertexArrays.POS_COLOR_FORMAT, VertexArrays.COLOR_FORMAT));

                } else if (!state.texCoordArray && !state.normalArray && state.colorArray && state.pointSizeArray) {

                    // Only this client-memory path supplies per-vertex point sizes, through
                    // glPointSizePointerOES on the scalar member.
                    GLES11.glVertexPointer(3, GLES11.GL_FLOAT, VertexArrays.POS_COLOR_SCALAR_FORMAT.byteSize(), state.vertexData);
                    GLES11.glColorPointer(4, GLES11.GL_UNSIGNED_BYTE, VertexArrays.POS_COLOR_SCALAR_FORMAT.byteSize(),
                            VertexArrays.sliceMember(state.vertexData, VertexArrays.POS_COLOR_SCALAR_FORMAT, VertexArrays.COLOR_FORMAT));
                    GLES11.glPointSizePointerOES(GLES11.GL_FLOAT, VertexArrays.POS_COLOR_SCALAR_FORMAT.byteSize(),
                            VertexArrays.sliceMember(state.vertexData, VertexArrays.POS_COLOR_SCALAR_FORMAT, VertexArrays.SCALAR_FORMAT));

                } else {
                    Def.logV("ERROR - unknown array type", new Object[0]);
                }
            } else if (state.vertexDimensions == 2) {
                if (!state.texCoordArray && !state.normalArray && state.colorArray && !state.pointSizeArray) {

                    GLES11.glVertexPointer(2, GLES11.GL_FLOAT, VertexArrays.VEC2_COLOR_FORMAT.byteSize(), state.vertexData);
                    GLES11.glColorPointer(4, GLES11.GL_UNSIGNED_BYTE, VertexArrays.VEC2_COLOR_FORMAT.byteSize(),
                            VertexArrays.sliceMember(state.vertexData, VertexArrays.VEC2_COLOR_FORMAT, VertexArrays.COLOR_FORMAT));

                } else if ( state.texCoordArray && !state.normalArray && !state.colorArray && !state.pointSizeArray) {

                    GLES11.glVertexPointer(2, GLES11.GL_FLOAT, VertexArrays.VEC2_UV_FORMAT.byteSize(), state.vertexData);
                    GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, VertexArrays.VEC2_UV_FORMAT.byteSize(),
                            VertexArrays.sliceMember(state.vertexData, VertexArrays.VEC2_UV_FORMAT, VertexArrays.UV_FORMAT));

                } else if ( state.texCoordArray && !state.normalArray && state.colorArray && !state.pointSizeArray) {

                    GLES11.glVertexPointer(2, GLES11.GL_FLOAT, VertexArrays.VEC2_UV_COLOR_FORMAT.byteSize(), state.vertexData);
                    GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, VertexArrays.VEC2_UV_COLOR_FORMAT.byteSize(),
                            VertexArrays.sliceMember(state.vertexData, VertexArrays.VEC2_UV_COLOR_FORMAT, VertexArrays.UV_FORMAT));
                    GLES11.glColorPointer(4, GLES11.GL_UNSIGNED_BYTE, VertexArrays.VEC2_UV_COLOR_FORMAT.byteSize(),
                            VertexArrays.sliceMember(state.vertexData, VertexArrays.VEC2_UV_COLOR_FORMAT, VertexArrays.COLOR_FORMAT));

                } else {
                    Def.logV("ERROR - unknown array type", new Object[0]);
                }
            } else {
                Def.logV("ERROR - vertex dimensions must be 2 or 3", new Object[0]);
            }
        }
    }

    // runs the weighted sum repeatedly to warm it up
    public static void warmup() {

        // Ten rows of a thousand floats, all zero like the factors, so each call performs the full
        // 10 x 1000 multiply-adds and always yields zeros.
        float[][] samples = new float[10][1000];
        float[] result = new float[1000];
        float[] factors = new float[10];
        // 1000 calls in total; at i = 0, 100, ..., 900 a progress line is logged, where i / 10
        // turns i = 300 into 30%, so the last line reads 90%.
        for (int i = 0; i < 1000; i++) {
            weightedSum(samples, factors, result, 10, 1000);
            if (i % 100 == 0) {
                Log.v("GlTypes", "warmup " + i / 10 + "%");
            }
        }
    }

    // result = sum of samples[i] * factors[i] over the first sampleCount rows
    public static void weightedSum(float[][] samples, float[] factors, float[] result,
                                   int sampleCount, int numberOfFloats) {
        // Only row 0 and result are checked up front; rows 1 to sampleCount - 1 are checked as
        // they are reached, so a bad row throws with result already partly accumulated. factors is
        // never checked and needs at least max(sampleCount, 1) entries, or indexing throws
        // ArrayIndexOutOfBoundsException.
        if (samples[0].length != numberOfFloats) {
            throw new AssertionError(
                    "src[0].length=" + samples[0].length + " != numberOfFloats=" + numberOfFloats
            );
        }

        if (result.length != numberOfFloats) {
            throw new AssertionError(
                    "dst.length=" + result.length + " != numberOfFloats=" + numberOfFloats
            );
        }

        // Row 0 initializes result instead of adding to it, so result needs no clearing beforehand
        // and its old contents are discarded; row 0 and factors[0] are used even when sampleCount
        // is 0 or 1.
        for (int j = 0; j < numberOfFloats; j++) {
            result[j] = samples[0][j] * factors[0];
        }

        // For rows {1, 2} and {3, 4} with factors 0.5 and 2, row 0 gives {0.5, 1}, then row 1 adds
        // {6, 8}, leaving {6.5, 9}. Rows at sampleCount and beyond are ignored, so samples may
        // hold more rows than are summed.
        for (int i = 1; i < sampleCount; i++) {
            if (samples[i].length != numberOfFloats) {
                throw new AssertionError(
                        "src[" + i + "].length=" + samples[i].length
                                + " != numberOfFloats=" + numberOfFloats
                );
            }

            for (int j = 0; j < numberOfFloats; j++) {
                result[j] = result[j] + samples[i][j] * factors[i];
            }
        }
    }

    /**
     * Has an empty body: calling it touches neither GL nor any field.
     */
    public static void noOp() {
    }
}
