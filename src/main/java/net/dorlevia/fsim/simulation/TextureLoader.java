/*
 * Loads texture assets and uploads them, with their mipmap levels, into an OpenGL ES 1.1 texture
 * object. On its first call, loadTexture picks the asset directory and extension from the
 * compression setting and caches a sorted listing of that directory plus the raw directory. Each
 * call then opens either a split stream or a single asset and hands it to the PVR or DDS parser.
 * Both parsers copy the pixel data into a direct buffer, bind the texture, set the filter and wrap
 * parameters, and upload each level, dropping levels wider than maxTextureSize. Every upload goes
 * through GLES11, so calls need a thread with a current GL context.
 */
package net.dorlevia.fsim.simulation;

import android.content.res.AssetManager;
import android.opengl.GLES11;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import net.dorlevia.fsim.Def;
import net.dorlevia.fsim.FsimApp;
import net.dorlevia.fsim.Settings2;
import net.dorlevia.fsim.util.SplitFileInputStream;

public final class TextureLoader {
    // PVR pixel formats of uncompressed textures
    private static final int GL_OGL8         = 0x16;
    private static final int GL_OGL88        = 0x17;
    private static final int GL_OGL565       = 0x13;
    private static final int GL_OGL1555      = 0x11;
    private static final int GL_OGL4444      = 0x10;
    private static final int GL_OGL8888      = 0x12;
    private static final int GL_OGLA8        = 0x1b;

    /**
     * Sorted names from the selected texture directory and the raw directory, filled on the first
     * loadTexture call and searched to find split files. A name present in both directories
     * appears twice.
     */
    private static String[] fileNames;

    /**
     * Both stay empty until the first loadTexture call. Because textureDir is public, setting it
     * back to an empty string makes the next call redo the directory choice and the asset listing.
     */
    public static String textureDir = "", textureExtension = "";
    /**
     * Width limit for uploaded mip levels: wider levels are skipped, and the first level that fits
     * becomes GL level 0.
     */
    private static int maxTextureSize = 2048;
    /**
     * Affects only textures loaded afterwards. For example, a 2048-wide texture then uploads its
     * 512, 256, ... levels, with 512 as level 0.
     */
    public static void setReducedTextureSize() {
        maxTextureSize = 512;
    }

