/*
 * SurfaceView that plays a parsed AVI movie using two threads that share the frameIndex field. The
 * audio thread reads stream 1 at frameIndex, writes the data to an AudioTrack and advances the
 * index, so audio drives the playback position. The render thread decodes the stream 0 frame at
 * that index, draws it scaled into the surface and calls syncFrame. syncFrame paces drawing to the
 * movie's frame period, drops frames when late and mirrors progress onto the seek bar. The
 * volatile playing and paused flags stop and suspend both threads, and surface callbacks supply
 * readiness and size. Both threads are created once in initView and started by setMovie.
 */
package net.dorlevia.avi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.SeekBar;

import java.io.IOException;

public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder surfaceHolder;
    private SeekBar seekBar;
    private AviWriter movie = null;
    private boolean showFps = false;
    private volatile boolean playing = false;
    private volatile boolean paused = false;
    private boolean surfaceReady = false;
    private boolean behindSchedule;
    private RenderThread renderThread;

    public final class RenderThread extends Thread {
        private int frameCount = 0;
        private long lastFpsTime;
        private Bitmap fpsOverlay;

        public RenderThread(SurfaceHolder surfaceHolder) {
            // The constructor only stores the holder. That holder is also the lock shared by
            // drawing and size changes.
            MjpegView.this.surfaceHolder = surfaceHolder;
        }

        public final void setSurfaceSize(int width, int height) {
            // Holding the same lock as the draw block means the width and height never change
            // while a frame is being drawn.
            synchronized (MjpegView.this.surfaceHolder) {
                MjpegView.this.viewWidth = width;
                MjpegView.this.viewHeight = height;
            }
        }

        public final void run() {
            this.lastFpsTime = System.currentTimeMillis();
            PorterDuffXfermode porter_duff_xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
            Canvas canvas = null;
            Paint paint = new Paint();
            while (MjpegView.this.playing) {
                // While the surface is missing or syncFrame reports lateness, the draw is skipped
                // but the pacing below still runs, which drops that frame.
                if (MjpegView.this.surfaceReady && !MjpegView.this.behindSchedule) {
                    try {
                        // lockCanvas can return null, so the finally block only posts a canvas
                        // that was actually locked.
                        canvas = MjpegView.this.surfaceHolder.lockCanvas();
                        synchronized (MjpegView.this.surfaceHolder) {
                            try {
                                AviWriter aviWriter = MjpegView.this.movie;
                                byte[] frame = aviWriter.readFrame(MjpegView.this.frameIndex, 0);
                                int desWidth = aviWriter.mainHeader.width;
                                int desHeight = aviWriter.mainHeader.height;
                                Bitmap mjpegBitmap = MjpegCodec.decode(frame);
                                int bmWidth = mjpegBitmap.getWidth();
                                int bmHeight = mjpegBitmap.getHeight();
                                Rect rect = null;
                                // scale modes: 1 centered at native size, 4 fit keeping aspect, 8 stretched
                                if (MjpegView.this.scaleMode == 1) {
                                    desWidth = (MjpegView.this.viewWidth / 2) - (bmWidth / 2);
                                    desHeight = (MjpegView.this.viewHeight / 2) - (bmHeight / 2);
                                    rect = new Rect(desWidth, desHeight, desWidth + bmWidth, bmHeight + desHeight);
                                } else if (MjpegView.this.scaleMode == 4) {
                                    float bmAspect = ((float) bmWidth) / ((float) bmHeight);
                                    int w = MjpegView.this.viewWidth;
                                    int h = (int) (((float) MjpegView.this.viewWidth) / bmAspect);
                                    // With a 1080x1920 view and a 640x480 frame, w is 1080 and h
                                    // is 810, which fits. The rect becomes (0, 555, 1080, 1365).
                                    if (h > MjpegView.this.viewHeight) {
                                        h = MjpegView.this.viewHeight;
                                        w = (int) (((float) MjpegView.this.viewHeight) * bmAspect);
                                    }
                                    desWidth = (MjpegView.this.viewWidth / 2) - (w / 2);
                                    desHeight = (MjpegView.this.viewHeight / 2) - (h / 2);
                                    rect = new Rect(desWidth, desHeight, desWidth + w, h + desHeight);
                                } else if (MjpegView.this.scaleMode == 8) {
                                    rect = new Rect(0, 0, MjpegView.this.viewWidth, MjpegView.this.viewHeight);
                                }
                                canvas.drawColor(-16777216);
                                canvas.drawBitmap(mjpegBitmap, null, rect, paint);
                                // The overlay drawn here is the one built during the previous
                                // second, so it shows the last complete count.
                                if (MjpegView.this.showFps) {
                                    paint.setXfermode(porter_duff_xfermode);
                                    if (this.fpsOverlay != null) {
                                        // overlayAlign bit 1: top edge, bit 8: left edge
                                        desWidth = (MjpegView.this.overlayAlign & 1) == 1 ? rect.top : rect.bottom - this.fpsOverlay.getHeight();
                                        desHeight = (MjpegView.this.overlayAlign & 8) == 8 ? rect.left : rect.right - this.fpsOverlay.getWidth();
                                        canvas.drawBitmap(this.fpsOverlay, (float) desHeight, (float) desWidth, null);
                                    }
                                    paint.setXfermode(null);
                                    this.frameCount++;
                                    // Once per second the count becomes text, and the overlay is
                                    // rebuilt at the text bounds plus 2 pixels of padding.
                                    if (System.currentTimeMillis() - this.lastFpsTime >= 1000) {
                                        String val = String.valueOf(this.frameCount) + " fps";
                                        this.frameCount = 0;
                                        this.lastFpsTime = System.currentTimeMillis();
                                        Paint paint2 = MjpegView.this.paint;
                                        Rect bounds = new Rect();
                                        paint2.getTextBounds(val, 0, val.length(), bounds);
                                        desWidth = bounds.width() + 2;
                                        desHeight = bounds.height() + 2;
                                        Bitmap createBitmap = Bitmap.createBitmap(desWidth, desHeight, Bitmap.Config.ARGB_8888);
                                        Canvas overlayCanvas = new Canvas(createBitmap);
                                        paint2.setColor(MjpegView.this.backgroundColor);
                                        overlayCanvas.drawRect(0.0f, 0.0f, (float) desWidth, (float) desHeight, paint2);
                                        paint2.setColor(MjpegView.this.textColor);
                                        // The baseline is shifted by half of ascent plus descent,
                                        // which centres the text vertically in the overlay bitmap.
                                        overlayCanvas.drawText(val, (float) (-bounds.left + 1), (((float) (desHeight / 2)) - ((paint2.ascent() + paint2.descent()) / 2.0f)) + 1.0f, paint2);
                                        this.fpsOverlay = createBitmap;
                                    }
                                }
                            } catch (IOException ioException) {
                                ioException.getStackTrace();
                                Log.d("MjpegView", "catch IOException hit in run", ioException);
                            }
                        }
                    } finally {
                        if (canvas != null) {
                            MjpegView.this.surfaceHolder.unlockCanvasAndPost(canvas);
                        }
                    }
                }
                // Polls every 500 ms while paused, and exits as soon as playing is cleared.
                while (MjpegView.this.paused && MjpegView.this.playing) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                MjpegView.this.syncFrame();
            }
        }
    }

    public final class AudioThread extends Thread {
        private AudioTrack track;

        public final void run() {
            Log.v("MjpegView", "streams: " + MjpegView.this.movie.streams[1]);

            // Stream 1 must be an audio stream whose format was parsed into a WaveFormatEx,
            // otherwise this cast fails.
            WaveFormatEx wf = (WaveFormatEx) movie.streams[1].stream;
            Log.v("MjpegView", wf.toString());

            // Channel count and bit depth map only to mono or stereo and to 8- or 16-bit PCM, and
            // the minimum buffer size is used as the track buffer.
            int buffSize = AudioTrack.getMinBufferSize( wf.samplesPerSec, wf.channels > 1 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, wf.bitsPerSample == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT );
            track = new AudioTrack(AudioManager.STREAM_MUSIC, wf.samplesPerSec, wf.channels > 1 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, wf.bitsPerSample == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT, buffSize, AudioTrack.MODE_STREAM);

            int streamNum = 1;
            byte[] frame;
            track.play();
            while (MjpegView.this.playing) {
            	try {

            		frame = MjpegView.this.movie.readFrame(MjpegView.this.frameIndex, streamNum);

                    // Each audio chunk advances the shared frame index, which is the index the
                    // render thread draws next.
                    ++MjpegView.this.frameIndex;
                    if( MjpegView.this.frameIndex >= movie.mainHeader.totalFrames )
                    {
                        // At the end the index is clamped to the last frame and playback pauses.
                        // The chunk just read there is not written.
                        MjpegView.this.frameIndex = movie.mainHeader.totalFrames - 1;
                        MjpegView.this.pause();
                    } else {
                        track.write(frame, 0, frame.length);
                    }

                    Log.v("MjpegView", "frame=" + MjpegView.this.frameIndex + ", " +MjpegView.this.movie.mainHeader.totalFrames + ", "+MjpegView.this.surfaceReady + ", "+MjpegView.this.behindSchedule + ", "+MjpegView.this.playing);
                    
            	} catch (IOException ioException) {
                    ioException.printStackTrace();
                }

                while( MjpegView.this.paused && MjpegView.this.playing )
                {
                    try
                    {
                    Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
            }
            // After the loop ends, the track is stopped and the movie is closed, so the movie is
            // no longer readable.
            try {
				track.stop();

	            MjpegView.this.movie.close();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
    }

    private int textColor;
    private Paint paint;
    private int backgroundColor;
    private int overlayAlign;
    private int scaleMode;
    private int viewWidth;
    private int viewHeight;
    private int frameIndex = 0;
    private long nextFrameTime;
    private AudioThread audioThread;

    public MjpegView(Context context) {
        super(context);
        initView();
    }

    public MjpegView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView();
    }

    public final boolean isPaused() {
        return this.paused;
    }

    public final void setSeekBar(SeekBar seekBar) {
        this.seekBar = seekBar;
    }

    public final void syncFrame() {
        long time = System.currentTimeMillis();
        if (this.seekBar != null) {
            // Progress is the fraction of frames played times the bar maximum, so frame 250 of
            // 1000 with a max of 1000 gives 250.
            int progress = (int) ((((float) this.frameIndex) / ((float) this.movie.mainHeader.totalFrames)) * ((float) this.seekBar.getMax()));
            this.seekBar.setProgress(progress);
        }
        // The schedule advances by the frame period in whole milliseconds, so 33333 µs adds 33 ms.
        this.nextFrameTime += (long) (this.movie.mainHeader.microSecPerFrame / 1000);
        if (this.nextFrameTime > time) {
            this.behindSchedule = false;
            try {
                Thread.sleep(this.nextFrameTime - time);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else if (time - this.nextFrameTime > 500) {
            System.out.println("re-sync");
            this.nextFrameTime = time;
            this.behindSchedule = false;
        } else {
            // A lag of 500 ms or less sets behindSchedule, and the render thread then skips its
            // next draw.
            this.behindSchedule = true;
        }
    }

    private void initView() {
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        this.renderThread = new RenderThread(holder);
        this.audioThread = new AudioThread();
        // The audio thread gets maximum priority, because it both feeds the AudioTrack and
        // advances the frame index.
        audioThread.setPriority(Thread.MAX_PRIORITY);
        setFocusable(true);
        this.paint = new Paint();
        this.paint.setTextAlign(Paint.Align.LEFT);
        this.paint.setTextSize(12.0f);
        this.paint.setTypeface(Typeface.DEFAULT);
        this.textColor = -1;
        this.backgroundColor = -16777216;
        // Value 6 leaves bits 1 and 8 clear, which places the fps overlay at the bottom-right.
        // Scale mode 1 draws the frame centred at its native size.
        this.overlayAlign = 6;
        this.scaleMode = 1;
        // Before layout these are usually 0. surfaceChanged supplies the real size.
        this.viewWidth = getWidth();
        this.viewHeight = getHeight();
    }

    public final void stop() {
        this.playing = false;
    }

    public final void pause() {
        this.paused = true;
    }

    public final void resume() {
        this.paused = false;
    }

    /**
     * Only user changes move the index. Progress is out of 1000, so 500 on a 3000-frame movie
     * jumps to frame 1500, and a paused movie resumes.
     */
    public final void seekTo(int progress, boolean fromUser) {
        if (fromUser) {
            if (isPaused()) {
                resume();
            }
            float total = (float) movie.mainHeader.totalFrames;
            frameIndex = (int) ((((float) progress) / 1000.0f) * total);
        }
    }

    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {
        this.renderThread.setSurfaceSize(i2, i3);
    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        this.surfaceReady = false;
        // Losing the surface ends both threads. They cannot be started again, because a Thread
        // starts only once.
        this.playing = false;
    }

    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        this.surfaceReady = true;
    }

    public final void enableFps() {
        this.showFps = true;
    }

    public final void setMovie(AviWriter aviWriter) {
        this.movie = aviWriter;
        // A null movie leaves both threads unstarted.
        if (this.movie != null) {
            this.playing = true;
            this.renderThread.start();
            this.audioThread.start();
        }
    }

    public final void setAspectFit() {
        this.scaleMode = 4;
    }
}
