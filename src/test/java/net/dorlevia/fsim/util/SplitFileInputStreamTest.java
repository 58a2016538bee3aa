/*
 * Checks that SplitFileInputStream reads the numbered parts of an asset as one stream. The test
 * writes a temporary zip with entries under assets/split/ and registers it with the app's
 * AssetManager. It then reads a three-part asset and a one-part asset, once through the array read
 * and once byte by byte.
 */
package net.dorlevia.fsim.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.dorlevia.fsim.FsimApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A texture stored in parts (name.big_00, _01, ...) reads as one stream up to its real end. */
@RunWith(RobolectricTestRunner.class)
public class SplitFileInputStreamTest {

    private static byte[] bytes(int from, int count) {
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++) b[i] = (byte) (from + i);
        return b;
    }

    private static void readAll(InputStream in, ByteArrayOutputStream out, boolean single) throws Exception {
        // Seven-byte reads end at offsets that do not line up with the part sizes 10, 20 and 5, so
        // array reads have to cross the end of a part.
        byte[] buffer = new byte[7];
        int n;
        while ((n = single ? in.read() : in.read(buffer, 0, buffer.length)) != -1) {
            if (single) out.write(n); else out.write(buffer, 0, n);
        }
    }

    @Test
    public void readsEveryPartThenEnds() throws Exception {
        File apk = File.createTempFile("split", ".zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        String[] names = { "tex.big_00", "tex.big_01", "tex.big_02", "one.big" };
        int[] sizes = { 10, 20, 5, 9 };
        // from advances by each entry's size, so the byte values run on unbroken across entries: 0
        // to 34 in the three parts and 35 to 43 in one.big.
        for (int i = 0, from = 0; i < names.length; from += sizes[i++]) {
            zip.putNextEntry(new ZipEntry("assets/split/" + names[i]));
            zip.write(bytes(from, sizes[i]));
        }
        zip.close();
        FsimApp.getAssetManager().addAssetPath(apk.getPath());

        for (boolean single : new boolean[] { false, true }) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = new SplitFileInputStream("split/tex.big", 3);
            readAll(in, out, single);
            assertArrayEquals(bytes(0, 35), out.toByteArray());
            // A further read after the end must still return -1.
            assertEquals(-1, in.read());
            in.close();

            out.reset();
            in = new SplitFileInputStream("split/one.big", 1);
            readAll(in, out, single);
            assertArrayEquals(bytes(35, 9), out.toByteArray());
            in.close();
        }
    }
}
