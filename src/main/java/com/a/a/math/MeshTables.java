/*
 * Static geometry tables with no methods. Each public array is a flat run of boxed Float values,
 * and every vertex takes a fixed number of consecutive entries: five for vertices, unitCircle,
 * worldVertices and smallOffsets, seven for coloredVertices, and three for quadCorners. Readers
 * must step through an array by that stride, so adding or removing a single value shifts every
 * later vertex. The private width and sheet values and largeScale feed into later arrays. Boxed
 * Float fields are not compile-time constants, so static initialization runs in text order. Each
 * of them must therefore stay declared above the array that reads it, or the qualified reference
 * would store null.
 */
package com.a.a.math;

/**
 * vertices holds 44 vertices. The first 40 form four blocks of ten, each alternating an inner and
 * an outer rectangle corner around the loop and repeating its first pair at the end so the
 * sequence closes. The last four cover the innermost rectangle (±512 by ±4096) with texture
 * coordinates from 0 to 1. Each block's outer rectangle is the previous block's inner one, so the
 * rings nest without gaps. For example, the third block runs from inner ±2048 by ±8192 to outer
 * ±8192 by ±16384, which is the second block's inner size. Outer corners carry u and v of 0 or 1,
 * and inner corners carry values between them.
 */
public final class MeshTables {
    // x, y, z, u, v per vertex
    public static final Float vertices[] = {
        -32767.999999999996f, 0.0f, 32767.999999999996f, 0.333313f, 0.333313f,
        -98304.0f, 0.0f, 98304.0f, 0.0f, 0.0f,
        -32767.999999999996f, 0.0f, -32767.999999999996f, 0.333313f, 0.666687f,
        -98304.0f, 0.0f, -98304.0f, 0.0f, 1.0f,
        32768.0f, 0.0f, -32767.999999999996f, 0.666687f, 0.666687f,
        98304.0f, 0.0f, -98304.0f, 1.0f, 1.0f,
        32768.0f, 0.0f, 32767.999999999996f, 0.666687f, 0.333313f,
        98304.0f, 0.0f, 98304.0f, 1.0f, 0.0f,
        -32767.999999999996f, 0.0f, 32767.999999999996f, 0.333313f, 0.333313f,
        -98304.0f, 0.0f, 98304.0f, 0.0f, 0.0f,

        -8192.0f, 0.0f, 16384.0f, 0.375f, 0.25f,
        -32768.0f, 0.0f, 32768.0f, 0.0f, 0.0f,
        -8192.0f, 0.0f, -16384.0f, 0.375f, 0.75f,
        -32768.0f, 0.0f, -32768.0f, 0.0f, 1.0f,
        8192.0f, 0.0f, -16384.0f, 0.625f, 0.75f,
        32768.0f, 0.0f, -32768.0f, 1.0f, 1.0f,
        8192.0f, 0.0f, 16384.0f, 0.625f, 0.25f,
        32768.0f, 0.0f, 32768.0f, 1.0f, 0.0f,
        -8192.0f, 0.0f, 16384.0f, 0.375f, 0.25f,
        -32768.0f, 0.0f, 32768.0f, 0.0f, 0.0f,

        -2048.0f, 0.0f, 8192.0f, 0.375f, 0.25f,
        -8192.0f, 0.0f, 16384.0f, 0.0f, 0.0f,
        -2048.0f, 0.0f, -8192.0f, 0.375f, 0.75f,
        -8192.0f, 0.0f, -16384.0f, 0.0f, 1.0f,
        2048.0f, 0.0f, -8192.0f, 0.625f, 0.75f,
        8192.0f, 0.0f, -16384.0f, 1.0f, 1.0f,
        2048.0f, 0.0f, 8192.0f, 0.625f, 0.25f,
        8192.0f, 0.0f, 16384.0f, 1.0f, 0.0f,
        -2048.0f, 0.0f, 8192.0f, 0.375f, 0.25f,
        -8192.0f, 0.0f, 16384.0f, 0.0f, 0.0f,

        -512.0f, 0.0f, 4096.0f, 0.375f, 0.25f,
        -2048.0f, 0.0f, 8192.0f, 0.0f, 0.0f,
        -512.0f, 0.0f, -4096.0f, 0.375f, 0.75f,
        -2048.0f, 0.0f, -8192.0f, 0.0f, 1.0f,
        512.0f, 0.0f, -4096.0f, 0.625f, 0.75f,
        2048.0f, 0.0f, -8192.0f, 1.0f, 1.0f,
        512.0f, 0.0f, 4096.0f, 0.625f, 0.25f,
        2048.0f, 0.0f, 8192.0f, 1.0f, 0.0f,
        -512.0f, 0.0f, 4096.0f, 0.375f, 0.25f,
        -2048.0f, 0.0f, 8192.0f, 0.0f, 0.0f,

        -512.0f, 0.0f, 4096.0f, 0.0f, 0.0f,
        -512.0f, 0.0f, -4096.0f, 0.0f, 1.0f,
        512.0f, 0.0f, 4096.0f, 1.0f, 0.0f,
        512.0f, 0.0f, -4096.0f, 1.0f, 1.0f
    };