    /**
     * Loads a texture from the assets and uploads it to the given OpenGL texture.
     * @param filename the filename (without dir, not including extension)
     * @param textureNumber OpenGL texture name to bind
     * @param iGLFilter texture minifying function for GL_TEXTURE_MIN_FILTER
     * @param wrapS value for GL_TEXTURE_WRAP_S
     * @param wrapT value for GL_TEXTURE_WRAP_T
     * @throws IOException 
     */
    public static void loadTexture(String filename, int textureNumber, int iGLFilter, int wrapS, int wrapT) throws IOException {
        // initialize textureDir and textureExtension variables if not already initialized
        if (textureDir.length() == 0) {
            // Every branch, default included, sets a non-empty directory, so this block runs only
            // once unless textureDir is cleared.
            switch (Settings2.getInstance().glCompression) {
                case PVRTC:
                    textureDir = "textures/pvr";
                    textureExtension = ".pvr";
                    break;
                case ATITC:
                    textureDir = "textures/atc";
                    textureExtension = ".dds";
                    break;
                case S3TC:
                    textureDir = "textures/dxt";
                    textureExtension = ".dds";
                    break;
                case ETC:
                    textureDir = "textures/etc";
                    textureExtension = ".pvr";
                    break;
                default:
                    textureDir = "textures/raw";
                    textureExtension = ".raw";
                    break;
            }
            Log.v("TextureLoader", "initTextureDir(): "+textureDir+" Ext: "+textureExtension);

            // Both listings are merged so that split parts are found whichever of the two
            // directories holds them.
            String[] A = FsimApp.getAssetManager().list(textureDir);
            String[] B = FsimApp.getAssetManager().list("textures/raw");
            fileNames = new String[A.length + B.length];
            for (int i = 0 ; i < A.length ; i++) {
                fileNames[i] = A[i];
                Log.v("TextureLoader", "file: ["+i+"] "+fileNames[i]);
            }
            for (int i = 0 ; i < B.length ; i++) {
                fileNames[A.length+i] = B[i];
                Log.v("TextureLoader", "file: ["+(A.length+i)+"] "+fileNames[A.length+i]);
            }
            // Arrays.binarySearch below needs the array sorted in natural String order.
            Arrays.sort(fileNames); // for later binary search
        }

        // files ending in .raw are always loaded from the raw directory without an additional extension
        String dir = filename.endsWith(".raw") ? "textures/raw" : textureDir;
        // Names ending in .raw get no extension appended, so "sky.raw" maps to
        // textures/raw/sky.raw whatever the compression setting is.
        String ext = filename.endsWith(".raw") ? "" : textureExtension;
        String filepath = dir + "/" + filename + ext;
        Log.v("TextureLoader", "Loading texture: " + filepath);

	InputStream is;
        // Try to open the split file first and fall back to the standard asset file if not present.
        int splitPartCount = 0;
        // The escaped backslashes yield the regex \d\d, so exactly two digits must follow ".big_".
        String big_NN = ext + ".big_\\d\\d"; // .big_NN extension - RegEx pattern matching with two digits. E.g. .big_00, .big_99
        // Only the presence of part 00 decides whether the texture is split. For example,
        // "sky.pvr.big_00" in the listing sends filename "sky" with extension ".pvr" down the
        // split path.
        boolean foundBigFile = Arrays.binarySearch(fileNames, filename + ext + ".big_00") >= 0;
        // Each listed name matching filename, extension and ".big_" plus two digits counts as one
        // part. Parts sky.pvr.big_00 to sky.pvr.big_02 give a count of 3, passed along with the
        // base path ending in ".big".
        if (foundBigFile) {
            for (String file : fileNames) {
                if (file.matches (filename + big_NN)) splitPartCount++;
            }
            is = new SplitFileInputStream(filepath + ".big", splitPartCount);
        } else {
            is = FsimApp.getAssetManager().open(filepath, AssetManager.ACCESS_STREAMING);
        }

        // The empty extension belongs to .raw files, so raw textures are parsed with the PVR
        // header layout too. Any other extension stops with an AssertionError before the stream is
        // closed.
        if (ext.equals(".pvr") || ext.equals("")) {
            loadPvrTexture(is, textureNumber, iGLFilter, wrapS, wrapT);
        } else if (ext.equals(".dds")) {
            loadDdsTexture(is, textureNumber, iGLFilter, wrapS, wrapT);
        } else {
            throw new AssertionError("unsupported Texture format: (dir: "+dir+", ext: "+ext+")");
        }
        if (is != null) {
            is.close();
        }
    }

