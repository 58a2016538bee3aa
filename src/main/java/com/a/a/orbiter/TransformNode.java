/*
 * Draws a tree of mesh parts, each a range of 16-bit indices rotated by angle degrees about axis
 * through the pivot translation and shifted by offset. draw recurses into the children inside the
 * parent's pushed matrix, so each child inherits all of its ancestors' rotations.
 */
package com.a.a.orbiter;

import android.opengl.GLES11;
import android.util.Log;

import java.util.ArrayList;

import net.dorlevia.fsim.types.vecmath.vector;

public final class TransformNode {
    public String name;
    public ArrayList<TransformNode> children;
    public int indexOffset;
    public int indexCount;
    public float angle = 0.0f;
    public vector translation;
    public vector axis;
    public vector offset = new vector(0.0f, 0.0f, 0.0f);
    public boolean enabled;
    
    public TransformNode(String name, int indexOffset, int indexCount, vector translation, vector axis) {
        this.name = name;
        this.children = new ArrayList<TransformNode>();
        this.indexOffset = indexOffset;
        this.indexCount = indexCount;
        this.translation = translation;
        this.axis = axis;
        this.enabled = true;
    }
    
    public final void addChild(TransformNode n) {
        children.add(n);
    }

    public final void draw() {
        // A disabled node hides its whole subtree, since its children are drawn only after this
        // check.
        if(!enabled)
            return;

        GLES11.glPushMatrix();
        // Translates to pivot plus offset, rotates, then translates back by the pivot alone, so
        // the part turns about the pivot and offset moves the whole part.
        GLES11.glTranslatef(translation.x + offset.x, translation.y + offset.y, translation.z + offset.z);
        GLES11.glRotatef(angle, axis.x, axis.y, axis.z);
        GLES11.glTranslatef(-translation.x, -translation.y, -translation.z);
        
        for(TransformNode child : children) {
            child.draw();
        }
        
        // indexOffset is a byte offset into the bound element array buffer.
        GLES11.glDrawElements(GLES11.GL_TRIANGLES, indexCount, GLES11.GL_UNSIGNED_SHORT, indexOffset);
        GLES11.glPopMatrix();
    }

    public final void printTree(String ind) {
        Log.v("TransformNode", ind + name);
        for(TransformNode child : children) {
            child.printTree(ind + "    ");
        }
    }
}
