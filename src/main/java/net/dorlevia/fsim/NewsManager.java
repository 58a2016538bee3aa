/*
 * Checks a news server for a newer news archive and installs it locally. checkForNews builds the
 * archive URL and runs a HEAD request on a background task, comparing the Last-Modified time with
 * Settings2.lastNewsDownload and reporting the result to the listener. downloadNews then GETs the
 * zip into files/tmp, unzips it and moves its data folder to files/news/data, storing lastModified
 * as the new download time. getNewsUrl points at the installed page or a bundled error page. The
 * shared static newsUrl is set only by checkForNews, and lastModified is set only by the check
 * task, so a download should follow a check.
 */
package net.dorlevia.fsim;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.apkmania.apkmania;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.dorlevia.fsim.util.InstallationId;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateUtils;

public final class NewsManager {
  
  // url of the news archive, set in checkForNews
  private static String newsUrl = "";
  
  // folder for storing news content
  private static File newsDir;
  
  // folder for downloading data
  private static File tmpDir;
  
  /**
   * Page location relative to newsDir, so it lands inside the news/data folder that fetchNews
   * installs, e.g. <filesDir>/news/data/news-android.html.
   */
  private static final String newsPagePath = DeviceMode.isStandard() ? "/data/news-android.html" : "/data/news-amazon.html";
  
  /**
   * Eager singleton; together with the private constructor this is the only instance, so
   * lastModified is shared by both task kinds.
   */
  private static final NewsManager instance = new NewsManager();
  
  public static final NewsManager getInstance() {
    return instance;
  }
  
  /**
   * Sent in this order on a fresh update: CHECK_FOR_UPDATE when the server time differs from the
   * stored one, IS_UP_TO_DATE when equal, DOWNLOAD once the zip is saved, READY once it is
   * installed.
   */
  public enum NewsStatus {
    CHECK_FOR_UPDATE,
    DOWNLOAD,
    READY,
    IS_UP_TO_DATE
  }
  
  public interface NewsListener {
    void onStatusChanged(NewsStatus status);
  }
  
  private NewsManager() {
  }
  
  /**
   * Joins the last check time, last download time, installation id, OS release, app version and
   * device model with "- -" and URL-encodes them as one d parameter (URLEncoder turns each
   * separator into "-+-"); on any failure the query is the empty string.
   */
  private static String buildQueryString() {
    String uniqueID = InstallationId.getInstallationId(FsimApp.getInstance());
    String params = "";
    try {
      String version = apkmania.getPackageInfo(
          FsimApp.getInstance().getPackageManager(), 
          FsimApp.getInstance().getPackageName(), 0).versionName;
      params = "?d=" + URLEncoder.encode(Settings2.getInstance().lastNewsCheck
                  + "- -" + Settings2.getInstance().lastNewsDownload
                  + "- -" + uniqueID
                  + "- -" + Build.VERSION.RELEASE
                  + "- -" + version
                  + "- -" + Build.MODEL, "UTF-8");
    } catch (Exception e1) {
      e1.printStackTrace();
    }
    return params;   
  }
  
  /**
   * Milliseconds since the epoch from the last parsed Last-Modified header, 0 until a check parses
   * one; the inner tasks write and read it on their worker threads.
   */
  public long lastModified = 0;
  
  /**
   * Also sets tmpDir and newsDir, which the download task needs to be non-null.
   */
  public final void checkForNews(NewsListener listener) {
    
    tmpDir = new File(FsimApp.getInstance().getApplicationContext().getFilesDir().toString() + "/tmp");
    newsDir = new File(FsimApp.getInstance().getApplicationContext().getFilesDir().toString() + "/news");
    
    try {
      String version = apkmania.getPackageInfo(
          FsimApp.getInstance().getApplicationContext().getPackageManager(), 
          FsimApp.getInstance().getApplicationContext().getPackageName(), 0).versionName;
      // keep only the first two numbers of the version name -> s/([0-9]+\\.[0-9]+).*/$1
      version = version.replaceFirst("^([0-9]+\\.[0-9]+).*", "$1");
      Log.v("News", "checking news for version: " + version);
      // The server base can be overridden with the net.dorlevia.fsim.newsServer system property.
      newsUrl = System.getProperty("net.dorlevia.fsim.newsServer", "https://news.example") + "/android/news/" + version + "/news.zip";
    } catch (Throwable e) {
      // If the version cannot be read, the unversioned archive path is used instead.
      newsUrl = System.getProperty("net.dorlevia.fsim.newsServer", "https://news.example") + "/android/news/news.zip";
      e.printStackTrace();
    }

    
    (new NewsCheckTask()).execute(new NewsListener[] { listener });
  }
  
