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
    private HideControlsTask hideTask = new HideControlsTask();
    private Timer timer = new Timer();
    private static int hideDelayMs = 4000;
    private boolean navVisible = false;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle ids = getIntent().getExtras();
        String URL = ids.getString("URL");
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
        positionBar.setMax(1000);
        positionBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }

            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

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
                navLayout.setVisibility(RelativeLayout.VISIBLE);
            }

            public final void onAnimationEnd(Animation animation) {
                navLayout.setVisibility(RelativeLayout.INVISIBLE);
            }
        });


        movie = new AviWriter();
        // Reads the RIFF/AVI main header, the stream headers and, if present, the idx1 index.
        parse: {
            try {
                movie.file = new MovieFile(URL);
                movie.buffer = null;
                if (IntReader.readInt(movie.file) != IntReader.fourCC("RIFF")) {
                    AviLog.print("not RIFF\n");
                    AviWriter.Result result = AviWriter.Result.FORMAT;
                } else {
                    movie.movieSize = IntReader.readInt(movie.file);
                    if (movie.movieSize == 0) {
                        AviLog.print("movie size is zero\n");
                        AviWriter.Result result = AviWriter.Result.FORMAT;
                    } else {
                        movie.mainHeader = new MainHeader();
                        if (IntReader.readInt(movie.file) == IntReader.fourCC("AVI ")
                                && IntReader.readInt(movie.file) == IntReader.fourCC("LIST")
                                && IntReader.readInt(movie.file) != 0
                                && IntReader.readInt(movie.file) == IntReader.fourCC("hdrl")
                                && (movie.mainHeader.fcc = IntReader.readInt(movie.file)) == IntReader.fourCC("avih")
                                && (movie.mainHeader.size = IntReader.readInt(movie.file)) != 0) {
                            movie.mainHeader.paddingGranularity = IntReader.readInt(movie.file);
                            movie.mainHeader.maxBytesPerSec = IntReader.readInt(movie.file);
                            movie.mainHeader.alignment = IntReader.readInt(movie.file);
                            movie.mainHeader.flags = IntReader.readInt(movie.file);
                            movie.mainHeader.streamCount = IntReader.readInt(movie.file);
                            movie.mainHeader.initialFrames = IntReader.readInt(movie.file);
                            movie.mainHeader.numStreams = IntReader.readInt(movie.file);
                            movie.mainHeader.suggestedBufferSize = IntReader.readInt(movie.file);
                            movie.mainHeader.reserved0 = IntReader.readInt(movie.file);
                            movie.mainHeader.reserved1 = IntReader.readInt(movie.file);
                            movie.mainHeader.reserved[0] = IntReader.readInt(movie.file);
                            movie.mainHeader.reserved[1] = IntReader.readInt(movie.file);
                            movie.mainHeader.reserved[2] = IntReader.readInt(movie.file);
                            movie.mainHeader.reserved[3] = IntReader.readInt(movie.file);
                            movie.file.skip(movie.mainHeader.size - 56);
                            if (movie.mainHeader.numStreams > 0) {
                                // every stream needs at least its LIST/strl header within the RIFF data
                                if ((long) movie.mainHeader.numStreams * 12 > (long) movie.movieSize + 8 - movie.file.position()) {
                                    AviLog.print("incorrect size in header or error in AVI\n");
                                    AviWriter.Result result = AviWriter.Result.FORMAT;
                                    break parse;
                                }
                                movie.streams = new StreamInfo[movie.mainHeader.numStreams];
                                for (int i = 0; i < movie.mainHeader.numStreams; i++) {
                                    movie.streams[i] = new StreamInfo();
                                    if (IntReader.readInt(movie.file) != IntReader.fourCC("LIST")
                                            || IntReader.readInt(movie.file) == 0
                                            || IntReader.readInt(movie.file) != IntReader.fourCC("strl")
                                            || (movie.streams[i].header.fcc = IntReader.readInt(movie.file)) != IntReader.fourCC("strh")
                                            || (movie.streams[i].header.size = IntReader.readInt(movie.file)) == 0) {
                                        AviLog.print("bad stream header information\n");
                                        AviWriter.Result result = AviWriter.Result.FORMAT;
                                        break parse;
                                    }
                                    movie.streams[i].header.type = IntReader.readInt(movie.file);
                                    movie.streams[i].header.handler = IntReader.readInt(movie.file);
                                    int handler = movie.streams[i].header.handler;
                                    if (movie.streams[i].header.type == IntReader.fourCC("vids")) {
                                        if (handler != IntReader.fourCC("mjpg") && handler != IntReader.fourCC("MJPG")) {
                                            if (handler != IntReader.fourCC("dib ") && handler != IntReader.fourCC("DIB ")) {
                                                AviLog.print("unsupported compression\n");
                                                AviLog.printFourCC(handler);
                                                AviWriter.Result result = AviWriter.Result.COMPRESSION;
                                                break parse;
                                            }
                                            movie.streams[i].codec = StreamInfo.Codec.RGB24;
                                        } else {
                                            movie.streams[i].codec = StreamInfo.Codec.MJPEG;
                                        }
                                    }
                                    movie.streams[i].header.flags = IntReader.readInt(movie.file);
                                    movie.streams[i].header.priority = ShortReader.readShort(movie.file);
                                    movie.streams[i].header.language = ShortReader.readShort(movie.file);
                                    movie.streams[i].header.initialFrames = IntReader.readInt(movie.file);
                                    movie.streams[i].header.scale = IntReader.readInt(movie.file);
                                    movie.streams[i].header.rate = IntReader.readInt(movie.file);
                                    movie.streams[i].header.start = IntReader.readInt(movie.file);
                                    movie.streams[i].header.length = IntReader.readInt(movie.file);
                                    movie.streams[i].header.suggestedBufferSize = IntReader.readInt(movie.file);
                                    movie.streams[i].header.quality = IntReader.readInt(movie.file);
                                    movie.streams[i].header.sampleSize = IntReader.readInt(movie.file);
                                    movie.streams[i].header.frameLeft = ShortReader.readShort(movie.file);
                                    movie.streams[i].header.frameTop = ShortReader.readShort(movie.file);
                                    movie.streams[i].header.frameRight = ShortReader.readShort(movie.file);
                                    movie.streams[i].header.frameBottom = ShortReader.readShort(movie.file);
                                    movie.file.skip(movie.streams[i].header.size - 56);
                                    if (IntReader.readInt(movie.file) != IntReader.fourCC("strf")) {
                                        AviLog.print("no stream format information\n");
                                        AviWriter.Result result = AviWriter.Result.FORMAT;
                                        break parse;
                                    }
                                    movie.streams[i].formatSize = IntReader.readInt(movie.file);
                                    if (movie.streams[i].header.type == IntReader.fourCC("vids")) {
                                        int extraSize = movie.streams[i].formatSize - 40;
                                        if (extraSize >= 0) {
                                            BitmapInfoHeader bitmapInfo = new BitmapInfoHeader();
                                            movie.streams[i].stream = bitmapInfo;
                                            movie.streams[i].formatSize = 48;
                                            bitmapInfo.fcc = IntReader.fourCC("strf");
                                            bitmapInfo.size = movie.streams[i].formatSize;
                                            bitmapInfo.headerSize = IntReader.readInt(movie.file);
                                            bitmapInfo.width = IntReader.readInt(movie.file);
                                            bitmapInfo.height = IntReader.readInt(movie.file);
                                            bitmapInfo.planes = ShortReader.readShort(movie.file);
                                            bitmapInfo.bitCount = ShortReader.readShort(movie.file);
                                            bitmapInfo.compression = IntReader.readInt(movie.file);
                                            bitmapInfo.sizeImage = IntReader.readInt(movie.file);
                                            bitmapInfo.xPelsPerMeter = IntReader.readInt(movie.file);
                                            bitmapInfo.yPelsPerMeter = IntReader.readInt(movie.file);
                                            bitmapInfo.colorsUsed = IntReader.readInt(movie.file);
                                            bitmapInfo.colorsImportant = IntReader.readInt(movie.file);
                                        }
                                        if (extraSize > 0) {
                                            movie.file.skip(extraSize);
                                        }
                                    } else if (movie.streams[i].header.type == IntReader.fourCC("auds")) {
                                        if (movie.streams[i].formatSize - 10 >= 0) {
                                            WaveFormatEx waveFormat = new WaveFormatEx();
                                            movie.streams[i].stream = waveFormat;
                                            movie.streams[i].formatSize = 18;
                                            waveFormat.fcc = IntReader.fourCC("strf");
                                            waveFormat.formatTag = ShortReader.readShort(movie.file);
                                            waveFormat.channels = ShortReader.readShort(movie.file);
                                            waveFormat.samplesPerSec = IntReader.readInt(movie.file);
                                            waveFormat.avgBytesPerSec = IntReader.readInt(movie.file);
                                            waveFormat.blockAlign = ShortReader.readShort(movie.file);
                                            waveFormat.bitsPerSample = ShortReader.readShort(movie.file);
                                            waveFormat.extraSize = ShortReader.readShort(movie.file);
                                        }
                                    } else {
                                        movie.file.skip(movie.streams[i].formatSize);
                                    }
                                    // skip any further chunks up to the next LIST
                                    while (IntReader.readInt(movie.file) != IntReader.fourCC("LIST")) {
                                        int chunkSize = IntReader.readInt(movie.file);
                                        if (chunkSize < 0 || movie.file.position() > movie.movieSize) {
                                            AviLog.print("incorrect size in header or error in AVI\n");
                                            AviWriter.Result result = AviWriter.Result.FORMAT;
                                            break parse;
                                        }
                                        movie.file.skip(chunkSize);
                                    }
                                    movie.file.skip(-4);
                                }
                                // find the movi list
                                int chunkSize;
                                while (true) {
                                    int chunkId = IntReader.readInt(movie.file);
                                    chunkSize = IntReader.readInt(movie.file);
                                    if (chunkSize == 0) {
                                        break;
                                    }
                                    if (chunkId == IntReader.fourCC("LIST")) {
                                        if (IntReader.readInt(movie.file) == IntReader.fourCC("movi")) {
                                            break;
                                        }
                                        chunkSize -= 4;
                                        movie.file.skip(chunkSize);
                                    } else {
                                        movie.file.skip(chunkSize);
                                    }
                                    if (movie.file.position() > movie.movieSize) {
                                        AviLog.print("incorrect size in header or error in AVI\n");
                                        AviWriter.Result result = AviWriter.Result.FORMAT;
                                        break parse;
                                    }
                                }
                                movie.moviOffset = movie.file.position();
                                movie.indexBase = movie.moviOffset;
                                AviLog.print("movi_offset is %d\n", movie.moviOffset);
                                // flag 0x10: the file carries an idx1 index after the movi list
                                if ((movie.mainHeader.flags & 0x10) != 0) {
                                    chunkSize -= 4;
                                    movie.file.skip(chunkSize);
                                    if (IntReader.readInt(movie.file) != IntReader.fourCC("idx1")) {
                                        AviLog.print("bad index information\n");
                                        AviWriter.Result result = AviWriter.Result.FORMAT;
                                    } else {
                                        movie.indexCount = IntReader.readInt(movie.file) / 16;
                                        if (movie.indexCount == 0) {
                                            AviLog.print("no index entries\n");
                                            AviWriter.Result result = AviWriter.Result.FORMAT;
                                        } else if (movie.indexCount < 0
                                                || (long) movie.indexCount * 16 > (long) movie.movieSize + 8 - movie.file.position()) {
                                            AviLog.print("bad index information\n");
                                            AviWriter.Result result = AviWriter.Result.FORMAT;
                                        } else {
                                            movie.index = new IndexEntry[movie.indexCount];
                                            for (int i = 0; i < movie.indexCount; i++) {
                                                movie.index[i] = new IndexEntry();
                                                movie.index[i].chunkId = IntReader.readInt(movie.file);
                                                movie.index[i].flags = IntReader.readInt(movie.file);
                                                movie.index[i].offset = IntReader.readInt(movie.file);
                                                movie.index[i].size = IntReader.readInt(movie.file);
                                                AviLog.print("Index entry %04d: Flags:%d Offset:%d Size:%d\n",
                                                        i, movie.index[i].flags,
                                                        movie.index[i].offset, movie.index[i].size);
                                                AviLog.printFourCC(movie.index[i].chunkId);
                                            }
                                            // offsets are absolute when the first one equals the movi offset
                                            if (movie.index[0].offset == movie.moviOffset) {
                                                movie.indexBase = 4;
                                            }
                                            AviLog.print("movie succesfully opened\n");
                                            AviWriter.Result result = AviWriter.Result.NONE;
                                        }
                                    }
                                } else {
                                    AviLog.print("movie succesfully opened\n");
                                    AviWriter.Result result = AviWriter.Result.NONE;
                                }
                            } else {
                                AviLog.print("streams less than 1\n");
                                AviWriter.Result result = AviWriter.Result.FORMAT;
                            }
                        } else {
                            AviLog.print("bad initial header info\n");
                            AviWriter.Result result = AviWriter.Result.FORMAT;
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mjpegView.setMovie(movie);
        mjpegView.setAspectFit();
        mjpegView.enableFps();
    }

    public void onBackPressed() {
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
        mjpegView.stop();
    }

    private final class HideControlsTask extends TimerTask {
        public final void run() {
            if (navVisible) {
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
        hideTask.cancel();
        hideTask = new HideControlsTask();
        timer.schedule(hideTask, (long) hideDelayMs);
    }

    public void onPauseClicked(View v) {
        Log.v("MjpegActivity", "onPauseClicked");
        onPlayClicked(v);
    }

    public void onPlayClicked(View v) {
        Log.v("MjpegActivity", "onPlayClicked");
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
        onMjpegViewClicked(v);
    }
}