    /**
     * Fifth component of the six blocks of four coloredVertices at y 0.6096 and z -1615.44. Within
     * a block x steps by 0.5334 (-61.7601, -61.2267, -60.6933, -60.1599), and each next block
     * starts 4.572 lower (-61.7601 to -66.3321).
     */
    private static final Float fullWidth = 38f;
    /**
     * Half of fullWidth (38 / 2 = 19) and the sixth component of the same six blocks. It is a
     * separate literal, so changing fullWidth alone leaves it at 19.
     */
    private static final Float halfWidth = 19f;
    /**
     * Fifth component of the first five blocks of coloredVertices, which share the x positions
     * -18.288, -6.0959997, 6.0959997 and 18.288 at y 1 and z 0. From one block to the next, one
     * more vertex at the right end switches its fifth and sixth components to 255. The first block
     * has none switched and the fifth has all four.
     */
    private static final Float sheetWidth = 128.0f;
    /**
     * Sixth component, paired with sheetWidth on the same vertices. The 47 coloredVertices end
     * with three vertices at y 4.572 and z -1767.84, after the 24 width-based ones, and these use
     * 255 in all four trailing components.
     */
    private static final Float sheetHeight = 64.0f;
    // x, y, z followed by four further components per vertex
    public static final Float coloredVertices[] = {
        -18.288f, 1.0f, 0.0f, 255.0f, MeshTables.sheetWidth, MeshTables.sheetHeight, 255.0f,
        -6.0959997f, 1.0f, 0.0f, 255.0f, MeshTables.sheetWidth, MeshTables.sheetHeight, 255.0f,
        6.0959997f, 1.0f, 0.0f, 255.0f, MeshTables.sheetWidth, MeshTables.sheetHeight, 255.0f,
        18.288f, 1.0f, 0.0f, 255.0f, MeshTables.sheetWidth, MeshTables.sheetHeight, 255.0f,

        -18.288f, 1.0f, 0.0f, 255.0f, MeshTables.sheetWidth, MeshTables.sheetHeight, 255.0f,
        -6.0959997f, 1.0f, 0.0f, 255.0f, MeshTables.sheetWidth, MeshTables.sheetHeight, 255.0f,
        6.0959997f, 1.0f, 0.0f, 255.0f, MeshTables.sheetWidth, MeshTables.sheetHeight, 255.0f,
        18.288f, 1.0f, 0.0f, 255.0f, 255.0f, 255.0f, 255.0f,

        -18.288f, 1.0f, 0.0f, 255.0f, MeshTables.sheetWidth, MeshTables.sheetHeight, 255.0f,
        -6.0959997f, 1.0f, 0.0f, 255.0f, MeshTables.sheetWidth, MeshTables.sheetHeight, 255.0f,
        6.0959997f, 1.0f, 0.0f, 255.0f, 255.0f, 255.0f, 255.0f,
        18.288f, 1.0f, 0.0f, 255.0f, 255.0f, 255.0f, 255.0f,

        -18.288f, 1.0f, 0.0f, 255.0f, MeshTables.sheetWidth, MeshTables.sheetHeight, 255.0f,
        -6.0959997f, 1.0f, 0.0f, 255.0f, 255.0f, 255.0f, 255.0f,
        6.0959997f, 1.0f, 0.0f, 255.0f, 255.0f, 255.0f, 255.0f,
        18.288f, 1.0f, 0.0f, 255.0f, 255.0f, 255.0f, 255.0f,

        -18.288f, 1.0f, 0.0f, 255.0f, 255.0f, 255.0f, 255.0f,
        -6.0959997f, 1.0f, 0.0f, 255.0f, 255.0f, 255.0f, 255.0f,
        6.0959997f, 1.0f, 0.0f, 255.0f, 255.0f, 255.0f, 255.0f,
        18.288f, 1.0f, 0.0f, 255.0f, 255.0f, 255.0f, 255.0f,

        -61.7601f, 0.6096f, -1615.44f, 255.0f, MeshTables.fullWidth, MeshTables.halfWidth, 255.0f,
        -61.2267f, 0.6096f, -1615.44f, 255.0f, MeshTables.fullWidth, MeshTables.halfWidth, 255.0f,
        -60.6933f, 0.6096f, -1615.44f, 255.0f, MeshTables.fullWidth, MeshTables.halfWidth, 255.0f,
        -60.1599f, 0.6096f, -1615.44f, 255.0f, MeshTables.fullWidth, MeshTables.halfWidth, 255.0f,

        -66.3321f, 0.6096f, -1615.44f, 255.0f, MeshTables.fullWidth, MeshTables.halfWidth, 255.0f,
        -65.7987f, 0.6096f, -1615.44f, 255.0f, MeshTables.fullWidth, MeshTables.halfWidth, 255.0f,
        -65.2653f, 0.6096f, -1615.44f, 255.0f, MeshTables.fullWidth, MeshTables.halfWidth, 255.0f,
        -64.7319f, 0.6096f, -1615.44f, 255.0f, MeshTables.fullWidth, MeshTables.halfWidth, 255.0f,

        -70.9041f, 0.6096f, -1615.44f, 255.0f, MeshTables.fullWidth, MeshTables.halfWidth, 255.0f,
        -70.3707f, 0.6096f, -1615.44f, 255.0f, MeshTables.fullWidth, MeshTables.halfWidth, 255.0f,
        -69.8373f, 0.6096f, -1615.44f, 255.0f, MeshTables.fullWidth, MeshTables.halfWidth, 255.0f,
        -69.3039f, 0.6096f, -1615.44f, 255.0f, MeshTables.fullWidth, MeshTables.halfWidth, 255.0f,

        -75.4761f, 0.6096f, -1615.44f, 255.0f, MeshTables.fullWidth, MeshTables.halfWidth, 255.0f,
        -74.942696f, 0.6096f, -1615.44f, 255.0f, MeshTables.fullWidth, MeshTables.halfWidth, 255.0f,
        -74.4093f, 0.6096f, -1615.44f, 255.0f, MeshTables.fullWidth, MeshTables.halfWidth, 255.0f,
        -73.8759f, 0.6096f, -1615.44f, 255.0f, MeshTables.fullWidth, MeshTables.halfWidth, 255.0f,

        -80.048096f, 0.6096f, -1615.44f, 255.0f, MeshTables.fullWidth, MeshTables.halfWidth, 255.0f,
        -79.5147f, 0.6096f, -1615.44f, 255.0f, MeshTables.fullWidth, MeshTables.halfWidth, 255.0f,
        -78.9813f, 0.6096f, -1615.44f, 255.0f, MeshTables.fullWidth, MeshTables.halfWidth, 255.0f,
        -78.4479f, 0.6096f, -1615.44f, 255.0f, MeshTables.fullWidth, MeshTables.halfWidth, 255.0f,

        -84.6201f, 0.6096f, -1615.44f, 255.0f, MeshTables.fullWidth, MeshTables.halfWidth, 255.0f,
        -84.0867f, 0.6096f, -1615.44f, 255.0f, MeshTables.fullWidth, MeshTables.halfWidth, 255.0f,
        -83.5533f, 0.6096f, -1615.44f, 255.0f, MeshTables.fullWidth, MeshTables.halfWidth, 255.0f,
        -83.0199f, 0.6096f, -1615.44f, 255.0f, MeshTables.fullWidth, MeshTables.halfWidth, 255.0f,


        -61.2267f, 4.572f, -1767.84f, 255.0f, 255.0f, 255.0f, 255.0f,
        -60.96f, 4.572f, -1767.84f, 255.0f, 255.0f, 255.0f, 255.0f,
        -60.6933f, 4.572f, -1767.84f, 255.0f, 255.0f, 255.0f, 255.0f,
    };