    /**
     * Reads a little-endian PVR header of seven ints, copies dataSize bytes of pixel data into a
     * direct buffer, and uploads the levels from largest to smallest. Each level's byte length
     * comes from its width, height and bitCount or block layout. The buffer position moves by that
     * length after every level, uploaded or not, so the next level starts at the right byte. Width
     * and height halve after each level, never below 1.
     */
    private static void loadPvrTexture(InputStream is, int textureNumber, int iGLFilter, int wrapS, int wrapT) throws IOException {
        int dataLength = 0, dataOffset = 0, level = 0;
        DataInputStream dis = new DataInputStream(is);
        // the PVR header is little endian
        int headerSize = Integer.reverseBytes(dis.readInt());
        int height = Integer.reverseBytes(dis.readInt());
        int width = Integer.reverseBytes(dis.readInt());
        // The header stores the number of levels beyond the base image, so 1 is added; a stored 0
        // means a single level.
        int mipMapCount = Integer.reverseBytes(dis.readInt()) + 1;
        int pfFlags = Integer.reverseBytes(dis.readInt());
        // The low byte selects the pixel format and is matched against 24, 25, 54 and the GL_OGL
        // constants. The remaining bits are kept as channelType and are only tested for bit 32768
        // in the PVRTC branches.
        int dataFormatFlags = pfFlags & 0xff;
        int channelType = pfFlags & ~0xff;
        int dataSize = Integer.reverseBytes(dis.readInt());
        int bitCount = Integer.reverseBytes(dis.readInt());
        // PVRTC 2bpp (24), PVRTC 4bpp (25) and ETC1 (54) are compressed, everything else is raw
        boolean compressedImage = dataFormatFlags == 25 || dataFormatFlags == 24 || dataFormatFlags == 54;
        // The seven ints just read take 28 bytes, so skipping headerSize minus 28 lands on the
        // first pixel byte.
        is.skip(headerSize - 28);
        Log.v("", "headerSize = "+headerSize);
        Log.v("","dataSize = "+dataSize);
        Log.v("","skipping "+(headerSize - 28)+" bytes");
        Log.v("","format: "+String.format("0x%02X", dataFormatFlags)+" format & flags: "+String.format("0x%02X", pfFlags)+" width: "+width+" height: "+height);
        // Only dataSize bytes are written into it; the extra headerSize bytes stay unused.
        ByteBuffer directBuffer = ByteBuffer.allocateDirect(dataSize + headerSize); // allocate a new direct bytebuffer for read data
        directBuffer.order(ByteOrder.nativeOrder()); // correct byte order
        int readLength, readOffset = 0; // bytes read per loop
        byte[] data = new byte[16*1024];
        // Reads in chunks of at most 16 KiB, capped by the bytes still missing, so that dataSize
        // bytes are consumed. For example, dataSize 40000 takes reads of 16384, 16384 and 7232.
        while (readOffset < dataSize) {
            readLength = is.read(data, 0, Math.min(data.length, dataSize - readOffset));
            readOffset += readLength;
            directBuffer.put(data, 0, readLength);
        }
        dis.close();
        ((Buffer) directBuffer).rewind(); // back to position 0
        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, textureNumber);
        GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, iGLFilter);
        GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
        GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, wrapS);
        GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, wrapT);
        Log.v("", "GL Error = "+GLES11.glGetError());
        // level counts only uploaded levels while i counts levels in the file, so skipped oversize
        // levels leave no gaps in the GL level numbers.
        for (int i = 0; i < mipMapCount; i++) {
            dataLength = 0;
            
            if (compressedImage) {
                switch (dataFormatFlags) {
                    case 24: // PVRTC 2bpp
                        // With bitCount 2, a 256x256 level needs 16384 bytes. Small levels are
                        // raised to 32 bytes: a 4x4 level computes to 4 bytes and becomes 32.
                        dataLength = Math.max(32, width * height * bitCount / 8);
                        // The break leaves dataLength set, so the oversize level is still stepped
                        // over in the buffer.
                        if (width > maxTextureSize) break;
                        // When bit 32768 of channelType is set, the RGBA variant named in the log
                        // is uploaded; otherwise the RGB one is.
                        if ((channelType & 32768) > 0) {
                            Log.v("TextureLoader", "glCompressedTexImage2D(GL_TEXTURE_2D, "+level+", GL_COMPRESSED_RGBA_PVRTC_2BPPV1_IMG, "+width+", "+height+", 0, "+dataLength+", directBuffer);");
                            GLES11.glCompressedTexImage2D(GLES11.GL_TEXTURE_2D, level, 0x8C03,
                                width, height, 0, dataLength, directBuffer);
                            level++;
                        } else {
                            Log.v("TextureLoader", "glCompressedTexImage2D(GL_TEXTURE_2D, "+level+", GL_COMPRESSED_RGB_PVRTC_2BPPV1_IMG, "+width+", "+height+", 0, "+dataLength+", directBuffer);");
                            GLES11.glCompressedTexImage2D(GLES11.GL_TEXTURE_2D, level, 0x8C01,
                                    width, height, 0, dataLength, directBuffer);
                            level++;
                        }
                        break;
                    case 25: // PVRTC 4bpp
                        // Same sizing as the 2bpp case: with bitCount 4, a 256x256 level needs
                        // 32768 bytes and the next, 128x128, needs 8192.
                        dataLength = Math.max(32, width * height * bitCount / 8);
                        if (width > maxTextureSize) break;
                        if ((channelType & 32768) > 0) {
                            Log.v("TextureLoader", "glCompressedTexImage2D(GL_TEXTURE_2D, "+level+", GL_COMPRESSED_RGBA_PVRTC_4BPPV1_IMG, "+width+", "+height+", 0, "+dataLength+", directBuffer);");
                            GLES11.glCompressedTexImage2D(GLES11.GL_TEXTURE_2D, level, 0x8C02,
                                width, height, 0, dataLength, directBuffer);
                            level++;
                        } else {
                            Log.v("TextureLoader", "glCompressedTexImage2D(GL_TEXTURE_2D, "+level+", GL_COMPRESSED_RGB_PVRTC_4BPPV1_IMG, "+width+", "+height+", 0, "+dataLength+", directBuffer);");
                            GLES11.glCompressedTexImage2D(GLES11.GL_TEXTURE_2D, level, 0x8C00,
                                    width, height, 0, dataLength, directBuffer);
                            level++;
                        }
                        break;
                    case 54: // ETC1
                        // ETC1 data is counted in 4x4 blocks of 8 bytes, with each dimension
                        // rounded up to whole blocks. A 256x256 level gives 64*8*64 = 32768 bytes,
                        // and a 2x2 level still takes one 8-byte block.
                        dataLength = (((width + 3) >> 2) * 8) * ((height + 3) >> 2);
                        if (width > maxTextureSize) break;
                        Log.v("TextureLoader","glCompressedTexImage2D(GL_TEXTURE_2D, "+level+", GL_ETC1_RGB8_OES, "+width+", "+height+", 0, "+dataLength+", directBuffer);");
                        GLES11.glCompressedTexImage2D(GLES11.GL_TEXTURE_2D, level, 0x8D64,
                                width, height, 0, dataLength, directBuffer);
                        level++;
                        break;
                }
                Log.v("TextureLoader","GL Error = "+GLES11.glGetError());
            } else { // Raw
                int nType=0;
                int formatType = 0, pixelDepth;
                // For example, a 512x512 level with bitCount 32 takes 1048576 bytes. This length
                // is used for stepping through the buffer even when the format is not recognised.
                dataLength = width * height * bitCount / 8;
                switch (dataFormatFlags) {
                    case GL_OGL4444:
                        nType = GLES11.GL_UNSIGNED_SHORT_4_4_4_4;
                        formatType = GLES11.GL_RGBA;
                        Log.v("TextureLoader","format: OGL4444");
                        break;
                    case GL_OGL1555:
                        nType = GLES11.GL_UNSIGNED_SHORT_5_5_5_1;
                        formatType = GLES11.GL_RGBA;
                        Log.v("TextureLoader","format: OGL1555");
                        break;
                    case GL_OGL8888:
                        nType = GLES11.GL_UNSIGNED_BYTE;
                        formatType = GLES11.GL_RGBA;
                        Log.v("TextureLoader","format: OGL8888");
                        break;
                    case GL_OGL565:
                        nType = GLES11.GL_UNSIGNED_SHORT_5_6_5;
                        formatType = GLES11.GL_RGB;
                        Log.v("TextureLoader","format: OGL565");
                        break;
                    case GL_OGL8:
                        nType = GLES11.GL_UNSIGNED_BYTE;
                        formatType = GLES11.GL_LUMINANCE;
                        Log.v("TextureLoader","format: OGL8");
                        break;
                    case GL_OGL88:
                        nType = GLES11.GL_UNSIGNED_BYTE;
                        formatType = GLES11.GL_LUMINANCE_ALPHA;
                        Log.v("TextureLoader","format: OGL88");
                        break;
                    case GL_OGLA8:
                        nType = GLES11.GL_UNSIGNED_BYTE;
                        formatType = GLES11.GL_ALPHA;
                        Log.v("TextureLoader","format: OGLA8");
                        break;
                    default:
                        Log.v("TextureLoader","unknown format("+dataFormatFlags+")");
                        break;
                }
                // GLES 1.1 requires internalformat to equal format, so the same value is passed
                // for both in glTexImage2D.
                pixelDepth = formatType;
                int glError = GLES11.glGetError();
                // Raw levels wider than the limit are skipped the same way as compressed ones;
                // only the buffer offset moves.
                if (width <= maxTextureSize) {
                    Log.v("", "GL Error = "+glError);
                    Log.v("", "glTexImage2D("+level+", "+width+", "+height+
                            " pos "+directBuffer.position()+")");
                    GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, level,  pixelDepth, width,
                            height, 0, pixelDepth, nType, directBuffer);
                    Log.v("", "GL Error = "+GLES11.glGetError());
                    level++;
                }
            }
            // The running total gives the absolute start of the next level. For 256x256 4bpp
            // PVRTC, levels start at 0, 32768, 40960, and so on.
            dataOffset += dataLength;
            ((Buffer) directBuffer).position(dataOffset);
            // Each dimension halves separately with a floor of 1, so 256x64 goes to 128x32, and
            // later 4x1, 2x1, 1x1.
            width  = Math.max(1, width / 2);
            height = Math.max(1, height / 2);
        }
        // Once all levels are uploaded, the buffer is passed to Def.freeDirectBuffer, followed by
        // a garbage collection request.
        Def.freeDirectBuffer(directBuffer);
        System.gc();
    }

    /**
     * Reads the magic int and a 124-byte DDS header with DataInputStream's big-endian reads, then
     * byte-swaps the fields it uses. Level sizes come from the FourCC block size rather than from
     * pitchOrLinearSize, and only the sum of these sizes is read from the stream. Levels wider
     * than maxTextureSize are stepped over in the buffer. The rest are uploaded with consecutive
     * level numbers starting at 0.
     */
    private static void loadDdsTexture(InputStream is, int textureNumber, int iGLFilter, int wrapS, int wrapT) throws IOException {
        int magic, size, flags, height, width, pitchOrLinearSize, mipMapCountOrAux, pfSize, pfFlags, pfFourCC;
        int ddsCaps1, ddsCaps2;
        DataInputStream dis = new DataInputStream(is);
        magic = dis.readInt();
        size = dis.readInt();
        flags = dis.readInt();
        height = dis.readInt();
        width = dis.readInt();
        pitchOrLinearSize = dis.readInt();
        dis.readInt(); // depth
        mipMapCountOrAux = dis.readInt();
        dis.readInt(); // dwReserved1
        dis.readInt(); // dwReserved1
        dis.readInt(); // dwReserved1
        dis.readInt(); // dwReserved1
        dis.readInt(); // dwReserved1
        dis.readInt(); // dwReserved1
        dis.readInt(); // dwReserved1
        dis.readInt(); // dwReserved1
        dis.readInt(); // dwReserved1
        dis.readInt(); // dwReserved1
        dis.readInt(); // dwReserved1
        pfSize = dis.readInt();
        pfFlags = dis.readInt();
        pfFourCC = dis.readInt();
        dis.readInt(); // pf.dwRGBBitCount 
        dis.readInt(); // pf.dwRBitMask
        dis.readInt(); // pf.dwGBitMask
        dis.readInt(); // pf.dwBBitMask
        dis.readInt(); // pf.dwABitMask
        // the DDS header is little endian, DataInputStream reads big endian
        magic = Integer.reverseBytes(magic);
        size = Integer.reverseBytes(size);
        flags = Integer.reverseBytes(flags);
        height = Integer.reverseBytes(height);
        width = Integer.reverseBytes(width);
        pitchOrLinearSize = Integer.reverseBytes(pitchOrLinearSize);
        mipMapCountOrAux = Integer.reverseBytes(mipMapCountOrAux);
        pfSize = Integer.reverseBytes(pfSize);
        pfFlags = Integer.reverseBytes(pfFlags);
        pfFourCC = Integer.reverseBytes(pfFourCC);
        ddsCaps1 = Integer.reverseBytes(dis.readInt());
        ddsCaps2 = Integer.reverseBytes(dis.readInt());
        dis.readInt(); // ddsCaps3
        dis.readInt(); // ddsCaps4
        dis.readInt(); // dwReserved2
        // The ints read cover the magic plus 124 header bytes; a larger size value skips the
        // excess before the pixel data.
        is.skip(size-124);
        Log.v("","magic: "+String.format("0x%08X", magic));
        Log.v("","size: "+size);
        Log.v("","flags: "+String.format("0x%08X", flags));
        Log.v("","height: "+height);
        Log.v("","width: "+width);
        Log.v("","pitchOrLinearSize: "+pitchOrLinearSize);
        Log.v("","mipMapCountOrAux: "+mipMapCountOrAux);
        Log.v("","pfSize: "+pfSize);
        Log.v("","pfFlags: "+pfFlags);
        Log.v("","pfFourCC: "+String.format("0x%08X", pfFourCC));
        Log.v("","ddsCaps1: "+ddsCaps1);
        Log.v("","ddsCaps2: "+ddsCaps2);
        // A wrong DDS magic value returns after the header has been consumed, with no texture
        // bound or uploaded; loadTexture still closes the stream.
        if (magic != 0x20534444) {
            Log.e("TextureLoader", "invalid dss magic: "+String.format("0x%08X", magic));
            return;
        }
        // The header's mip count sizes the array. A count of 0 gives an empty buffer and no
        // uploads.
        int[] mipSize = new int[mipMapCountOrAux];
        int bufferLength = 0;
        for (int i = 0 ; i < mipMapCountOrAux ; i++) {
            switch(pfFourCC) {
                case 0x20435441: // "ATC "
                case 0x31545844: // "DXT1"
                case 0x32545844: // "DXT2"
                    // Counts 8-byte 4x4 blocks, at least one per dimension. A 1024x1024 texture
                    // needs 256*256*8 = 524288 bytes at level 0, and 8 bytes once a level is 4x4
                    // or smaller.
                    mipSize[i] += Math.max(1, (width >> i) / 4) * Math.max(1, (height >> i) / 4) * 8;
                    break;
                case 0x33545844: // "DXT3"
                case 0x35545844: // "DXT5"
                case 0x41435441: // "ATCA"
                case 0x49435441: // "ATCI"
                    // Counts 16-byte blocks: a 1024x1024 texture takes 1048576 bytes at level 0
                    // and 262144 at level 1.
                    mipSize[i] += Math.max(1, (width >> i) / 4) * Math.max(1, (height >> i) / 4) * 16;
                    break;
                // An unrecognised FourCC leaves every size at 0, so nothing is read and the
                // default branch below uploads nothing.
                default:
                    break;
            }
            bufferLength += mipSize[i];
        }
        // Holds only the pixel data; any bytes past the computed total are left unread in the
        // stream.
        ByteBuffer directBuffer = ByteBuffer.allocateDirect(bufferLength);
        directBuffer.order(ByteOrder.nativeOrder()); // correct byte order
        int nLength, nDone = 0; // bytes read
        byte[] data = new byte[16*1024];
        // copy file into bytebuffer
        while (nDone < bufferLength) {
            // Same chunked copy as the PVR loader, at most 16 KiB per read, stopping at
            // bufferLength bytes.
            nLength = is.read(data, 0, Math.min(data.length, bufferLength - nDone));
            nDone += nLength;
            directBuffer.put(data, 0, nLength);
        }
        dis.close();
        ((Buffer) directBuffer).rewind();
        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, textureNumber);
        GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, iGLFilter);
        GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
        GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, wrapS);
        GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, wrapT);
        int offset = 0, levelNumber = 0;
        // i indexes the file's levels for sizes and shifts, while levelNumber counts only the
        // levels actually uploaded.
        for (int i = 0 ; i < mipMapCountOrAux; i++) {
            Log.v("", "count: " + i+", mipmap level "+levelNumber);
            // skip mipmap levels that are larger than the maximum texture size
            if ((width >> i) > maxTextureSize) {
                // Moving past the skipped level's bytes keeps the next level aligned with its
                // data.
                offset += mipSize[i];
                ((Buffer) directBuffer).position(offset);
                continue;
            }
            switch(pfFourCC) {
                case 0x20435441 : // "ATC "
                    Log.v("","glCompressedTexImage2D(GL_TEXTURE_2D, "+levelNumber+", GL_ATC_RGB_AMD,"+(width >> i)+", "+(height >> i)+", 0, "+mipSize[i]+", directBuffer)");
                    // Dimensions are clamped to 1 because shifting a non-square size can reach 0:
                    // 256x64 at i = 7 gives 2x0, which is uploaded as 2x1.
                    GLES11.glCompressedTexImage2D(GLES11.GL_TEXTURE_2D, levelNumber++, 0x8C92, Math.max(1, width >> i), Math.max(1, height >> i), 0, mipSize[i], directBuffer);
                    break;
                case 0x31545844 : // "DXT1"
                    Log.v("","glCompressedTexImage2D(GL_TEXTURE_2D, "+levelNumber+", GL_COMPRESSED_RGB_S3TC_DXT1_EXT,"+(width >> i)+", "+(height >> i)+", 0, "+mipSize[i]+", directBuffer)");
                    GLES11.glCompressedTexImage2D(GLES11.GL_TEXTURE_2D, levelNumber++, 0x83F0, Math.max(1, width >> i), Math.max(1, height >> i), 0, mipSize[i], directBuffer);
                    break;
                case 0x32545844 : // "DXT2"
                    Log.v("","glCompressedTexImage2D(GL_TEXTURE_2D, "+levelNumber+", GL_COMPRESSED_RGBA_S3TC_DXT1_EXT,"+(width >> i)+", "+(height >> i)+", 0, "+mipSize[i]+", directBuffer)");
                    GLES11.glCompressedTexImage2D(GLES11.GL_TEXTURE_2D, levelNumber++, 0x83F1, Math.max(1, width >> i), Math.max(1, height >> i), 0, mipSize[i], directBuffer);
                    break;
                case 0x33545844 : // "DXT3"
                    Log.v("","glCompressedTexImage2D(GL_TEXTURE_2D, "+levelNumber+", GL_COMPRESSED_RGBA_S3TC_DXT3_EXT,"+(width >> i)+", "+(height >> i)+", 0, "+mipSize[i]+", directBuffer)");
                    GLES11.glCompressedTexImage2D(GLES11.GL_TEXTURE_2D, levelNumber++, 0x83F2, Math.max(1, width >> i), Math.max(1, height >> i), 0, mipSize[i], directBuffer);
                    break;
                case 0x35545844 : // "DXT5"
                    Log.v("","glCompressedTexImage2D(GL_TEXTURE_2D, "+levelNumber+", GL_COMPRESSED_RGBA_S3TC_DXT5_EXT,"+(width >> i)+", "+(height >> i)+", 0, "+mipSize[i]+", directBuffer)");
                    GLES11.glCompressedTexImage2D(GLES11.GL_TEXTURE_2D, levelNumber++, 0x83F3, Math.max(1, width >> i), Math.max(1, height >> i), 0, mipSize[i], directBuffer);
                    break;
                case 0x41435441 : // "ATCA"
                    Log.v("","glCompressedTexImage2D(GL_TEXTURE_2D, "+levelNumber+", GL_ATC_RGBA_EXPLICIT_ALPHA_AMD,"+(width >> i)+", "+(height >> i)+", 0, "+mipSize[i]+", directBuffer)");
                    GLES11.glCompressedTexImage2D(GLES11.GL_TEXTURE_2D, levelNumber++, 0x8C93, Math.max(1, width >> i), Math.max(1, height >> i), 0, mipSize[i], directBuffer);
                    break;
                case 0x49435441 : // "ATCI"
                    Log.v("","glCompressedTexImage2D(GL_TEXTURE_2D, "+levelNumber+", GL_ATC_RGBA_INTERPOLATED_ALPHA_AMD,"+(width >> i)+", "+(height >> i)+", 0, "+mipSize[i]+", directBuffer)");
                    GLES11.glCompressedTexImage2D(GLES11.GL_TEXTURE_2D, levelNumber++, 0x87EE, Math.max(1, width >> i), Math.max(1, height >> i), 0, mipSize[i], directBuffer);
                    break;
                default :
                    break;
            }
            Log.v("","GL Error = "+GLES11.glGetError()+" offset: "+offset);
            // The offset grows by this level's computed size whether or not an upload happened, so
            // the next level is read from its own bytes.
            offset += mipSize[i];
            ((Buffer) directBuffer).position(offset);
        }
        Def.freeDirectBuffer(directBuffer);
        System.gc();
    }
}
