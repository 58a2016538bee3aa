/*
 * Holds fixed Float arrays of quad corner values, mostly within -1 to 1, plus a helper that copies
 * values into an existing array. The arrays are public, static and mutable, so a write through any
 * reference changes what every reader sees. The quads list corners top-left, top-right,
 * bottom-right, bottom-left.
 */
package com.a.a.math;

/**
 * Static vertex data for screen-space quads.
 */
public final class QuadGeometry {

    /**
     * Four quads of four vertices each, 64 values in all, with each corner's last two values
     * running 0,0 then 1,0, 1,1, 0,1. The second quad spans the full width between y 0.5625 and
     * -0.5625, and the last reaches y -1.13148, past the -1 edge.
     */
    public static Float[] 	recordQuads = {
        -1.0F, 0.5F, 0.0F, 0.0F, 0.5F, 0.5F, 1.0F, 0.0F, 0.5F, -1.0F, 1.0F, 1.0F, -1.0F, -1.0F, 0.0F, 1.0F, -1.0F,
        0.5625F, 0.0F, 0.0F, 1.0F, 0.5625F, 1.0F, 0.0F, 1.0F, -0.5625F, 1.0F, 1.0F, -1.0F, -0.5625F, 0.0F, 1.0F, -1.0F,
        -1.0F, 0.0F, 0.0F, 1.0F, -1.0F, 1.0F, 0.0F, 1.0F, -0.5F, 1.0F, 1.0F, -1.0F, -0.5F, 0.0F, 1.0F, -1.0F,
        -0.53148F, 0.0F, 0.0F, 1.0F, -0.53148F, 1.0F, 0.0F, 1.0F,  -1.13148F, 1.0F, 1.0F, -1.0F, -1.13148F, 0.0F, 1.0F
    };
   
    /**
     * Two quads: one from x -0.84 to -0.2 in a thin band from y -0.64444447 to -0.71555555, and
     * one from x -1 to -0.84 reaching down to -0.9288889.
     */
    public static Float[] 	textInsertQuads = {

        -0.84F, -0.64444447F, 0.0F, 0.0F, -0.19999999F, -0.64444447F, 1.0F, 0.0F, -0.19999999F, -0.71555555F, 1.0F, 1.0F,
        -0.84F, -0.71555555F, 0.0F, 1.0F, -1.0F, -0.64444447F, 0.0F, 0.0F, -0.84F, -0.64444447F, 1.0F, 0.0F, -0.84F,
        -0.9288889F, 1.0F, 1.0F, -1.0F, -0.9288889F, 0.0F, 1.0F
    };


    /**
     * Same layout: 32 floats, two quads, sharing edges at -0.71555555, -0.84 and -0.9288889 with
     * textInsertQuads.
     */
    public static Float[] 	borderVertices = {
        -1.0F, -0.71555555F, 0.0F, 1.0F, 0.91999996F, -0.71555555F, 1.0F, 1.0F, 0.91999996F, -0.84F, 1.0F, 0.41663F,
        -1.0F, -0.84F, 0.0F, 0.41663F, -1.0F, -0.84F, 0.0F, 0.41663F, 0.91999996F, -0.84F, 1.0F, 0.41663F,
        0.91999996F, -0.9288889F, 1.0F, 0.0F, -1.0F, -0.9288889F, 0.0F, 0.0F
    };
    	

    /**
     * One quad filling the top-right corner, from x 0.733333 to 1 and y 0.88148 to 1.
     */
    public static Float[] 	watermarkQuads =  {
        0.733333F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 0.0F, 1.0F, 0.88148F, 1.0F, 1.0F,
        0.733333F, 0.88148F, 0.0F, 1.0F
    };
    
    
    // Six values per vertex.
    public static Float[] 	stripeQuads = {
    -1.0F, 1.0F, 0.0F, 0.0F , 0.0F, 0.0F,
    1.0F, 1.0F, 0.0F, 0.0F , 0.0F, 0.0F,
    1.0F, -1.0F, 0.0F, 0.0F , 0.0F, 0.0F,
    -1.0F, -1.0F, 0.0F, 0.0F , 0.0F, 0.0F,
    
    -1.0F, 1.0F, 0.0F, 0.0F , 0.0F, 255.0F,
    -1.0F, -1.0F, 0.0F, 0.0F , 0.0F, 255.0F,
    
    -0.75F, 1.0F, 0.0F, 0.0F , 0.0F, 240.0F,
    -0.75F, -1.0F, 0.0F, 0.0F , 0.0F, 240.0F, 
    
    -0.25F, 1.0F, 0.0F, 0.0F,  0.0F, 0.0F,
    -0.25F, -1.0F, 0.0F, 0.0F, 0.0F, 0.0F,
    
    1.0F, 1.0F, 0.0F, 0.0F ,  0.0F, 0.0F,
    1.0F, -1.0F,  0.0F, 0.0F , 0.0F, 0.0F,
    
     -1.0F, -0.9288889F, 0.0F, 0.0F , 0.0F, 0.0F,
     1.0F, -0.9288889F,  0.0F, 0.0F , 0.0F, 0.0F,
     
     -1.0F, -0.7511111F, 0.0F, 0.0F , 0.0F, 32.0F,
     1.0F, -0.7511111F,  0.0F, 0.0F , 0.0F, 32.0F,
     
     -1.0F, -0.73333335F, 0.0F, 0.0F , 0.0F, 64.0F,
     1.0F, -0.73333335F,  0.0F, 0.0F , 0.0F, 64.0F,
         
    -1.0F, -0.71555555F, 0.0F, 0.0F , 0.0F, 192.0F, 
    1.0F, -0.71555555F,  0.0F, 0.0F , 0.0F, 192.0F,
        
    -1.0F, -0.925F, 0.0F, 0.0F , 0.0F, 32.0F, 
    1.0F, -0.925F,  0.0F, 0.0F , 0.0F, 32.0F, 
    
     -1.0F, -1.0F, 0.0F, 0.0F , 0.0F, 0.0F,
     1.0F, -1.0F, 0.0F, 0.0F , 0.0F, 10.0F,
    
    -1.0F, -0.71555555F, 0.0F, 0.0F , 0.0F, 255.0F,
    -1.0F, -0.9288889F, 0.0F, 0.0F , 0.0F, 255.0F,
    
    -0.3F, -0.71555555F, 0.0F, 0.0F , 0.0F, 240.0F,
    -0.3F, -0.9288889F, 0.0F, 0.0F , 0.0F, 240.0F, 
    
    0.15F, -0.71555555F, 0.0F, 0.0F,  0.0F, 0.0F,
    0.15F, -0.9288889F, 0.0F, 0.0F, 0.0F, 0.0F,
    
    1.0F, -0.71555555F, 0.0F, 0.0F ,  0.0F, 0.0F,
    1.0F, -0.9288889F,  0.0F, 0.0F , 0.0F, 0.0F
    };
    
    /**
     * Copies source into arr from index 0. If arr is shorter than source, an
     * ArrayIndexOutOfBoundsException is thrown partway through. Slots past source.length keep
     * their values, so fill(new Float[4], 1F, 2F) leaves {1, 2, null, null}.
     */
    public static void fill(Float[] arr, Float... source)
    {
        for (int i=0; i < source.length; i++)
        {
          arr[i] = source[i];
        }
    }
    
}