    /**
     * 68 vertices of five entries, in two halves of 34. Each half is an apex at (0, 1, 0) or (0,
     * -1, 0), then 33 rim points on the unit circle in the y = 0 plane, 11.25 degrees apart,
     * starting and ending at (0, 0, 1) so the rim closes. The upper half walks with x = sin and z
     * = cos of the angle, so its second rim point is (0.19509032, 0, 0.98078525). The lower half
     * walks the opposite way with x negated. Rim texture coordinates are (0.5, 0) above and (0,
     * 0.996094) below, and the apexes use (0, 0) and (1, 0.996094).
     */
    public static final Float unitCircle[] = {
        0.0f, 1.0f, 0.0f, 0.0f, 0.0f,
        0.0f, 0.0f, 1.0f, 0.5f, 0.0f,
        0.19509032f, 0.0f, 0.98078525f, 0.5f, 0.0f,
        0.38268343f, 0.0f, 0.9238795f, 0.5f, 0.0f,
        0.55557024f, 0.0f, 0.8314696f, 0.5f, 0.0f,
        0.70710677f, 0.0f, 0.70710677f, 0.5f, 0.0f,
        0.8314696f, 0.0f, 0.55557024f, 0.5f, 0.0f,
        0.9238795f, 0.0f, 0.38268343f, 0.5f, 0.0f,
        0.98078525f, 0.0f, 0.19509032f, 0.5f, 0.0f,
        1.0f, 0.0f, 0.0f, 0.5f, 0.0f,
        0.98078525f, 0.0f, -0.19509032f, 0.5f, 0.0f,
        0.9238795f, 0.0f, -0.38268343f, 0.5f, 0.0f,
        0.8314696f, 0.0f, -0.55557024f, 0.5f, 0.0f,
        0.70710677f, 0.0f, -0.70710677f, 0.5f, 0.0f,
        0.55557024f, 0.0f, -0.8314696f, 0.5f, 0.0f,
        0.38268343f, 0.0f, -0.9238795f, 0.5f, 0.0f,
        0.19509032f, 0.0f, -0.98078525f, 0.5f, 0.0f,
        0.0f, 0.0f, -1.0f, 0.5f, 0.0f,
        -0.19509032f, 0.0f, -0.98078525f, 0.5f, 0.0f,
        -0.38268343f, 0.0f, -0.9238795f, 0.5f, 0.0f,
        -0.55557024f, 0.0f, -0.8314696f, 0.5f, 0.0f,
        -0.70710677f, 0.0f, -0.70710677f, 0.5f, 0.0f,
        -0.8314696f, 0.0f, -0.55557024f, 0.5f, 0.0f,
        -0.9238795f, 0.0f, -0.38268343f, 0.5f, 0.0f,
        -0.98078525f, 0.0f, -0.19509032f, 0.5f, 0.0f,
        -1.0f, 0.0f, 0.0f, 0.5f, 0.0f,
        -0.98078525f, 0.0f, 0.19509032f, 0.5f, 0.0f,
        -0.9238795f, 0.0f, 0.38268343f, 0.5f, 0.0f,
        -0.8314696f, 0.0f, 0.55557024f, 0.5f, 0.0f,
        -0.70710677f, 0.0f, 0.70710677f, 0.5f, 0.0f,
        -0.55557024f, 0.0f, 0.8314696f, 0.5f, 0.0f,
        -0.38268343f, 0.0f, 0.9238795f, 0.5f, 0.0f,
        -0.19509032f, 0.0f, 0.98078525f, 0.5f, 0.0f,
        0.0f, 0.0f, 1.0f, 0.5f, 0.0f,
        0.0f, -1.0f, 0.0f, 1.0f, 0.996094f,
        0.0f, 0.0f, 1.0f, 0.0f, 0.996094f,
        -0.19509032f, 0.0f, 0.98078525f, 0.0f, 0.996094f,
        -0.38268343f, 0.0f, 0.9238795f, 0.0f, 0.996094f,
        -0.55557024f, 0.0f, 0.8314696f, 0.0f, 0.996094f,
        -0.70710677f, 0.0f, 0.70710677f, 0.0f, 0.996094f,
        -0.8314696f, 0.0f, 0.55557024f, 0.0f, 0.996094f,
        -0.9238795f, 0.0f, 0.38268343f, 0.0f, 0.996094f,
        -0.98078525f, 0.0f, 0.19509032f, 0.0f, 0.996094f,
        -1.0f, 0.0f, 0.0f, 0.0f, 0.996094f,
        -0.98078525f, 0.0f, -0.19509032f, 0.0f, 0.996094f,
        -0.9238795f, 0.0f, -0.38268343f, 0.0f, 0.996094f,
        -0.8314696f, 0.0f, -0.55557024f, 0.0f, 0.996094f,
        -0.70710677f, 0.0f, -0.70710677f, 0.0f, 0.996094f,
        -0.55557024f, 0.0f, -0.8314696f, 0.0f, 0.996094f,
        -0.38268343f, 0.0f, -0.9238795f, 0.0f, 0.996094f,
        -0.19509032f, 0.0f, -0.98078525f, 0.0f, 0.996094f,
        0.0f, 0.0f, -1.0f, 0.0f, 0.996094f,
        0.19509032f, 0.0f, -0.98078525f, 0.0f, 0.996094f,
        0.38268343f, 0.0f, -0.9238795f, 0.0f, 0.996094f,
        0.55557024f, 0.0f, -0.8314696f, 0.0f, 0.996094f,
        0.70710677f, 0.0f, -0.70710677f, 0.0f, 0.996094f,
        0.8314696f, 0.0f, -0.55557024f, 0.0f, 0.996094f,
        0.9238795f, 0.0f, -0.38268343f, 0.0f, 0.996094f,
        0.98078525f, 0.0f, -0.19509032f, 0.0f, 0.996094f,
        1.0f, 0.0f, 0.0f, 0.0f, 0.996094f,
        0.98078525f, 0.0f, 0.19509032f, 0.0f, 0.996094f,
        0.9238795f, 0.0f, 0.38268343f, 0.0f, 0.996094f,
        0.8314696f, 0.0f, 0.55557024f, 0.0f, 0.996094f,
        0.70710677f, 0.0f, 0.70710677f, 0.0f, 0.996094f,
        0.55557024f, 0.0f, 0.8314696f, 0.0f, 0.996094f,
        0.38268343f, 0.0f, 0.9238795f, 0.0f, 0.996094f,
        0.19509032f, 0.0f, 0.98078525f, 0.0f, 0.996094f,
        0.0f, 0.0f, 1.0f, 0.0f, 0.996094f
    };