  private final class NewsCheckTask extends AsyncTask {
    /**
     * Runs on the AsyncTask worker thread, so the listener is called off the UI thread; without a
     * Last-Modified header, or on any request or parse error, the listener is never called and 0
     * is returned.
     */
    private Long checkLastModified(NewsListener... params) {
      try {
        String dataUri = newsUrl + buildQueryString();
        Log.v("News", "data uri = " + dataUri);
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse response = httpClient.execute(new HttpHead(dataUri));
        Header[] headers = response.getAllHeaders();
        Log.v("News", "headers: " + headers);
        for (Header header : headers) {
          // Substring, case-sensitive match on the header name; each matching header triggers its
          // own callback.
          if (header.getName().contains("Last-Modified")) {
            Log.v("News", "News: Last-Modified: " + header.getValue());
            // Throws on an unparsable date, which is caught below and skips the callback.
            Date lastModifiedDate = DateUtils.parseDate(header.getValue());
            lastModified = lastModifiedDate.getTime();
            // Exact millisecond comparison with the value fetchNews stores after a download.
            if (Settings2.getInstance().lastNewsDownload != lastModified) {
              Log.v("News", "News update found: Date: " + lastModifiedDate.toString()
                  + ", ms: " + lastModified
                  + " - lastNewsDownload: " + Settings2.getInstance().lastNewsDownload);
              params[0].onStatusChanged(NewsStatus.CHECK_FOR_UPDATE);
            } else {
              Log.v("News", "News are up to date");
              params[0].onStatusChanged(NewsStatus.IS_UP_TO_DATE);
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      return 0L;
    }
    @Override
    protected Object doInBackground(Object[] params) {
      return checkLastModified((NewsListener[])params);
    }
  }
  
  public final void downloadNews(NewsListener listener) {
    (new NewsDownloadTask()).execute(new NewsListener[] { listener });
  }
  
  private final class NewsDownloadTask extends AsyncTask {

    /**
     * Children are removed before their folder because a non-empty directory cannot be deleted; a
     * missing path just makes delete return false.
     */
    private void deleteRecursively(File d) {
      if (d.isDirectory()) {
        for (File c : d.listFiles()) {
          deleteRecursively(c);
        }
      }
      d.delete();      
    }
    
    /**
     * Extracts every entry below target and returns true, or false on the first IOException.
     */
    private static boolean unzip(File source, File target) {
      try {
        FileInputStream fin = new FileInputStream(source);
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fin));
        ZipEntry ze = null;
        byte[] buffer = new byte[1024];
        while ((ze = zin.getNextEntry()) != null) {
          File file = new File(target.toString() + "/" + ze.getName());
          // skip entries that would end up outside the target folder
          if (!file.getCanonicalPath().startsWith(target.getCanonicalPath() + File.separator)) {
            Log.v("News", "skipping entry outside target: " + ze.getName());
            continue;
          }
          Log.v("News", "file: " + file + ", ze.isDir: " + ze.isDirectory() + ",  file.isDir: " + file.isDirectory());

          // Directory entries that already exist fall through both branches; a file entry whose
          // parent folder does not exist yet makes FileOutputStream throw and ends the unzip with
          // false.
          if (ze.isDirectory() && !file.exists()) {
            Log.v("News", "make directory: " + file);
            file.mkdirs();
            Log.v("News", "is now dir: " + file.isDirectory());
          }
          else if (!file.isDirectory()) {
            FileOutputStream fout = new FileOutputStream(file);
            int count;
            
            // read returns -1 at the end of the current entry, not of the archive.
            while ((count = zin.read(buffer)) != -1) {
              fout.write(buffer, 0, count);
            }         
            fout.close();
            zin.closeEntry();
          }
        }
        zin.close();
        return true;
      } catch(IOException e) {
        e.printStackTrace();
      }
      return false;
    }

    
    private NewsListener ls;
    
    private Long fetchNews(NewsListener... params) {
      ls = params[0];
      
      // mkdir creates only the last folder level, relying on the app files directory existing.
      if (!tmpDir.isDirectory()) {
        tmpDir.mkdir();
      }
      Log.v("News", "tmpDir: " + tmpDir + " -> " + tmpDir.isDirectory());
      if (!newsDir.isDirectory()) {
        newsDir.mkdir();
      }
      Log.v("News", "newsDir: " + newsDir + " -> " + newsDir.isDirectory());
      
      File downloadedNewsZip = new File(tmpDir, "news.zip");
      
      try {
        Log.v("News", "NEWS_DATA_URL = " + newsUrl + buildQueryString());
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse response = httpClient.execute(new HttpGet(newsUrl + buildQueryString()));
        // The response body is written as is, whatever the HTTP status.
        response.getEntity().writeTo(new FileOutputStream(new File(tmpDir, "news.zip")));
      } catch (Exception e) {
        e.printStackTrace();
        // On a failed download the listener hears nothing and the installed news stay untouched.
        return 0L;
      }
      ls.onStatusChanged(NewsStatus.DOWNLOAD);
      
      // Unzip downloadedNewsZip
      unzip(downloadedNewsZip, tmpDir);
      
      File newsZipData = new File(tmpDir.toString() + "/data");
      File newsTargetData = new File(newsDir.toString() + "/data");
      
      // remove old dataDir
      deleteRecursively(newsTargetData);
      
      if (!newsZipData.renameTo(newsTargetData)) {
        Log.v("News", "could not move directory: " + newsZipData + " to: " + newsTargetData);
      }
      
      if (newsTargetData.exists() && newsTargetData.list() != null) {
        for (int i = 0; i < newsTargetData.list().length; i++) {
          Log.v("News", "files in dir [" + i + "] " + newsTargetData.list()[i]);
        }
      } else {
        Log.v("News", "dataDir doesn't exist");
      }
            
      // Storing this time makes the next check with the same header report IS_UP_TO_DATE.
      Settings2.getInstance().lastNewsDownload = lastModified;
      
      ls.onStatusChanged(NewsStatus.READY);
      return 0L;
    }
    
    @Override
    protected Object doInBackground(Object[] params) {
      return fetchNews((NewsListener[])params);
    }
    
    @Override
    protected final void onPostExecute(Object result) {
      // Runs on the UI thread after fetchNews and only logs the result.
      Log.v("News", "result: " + (Long) result);
    }
    
    @Override
    protected final void onProgressUpdate(Object[] ints) {
      Integer[] paths = (Integer[]) ints;
      Log.v("News", "progress: " + paths);
    }
    
  }

  public static String getNewsUrl() {
    
    tmpDir = new File(FsimApp.getInstance().getApplicationContext().getFilesDir().toString() + "/tmp");
    newsDir = new File(FsimApp.getInstance().getApplicationContext().getFilesDir().toString() + "/news");
    
    Log.v("News", "tmpDir: " + tmpDir);
    Log.v("News", "newsDir: " + newsDir);
    
    String uri = "file:///android_asset/news/news-error.html";
    
    if (newsDir != null) {
      File newsZip = new File(newsDir.toString() + newsPagePath);
      Log.v("News", "file");
      if (newsZip.exists()) {
        uri = "file://" + newsZip.toString();
      }
    }
    return uri;
  }

}
