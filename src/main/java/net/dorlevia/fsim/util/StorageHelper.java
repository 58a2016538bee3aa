/*
 * Static helpers for file deletion and copying, free-space checks and the profile picture, plus a
 * singleton that records whether external storage was readable and writable when the class was
 * initialised. The profile picture's path and a 256x256 copy of it are kept in Settings2.
 * saveProfileImage inserts an image into the media store, records its file path and then calls
 * loadProfileImage, which decodes that file or a bundled icon and shows it on the given button.
 */
package net.dorlevia.fsim.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.dorlevia.fsim.Def;
import net.dorlevia.fsim.R;
import net.dorlevia.fsim.Settings2;

public final class StorageHelper
{
    private StorageHelper()
    {
        // init external media state
        String state = Environment.getExternalStorageState();
        // The mount state is read once, so later mount changes do not update canRead or canWrite.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            canRead = true;
            canWrite = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            canRead = true;
            canWrite = false;
        }
        else
        {
            canRead = false;
            canWrite = false;
        }

        Log.v("ExternalStorage", "\n\nExternal Media: readable=" + canRead + " writable="+canWrite);
    }

    public static StorageHelper getInstance() { return instance; }

    public static void deleteRecursive(File f)
    {
        // Deletes children first, since a directory can only be removed once it is empty.
        if (f.isDirectory())
            for (File child : f.listFiles())
                deleteRecursive(child);

        f.delete();
    }

    public static void copyFile(String sourcePath, String destPath) throws IOException
    {
        InputStream in = new FileInputStream(sourcePath);
        OutputStream out = new FileOutputStream(destPath);

        // Copies in 1 KB chunks until read returns -1 at the end of the file.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);

        in.close();
        out.close();
    }

    public boolean canRead = false;
    public boolean canWrite = false;
    private static StorageHelper instance = new StorageHelper();

    public final String getStoragePath()
    {
        return getStorageDir().getAbsolutePath();
    }

    public final File getStorageDir()
    {
        // External storage is used only when it is both readable and writable; otherwise the
        // internal data directory is used.
        return canRead && canWrite ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();
    }

    public static void saveProfileImage(Context ctx, ImageButton imgBtn, Intent data)
    {
        Bitmap profileImg = (Bitmap) data.getExtras().get("data");

        Context appCtx = ctx.getApplicationContext();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        profileImg.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        // The media store returns a content Uri for the inserted image; its DATA column gives the
        // file path that loadProfileImage later decodes.
        Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(appCtx.getContentResolver(), profileImg, "Title", null));
        Cursor cursor = ctx.getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        String path = cursor.getString(idx);
        Log.v("ExternalStorage", "profile image path = " + path);
        Settings2.getInstance().profilePicturePath = path;
        loadProfileImage(ctx, imgBtn);
    }

    public static void loadProfileImage(Context ctx, ImageButton imgBtn)
    {
        try
        {

            Bitmap profileImg;
            // A null or one-character path falls back to the bundled icon.
            if (Settings2.getInstance().profilePicturePath == null || Settings2.getInstance().profilePicturePath.length() < 2)
            { // default photo
                profileImg = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.fsim_icon_114);
            }
            else
            {// user photo
                profileImg = BitmapFactory.decodeFile(Settings2.getInstance().profilePicturePath);
            }

            float w = profileImg.getWidth();
            float h = profileImg.getHeight();
            int size = 256;
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            Paint paint = new Paint();
            // Fits the image inside a 256 px square keeping its aspect; e.g. 400x300 scales to
            // 256x192 and is drawn at y = 32, while a portrait image is drawn against the right
            // edge.
            profileImg = (w > h) ? Bitmap.createScaledBitmap(profileImg, size, Math.round(h / w * (float) size), true) : Bitmap.createScaledBitmap(profileImg, Math.round(w / h * (float) size),
                    size, true);
            if (w > h)
                canvas.drawBitmap(profileImg, 0, (size - profileImg.getHeight()) / 2, paint);
            else
                canvas.drawBitmap(profileImg, size - profileImg.getWidth(), 0, paint);
            // The button gets a copy 80 dp wide and h*80/w dp high, while the 256 px square goes
            // to Settings2.
            profileImg = Bitmap.createScaledBitmap(profileImg, Def.dpToPx(imgBtn, 80), Def.dpToPx(imgBtn, Math.round(h * 80f / w)), true);
            imgBtn.setImageBitmap(profileImg);
            Settings2.getInstance().profileBitmap = bmp;
        }
        catch (Throwable t)
        {
            // Any error, e.g. a file that cannot be decoded, is only printed, and the button keeps
            // its previous image.
            t.printStackTrace();
        }
    }

    public static float getFreeSpaceMb()
    {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // The long casts keep block size times block count from overflowing int; e.g. 4096-byte
        // blocks times 262144 gives 1073741824 bytes, or 1024 MB.
        float bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
        float megAvailable = bytesAvailable / (1024f*1024);
        return megAvailable;
    }
}