    /**
     * Texture-coordinate magnitude for the ±50000 corners of worldVertices, so u and v there equal
     * 0.4096 times x and z: 50000 × 0.4096 = 20480.
     */
    public static final Float largeScale = 20480.0f;
    /**
     * Evaluates to 2048, a tenth of largeScale, matching the ±5000 inner corners, which are a
     * tenth of ±50000. The ratio stays 0.4096 (5000 × 0.4096 = 2048), so u and v per unit of
     * distance are equal at inner and outer corners. It must stay below largeScale in the text
     * because it reads that field during static initialization.
     */
    public static final Float smallScale = largeScale / 10f;
    /**
     * 32 vertices of five entries. The first ten alternate outer (±50000) and inner (±5000)
     * corners around the loop at y 0 and close by repeating the first pair. The next six repeat
     * the (-5000, -5000) corner three times, then list (5000, -5000), (-5000, 5000) and (5000,
     * 5000). The same sixteen then repeat at y 50. Every vertex's texture coordinates are its x
     * and z scaled by 0.4096 through largeScale and smallScale.
     */
    public static final Float worldVertices[] = {
        -50000f, 0f, -50000f,           -MeshTables.largeScale, -MeshTables.largeScale,
        -5000f, 0f, -5000f,              -MeshTables.smallScale, -MeshTables.smallScale,
        50000f, 0f, -50000f,            MeshTables.largeScale, -MeshTables.largeScale,
        5000f, 0f, -5000f,               MeshTables.smallScale, -MeshTables.smallScale,
        50000f, 0f, 50000f,             MeshTables.largeScale, MeshTables.largeScale,
        5000f, 0f, 5000f,                MeshTables.smallScale, MeshTables.smallScale,
        -50000f, 0f, 50000f,            -MeshTables.largeScale, MeshTables.largeScale,
        -5000f, 0f, 5000f,               -MeshTables.smallScale, MeshTables.smallScale,
        -50000f, 0f, -50000f,           -MeshTables.largeScale, -MeshTables.largeScale,
        -5000f, 0f, -5000f,              -MeshTables.smallScale, -MeshTables.smallScale,

        -5000f, 0f, -5000f,               -MeshTables.smallScale, -MeshTables.smallScale,
        -5000f, 0f, -5000f,               -MeshTables.smallScale, -MeshTables.smallScale,
        -5000f, 0f, -5000f,               -MeshTables.smallScale, -MeshTables.smallScale,
        5000f, 0f, -5000f,                MeshTables.smallScale, -MeshTables.smallScale,
        -5000f, 0f, 5000f,                -MeshTables.smallScale, MeshTables.smallScale,
        5000f, 0f, 5000f,                 MeshTables.smallScale, MeshTables.smallScale,

        -50000f, 50f, -50000f,          -MeshTables.largeScale, -MeshTables.largeScale,
        -5000f, 50f, -5000f,             -MeshTables.smallScale, -MeshTables.smallScale,
        50000f, 50f, -50000f,           MeshTables.largeScale, -MeshTables.largeScale,
        5000f, 50f, -5000f,              MeshTables.smallScale, -MeshTables.smallScale,
        50000f, 50f, 50000f,            MeshTables.largeScale, MeshTables.largeScale,
        5000f, 50f, 5000f,               MeshTables.smallScale, MeshTables.smallScale,
        -50000f, 50f, 50000f,           -MeshTables.largeScale, MeshTables.largeScale,
        -5000f, 50f, 5000f,              -MeshTables.smallScale, MeshTables.smallScale,
        -50000f, 50f, -50000f,          -MeshTables.largeScale, -MeshTables.largeScale,
        -5000f, 50f, -5000f,             -MeshTables.smallScale, -MeshTables.smallScale,

        -5000f, 50f, -5000f,              -MeshTables.smallScale, -MeshTables.smallScale,
        -5000f, 50f, -5000f,              -MeshTables.smallScale, -MeshTables.smallScale,
        -5000f, 50f, -5000f,              -MeshTables.smallScale, -MeshTables.smallScale,
        5000f, 50f, -5000f,               MeshTables.smallScale, -MeshTables.smallScale,
        -5000f, 50f, 5000f,               -MeshTables.smallScale, MeshTables.smallScale,
        5000f, 50f, 5000f,                MeshTables.smallScale, MeshTables.smallScale
    };

