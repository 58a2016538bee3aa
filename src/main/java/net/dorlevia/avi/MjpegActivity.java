/*
 * Full-screen player that opens the AVI file named by the launching intent and hands it to an
 * MjpegView for playback. It reads the RIFF main header, every stream header and format, and the
 * optional idx1 index into an AviWriter. Layout, view and animation resource ids all arrive as
 * intent extras rather than being looked up directly. Any failed header check, or an exception
 * while reading, leaves the status at FORMAT, and the activity finishes before the view ever gets
 * the movie. During playback a seek bar, play/pause toggles and tap-to-toggle navigation controls
 * drive the view, and a Timer fades the controls out a few seconds after the last user action.
 */
package net.dorlevia.avi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MjpegActivity extends Activity {
    private AviWriter movie;
    private MjpegView mjpegView;
    private Animation fadeInAnim;
    private Animation fadeOutAnim;
    private RelativeLayout navLayout;
    private ImageView playButton;
    private ImageView pauseButton;
    private SeekBar positionBar;
    /**
     * Each call to scheduleHide replaces this task, because a TimerTask that has been scheduled or
     * cancelled cannot be scheduled again.
     */
    private HideControlsTask hideTask = new HideControlsTask();
    /**
     * One background timer thread runs every hide task, so the task must post its UI work back to
     * the view.
     */
    private Timer timer = new Timer();
    private static int hideDelayMs = 4000;
    /**
     * Tracks whether the controls are logically shown. Taps and the hide task flip it, and the
     * hide task does nothing while it is false.
     */
    private boolean navVisible = false;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file URL and every layout, view and animation id are read from these extras, so each
        // key must be present.
        Bundle ids = getIntent().getExtras();
        String URL = ids.getString("URL");
        // The no-title feature has to be requested before setContentView, otherwise the framework
        // rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(ids.getInt("layout"));
        mjpegView = (MjpegView) findViewById(ids.getInt("mjpegView"));

        navLayout = (RelativeLayout) findViewById(ids.getInt("rlNavigation"));
        positionBar = (SeekBar) findViewById(ids.getInt("sbPosition"));
        playButton = (ImageView) findViewById(ids.getInt("ivPlay"));
        playButton.setAlpha(0.3f);

        pauseButton = (ImageView) findViewById(ids.getInt("ivPause"));
        pauseButton.setAlpha(0.3f);


        mjpegView.setSeekBar(positionBar);
        // A maximum of 1000 matches the divisor in MjpegView.seekTo, so progress 500 maps to the
        // middle frame.
        positionBar.setMax(1000);
        positionBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }

            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            // This fires both for user drags and for the setProgress calls that syncFrame makes
            // during playback. Only user changes move the frame index or restart the hide timer,
            // but every change shows the pause button.
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mjpegView.seekTo(progress, fromUser);
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                if (fromUser) {
                    scheduleHide();
                }
            }
        });

        fadeInAnim = AnimationUtils.loadAnimation(this, ids.getInt("fadein"));
        fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
            public final void onAnimationRepeat(Animation animation) {
            }

            public final void onAnimationStart(Animation animation) {
                // The layout is made visible as the fade-in starts and stays visible once it ends.
                navLayout.setVisibility(RelativeLayout.VISIBLE);
            }

            public final void onAnimationEnd(Animation animation) {
                navLayout.setVisibility(RelativeLayout.VISIBLE);
            }
        });
        fadeOutAnim = AnimationUtils.loadAnimation(this, ids.getInt("fadeout"));
        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
            public final void onAnimationRepeat(Animation animation) {
            }

            public final void onAnimationStart(Animation animation) {
                // The layout stays visible while fading out and is only hidden in onAnimationEnd,
                // so the animation has something to draw.
                navLayout.setVisibility(RelativeLayout.VISIBLE);
            }

            public final void onAnimationEnd(Animation animation) {
                navLayout.setVisibility(RelativeLayout.INVISIBLE);
            }
        });


        movie = new AviWriter();
        // FORMAT means "not opened". Only the two success paths below set NONE, and every early
        // exit leaves FORMAT so the activity finishes.
        AviWriter.Status status = AviWriter.Status.FORMAT;
        // Reads the RIFF/AVI main header, the stream headers and, if present, the idx1 index.
        parse: {
            try {
                movie.reader = new AviReader(URL);
                movie.frameBuffer = null;
                // Each readInt consumes four bytes, so every check below must follow the exact
                // byte order of the file.
                if (ByteUtils.readInt(movie.reader) != ByteUtils.fourccToInt("RIFF")) {
                    DebugLog.log("not RIFF\n");
                } else {
                    // The RIFF size counts bytes after the 8-byte RIFF id and size, which is why
                    // the bound checks below use movieSize + 8.
                    movie.movieSize = ByteUtils.readInt(movie.reader);
                    if (movie.movieSize == 0) {
                        DebugLog.log("movie size is zero\n");
                    } else {
                        movie.mainHeader = new MainHeader();
                        // The chain short-circuits in file order: "AVI ", the hdrl LIST id, its
                        // size (checked only for non-zero), "hdrl", then the avih id and its size,
                        // which are stored in the header.
                        if (ByteUtils.readInt(movie.reader) == ByteUtils.fourccToInt("AVI ")
                                && ByteUtils.readInt(movie.reader) == ByteUtils.fourccToInt("LIST")
                                && ByteUtils.readInt(movie.reader) != 0
                                && ByteUtils.readInt(movie.reader) == ByteUtils.fourccToInt("hdrl")
                                && (movie.mainHeader.fcc = ByteUtils.readInt(movie.reader)) == ByteUtils.fourccToInt("avih")
                                && (movie.mainHeader.size = ByteUtils.readInt(movie.reader)) != 0) {
                            movie.mainHeader.microSecPerFrame = ByteUtils.readInt(movie.reader);
                            movie.mainHeader.maxBytesPerSec = ByteUtils.readInt(movie.reader);
                            movie.mainHeader.alignment = ByteUtils.readInt(movie.reader);
                            movie.mainHeader.flags = ByteUtils.readInt(movie.reader);
                            movie.mainHeader.totalFrames = ByteUtils.readInt(movie.reader);
                            movie.mainHeader.initialFrames = ByteUtils.readInt(movie.reader);
                            movie.mainHeader.numStreams = ByteUtils.readInt(movie.reader);
                            movie.mainHeader.suggestedBufferSize = ByteUtils.readInt(movie.reader);
                            movie.mainHeader.width = ByteUtils.readInt(movie.reader);
                            movie.mainHeader.height = ByteUtils.readInt(movie.reader);
                            movie.mainHeader.reserved[0] = ByteUtils.readInt(movie.reader);
                            movie.mainHeader.reserved[1] = ByteUtils.readInt(movie.reader);
                            movie.mainHeader.reserved[2] = ByteUtils.readInt(movie.reader);
                            movie.mainHeader.reserved[3] = ByteUtils.readInt(movie.reader);
                            // The fourteen ints just read make 56 bytes. Any larger avih chunk is
                            // skipped, so a size of 64 skips 8 bytes.
                            movie.reader.skip(movie.mainHeader.size - 56);
                            if (movie.mainHeader.numStreams > 0) {
                                // every stream needs at least its LIST/strl header within the RIFF data
                                if ((long) movie.mainHeader.numStreams * 12 > (long) movie.movieSize + 8 - movie.reader.position()) {
                                    DebugLog.log("incorrect size in header or error in AVI\n");
                                    break parse;
                                }
                                movie.streams = new StreamEntry[movie.mainHeader.numStreams];
                                for (int i = 0; i < movie.mainHeader.numStreams; i++) {
                                    movie.streams[i] = new StreamEntry();
                                    // Each stream must start with LIST, a non-zero size, strl,
                                    // strh and a non-zero strh size. The strh id and size are kept
                                    // in the header.
                                    if (ByteUtils.readInt(movie.reader) != ByteUtils.fourccToInt("LIST")
                                            || ByteUtils.readInt(movie.reader) == 0
                                            || ByteUtils.readInt(movie.reader) != ByteUtils.fourccToInt("strl")
                                            || (movie.streams[i].header.fourcc = ByteUtils.readInt(movie.reader)) != ByteUtils.fourccToInt("strh")
                                            || (movie.streams[i].header.size = ByteUtils.readInt(movie.reader)) == 0) {
                                        DebugLog.log("bad stream header information\n");
                                        break parse;
                                    }
                                    movie.streams[i].header.type = ByteUtils.readInt(movie.reader);
                                    movie.streams[i].header.handler = ByteUtils.readInt(movie.reader);
                                    int handler = movie.streams[i].header.handler;
                                    // Only video streams get a format. MJPEG and uncompressed DIB
                                    // handlers are accepted in either case, and any other video
                                    // codec aborts parsing.
                                    if (movie.streams[i].header.type == ByteUtils.fourccToInt("vids")) {
                                        if (handler != ByteUtils.fourccToInt("mjpg") && handler != ByteUtils.fourccToInt("MJPG")) {
                                            if (handler != ByteUtils.fourccToInt("dib ") && handler != ByteUtils.fourccToInt("DIB ")) {
                                                DebugLog.log("unsupported compression\n");
                                                DebugLog.logFourcc(handler);
                                                break parse;
                                            }
                                            movie.streams[i].format = StreamEntry.StreamFormat.RGB24;
                                        } else {
                                            movie.streams[i].format = StreamEntry.StreamFormat.MJPEG;
                                        }
                                    }
                                    movie.streams[i].header.flags = ByteUtils.readInt(movie.reader);
                                    movie.streams[i].header.priority = ShortIo.readShort(movie.reader);
                                    movie.streams[i].header.language = ShortIo.readShort(movie.reader);
                                    movie.streams[i].header.initialFrames = ByteUtils.readInt(movie.reader);
                                    movie.streams[i].header.scale = ByteUtils.readInt(movie.reader);
                                    movie.streams[i].header.rate = ByteUtils.readInt(movie.reader);
                                    movie.streams[i].header.start = ByteUtils.readInt(movie.reader);
                                    movie.streams[i].header.length = ByteUtils.readInt(movie.reader);
                                    movie.streams[i].header.suggestedBufferSize = ByteUtils.readInt(movie.reader);
                                    movie.streams[i].header.quality = ByteUtils.readInt(movie.reader);
                                    movie.streams[i].header.sampleSize = ByteUtils.readInt(movie.reader);
                                    movie.streams[i].header.left = ShortIo.readShort(movie.reader);
                                    movie.streams[i].header.top = ShortIo.readShort(movie.reader);
                                    movie.streams[i].header.right = ShortIo.readShort(movie.reader);
                                    movie.streams[i].header.bottom = ShortIo.readShort(movie.reader);
                                    // The fields read above total 56 bytes (three ints, two
                                    // shorts, eight ints, four shorts), and the rest of strh is
                                    // skipped.
                                    movie.reader.skip(movie.streams[i].header.size - 56);
                                    if (ByteUtils.readInt(movie.reader) != ByteUtils.fourccToInt("strf")) {
                                        DebugLog.log("no stream format information\n");
                                        break parse;
                                    }
                                    movie.streams[i].formatSize = ByteUtils.readInt(movie.reader);
                                    if (movie.streams[i].header.type == ByteUtils.fourccToInt("vids")) {
                                        // The fields read below form the 40-byte bitmap header,
                                        // and extraSize is whatever the strf chunk holds beyond
                                        // it.
                                        int extraSize = movie.streams[i].formatSize - 40;
                                        if (extraSize >= 0) {
                                            VideoStreamFormat bitmapInfo = new VideoStreamFormat();
                                            movie.streams[i].stream = bitmapInfo;
                                            // The stored formatSize is replaced with 48, which is
                                            // the 40 header bytes plus the 8-byte chunk id and
                                            // size, and chunkSize copies it.
                                            movie.streams[i].formatSize = 48;
                                            bitmapInfo.chunkId = ByteUtils.fourccToInt("strf");
                                            bitmapInfo.chunkSize = movie.streams[i].formatSize;
                                            bitmapInfo.headerSize = ByteUtils.readInt(movie.reader);
                                            bitmapInfo.width = ByteUtils.readInt(movie.reader);
                                            bitmapInfo.height = ByteUtils.readInt(movie.reader);
                                            bitmapInfo.planes = ShortIo.readShort(movie.reader);
                                            bitmapInfo.bitCount = ShortIo.readShort(movie.reader);
                                            bitmapInfo.compression = ByteUtils.readInt(movie.reader);
                                            bitmapInfo.imageSize = ByteUtils.readInt(movie.reader);
                                            bitmapInfo.xPelsPerMeter = ByteUtils.readInt(movie.reader);
                                            bitmapInfo.yPelsPerMeter = ByteUtils.readInt(movie.reader);
                                            bitmapInfo.colorsUsed = ByteUtils.readInt(movie.reader);
                                            bitmapInfo.colorsImportant = ByteUtils.readInt(movie.reader);
                                        }
                                        if (extraSize > 0) {
                                            movie.reader.skip(extraSize);
                                        }
                                    } else if (movie.streams[i].header.type == ByteUtils.fourccToInt("auds")) {
                                        // The original size is kept here because formatSize is
                                        // overwritten with 18 just below, and the skip needs the
                                        // value from the file.
                                        int formatSize = movie.streams[i].formatSize;
                                        if (movie.streams[i].formatSize - 10 >= 0) {
                                            WaveFormatEx waveFormat = new WaveFormatEx();
                                            movie.streams[i].stream = waveFormat;
                                            movie.streams[i].formatSize = 18;
                                            waveFormat.fourCC = ByteUtils.fourccToInt("strf");
                                            waveFormat.formatTag = ShortIo.readShort(movie.reader);
                                            waveFormat.channels = ShortIo.readShort(movie.reader);
                                            waveFormat.samplesPerSec = ByteUtils.readInt(movie.reader);
                                            waveFormat.avgBytesPerSec = ByteUtils.readInt(movie.reader);
                                            waveFormat.blockAlign = ShortIo.readShort(movie.reader);
                                            waveFormat.bitsPerSample = ShortIo.readShort(movie.reader);
                                            // The cbSize field is read only when the chunk is at
                                            // least 18 bytes long.
                                            if (formatSize >= 18) {
                                                waveFormat.cbSize = ShortIo.readShort(movie.reader);
                                            }
                                        }
                                        // Any bytes past the 18 that were read are skipped, so a
                                        // 20-byte strf skips 2.
                                        if (formatSize > 18) {
                                            movie.reader.skip(formatSize - 18);
                                        }
                                    } else {
                                        // Streams that are neither video nor audio have their
                                        // whole strf payload skipped.
                                        movie.reader.skip(movie.streams[i].formatSize);
                                    }
                                    // skip any further chunks up to the next LIST
                                    while (ByteUtils.readInt(movie.reader) != ByteUtils.fourccToInt("LIST")) {
                                        int chunkSize = ByteUtils.readInt(movie.reader);
                                        // A negative size, or a position past the RIFF size, means
                                        // the headers are inconsistent, so parsing is abandoned.
                                        if (chunkSize < 0 || movie.reader.position() > movie.movieSize) {
                                            DebugLog.log("incorrect size in header or error in AVI\n");
                                            break parse;
                                        }
                                        movie.reader.skip(chunkSize);
                                    }
                                    // Passing -4 hands the LIST id just consumed back to the next
                                    // stream iteration or to the movi search.
                                    movie.reader.skip(-4);
                                }
                                // find the movi list
                                int chunkSize;
                                // Walks the remaining top-level chunks until the movi LIST is
                                // found, or until a chunk with size zero is reached.
                                while (true) {
                                    int chunkId = ByteUtils.readInt(movie.reader);
                                    chunkSize = ByteUtils.readInt(movie.reader);
                                    if (chunkSize == 0) {
                                        break;
                                    }
                                    if (chunkId == ByteUtils.fourccToInt("LIST")) {
                                        if (ByteUtils.readInt(movie.reader) == ByteUtils.fourccToInt("movi")) {
                                            break;
                                        }
                                        // A LIST size includes its 4-byte type id, which has
                                        // already been read, so only the rest is skipped.
                                        chunkSize -= 4;
                                        movie.reader.skip(chunkSize);
                                    } else {
                                        movie.reader.skip(chunkSize);
                                    }
                                    if (movie.reader.position() > movie.movieSize) {
                                        DebugLog.log("incorrect size in header or error in AVI\n");
                                        break parse;
                                    }
                                }
                                // The offset is the position just after the "movi" type id. It
                                // also serves as the default base for index offsets.
                                movie.moviOffset = movie.reader.position();
                                movie.moviStart = movie.moviOffset;
                                DebugLog.log("movi_offset is %d\n", movie.moviOffset);
                                // flag 0x10: the file carries an idx1 index after the movi list
                                if ((movie.mainHeader.flags & 0x10) != 0) {
                                    // chunkSize still holds the movi LIST size, which counts the
                                    // "movi" id already read. A size of 5000 therefore skips 4996
                                    // bytes to land on idx1.
                                    chunkSize -= 4;
                                    movie.reader.skip(chunkSize);
                                    if (ByteUtils.readInt(movie.reader) != ByteUtils.fourccToInt("idx1")) {
                                        DebugLog.log("bad index information\n");
                                    } else {
                                        // Each idx1 entry is 16 bytes (chunk id, flags, offset and
                                        // size), so a 3200-byte index gives 200 entries.
                                        movie.frameCount = ByteUtils.readInt(movie.reader) / 16;
                                        // An empty index, a negative count or an index larger than
                                        // the remaining RIFF data each leave the status at FORMAT.
                                        if (movie.frameCount == 0) {
                                            DebugLog.log("no index entries\n");
                                        } else if (movie.frameCount < 0
                                                || (long) movie.frameCount * 16 > (long) movie.movieSize + 8 - movie.reader.position()) {
                                            DebugLog.log("bad index information\n");
                                        } else {
                                            movie.index = new ExtendedHeader[movie.frameCount];
                                            for (int i = 0; i < movie.frameCount; i++) {
                                                movie.index[i] = new ExtendedHeader();
                                                movie.index[i].chunkId = ByteUtils.readInt(movie.reader);
                                                movie.index[i].flags = ByteUtils.readInt(movie.reader);
                                                movie.index[i].offset = ByteUtils.readInt(movie.reader);
                                                movie.index[i].size = ByteUtils.readInt(movie.reader);
                                                DebugLog.log("Index entry %04d: Flags:%d Offset:%d Size:%d\n",
                                                        i, movie.index[i].flags,
                                                        movie.index[i].offset, movie.index[i].size);
                                                DebugLog.logFourcc(movie.index[i].chunkId);
                                            }
                                            // offsets are absolute when the first one equals the movi offset
                                            if (movie.index[0].offset == movie.moviOffset) {
                                                // Otherwise moviStart keeps the movi offset, which
                                                // makes the entries relative to the movi list.
                                                movie.moviStart = 4;
                                            }
                                            DebugLog.log("movie succesfully opened\n");
                                            status = AviWriter.Status.NONE;
                                        }
                                    }
                                } else {
                                    DebugLog.log("movie succesfully opened\n");
                                    // Without the index flag, the movie opens with no index array
                                    // built.
                                    status = AviWriter.Status.NONE;
                                }
                            } else {
                                DebugLog.log("streams less than 1\n");
                            }
                        } else {
                            DebugLog.log("bad initial header info\n");
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A failed parse finishes the activity before the view is given the movie, so no playback
        // threads start.
        if (status != AviWriter.Status.NONE) {
            finish();
            return;
        }
        // setMovie starts the render and audio threads at once, so the movie must be fully parsed
        // before this call.
        mjpegView.setMovie(movie);
        mjpegView.setAspectFit();
        mjpegView.enableFps();
    }

    public void onBackPressed() {
        // Pending hides are cancelled and playback is stopped before the movie is closed, so no
        // further hide runs for a finishing screen.
        hideTask.cancel();
        mjpegView.stop();
        try {
            movie.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finish();
    }

    public void onPause() {
        super.onPause();
        // Only the playing flag is cleared. Both playback threads then leave their loops, and the
        // audio thread stops its track and closes the movie.
        mjpegView.stop();
    }

    private final class HideControlsTask extends TimerTask {
        public final void run() {
            if (navVisible) {
                // Runs on the timer thread, so the fade-out is posted to the view's UI thread.
                navLayout.post(new Runnable() {
                    public final void run() {
                        navLayout.startAnimation(fadeOutAnim);
                        navVisible = false;
                    }
                });
                return;
            }
        }
    }

    private void scheduleHide() {
        // The old task is cancelled and a fresh one is scheduled, which restarts the full delay
        // from now.
        hideTask.cancel();
        hideTask = new HideControlsTask();
        timer.schedule(hideTask, (long) hideDelayMs);
    }

    public void onPauseClicked(View v) {
        Log.v("MjpegActivity", "onPauseClicked");
        // Both buttons share one toggle that decides from the view's paused state, so either one
        // flips between play and pause.
        onPlayClicked(v);
    }

    public void onPlayClicked(View v) {
        Log.v("MjpegActivity", "onPlayClicked");
        // Resuming shows the pause button and pausing shows the play button. Either way the hide
        // timer restarts.
        if (mjpegView.isPaused() == true) {
            mjpegView.resume();
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            mjpegView.pause();
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }
        scheduleHide();
    }

    public void onMjpegViewClicked(View v) {
        Log.v("MjpegActivity", "onMjpegViewClicked");
        // The layout is forced visible first, so a fade-out can animate even if an earlier fade
        // left it invisible.
        navLayout.setVisibility(RelativeLayout.VISIBLE);
        if (navVisible) {
            navLayout.startAnimation(fadeOutAnim);
            navVisible = false;
        } else {
            navLayout.startAnimation(fadeInAnim);
            navVisible = true;
        }
    }

    public void onMainViewClicked(View v) {
        Log.v("MjpegActivity", "onMainViewClicked");
        // Taps on the main view behave exactly like taps on the video.
        onMjpegViewClicked(v);
    }
}