    /**
     * Four corners of a 40 by 40 square at z -10, each given only as x, y, z with no texture
     * coordinates. They are ordered (-20, -20), (-20, 20), (20, -20), (20, 20), so x changes only
     * once, between the second and third.
     */
    public static final Float[] quadCorners = {
        -20f, -20f, -10f,
        -20f, 20f, -10f,
        20f, -20f, -10f,
        20f, 20f, -10f
    };

    /**
     * Eight vertices of five entries, forming two squares at y 1 with half-widths 0.03 and then
     * 0.04, both listed in the same corner order. u is 0 where x is positive and 1 where it is
     * negative, so u runs opposite to x. v is 1 where z is negative and 0 where it is positive.
     */
    public static final Float[] smallOffsets = {
        0.03f, 1.0f, -0.03f, // position
        0.f, 1.0f, // tex coord

        -0.03f, 1.0f, -0.03f, // position
        1.f, 1.0f, // tex coord

        0.03f, 1.0f, 0.03f, // position
        0.f, 0.0f, // tex coord

        -0.03f, 1.0f, 0.03f, // position
        1.f, 0.0f, // tex coord

        0.04f, 1.0f, -0.04f, // position
        0.f, 1.0f, // tex coord

        -0.04f, 1.0f, -0.04f, // position
        1.f, 1.0f, // tex coord

        0.04f, 1.0f, 0.04f, // position
        0.f, 0.0f, // tex coord

        -0.04f, 1.0f, 0.04f, // position
        1.f, 0.0f, // tex coord
    };

}
