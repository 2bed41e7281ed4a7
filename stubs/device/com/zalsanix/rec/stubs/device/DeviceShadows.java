/*
 * Stands in for the phone's camera sensor, GPU buffer queues and hardware H.264 encoder under Robolectric.
 * Idea: one fake buffer queue - a frame queued on a Surface reaches that Surface's consumer.
 *  - Session: while a repeating request is set, a sensor thread queues a frame on every target Surface
 *    at the request's AE target fps (timestamp System.nanoTime()).
 *  - Texture: a SurfaceTexture consumer; latches queued frames on updateTexImage and fires onFrameAvailable.
 *  - Egl / EglExt: each window surface has its own handle; eglSwapBuffers queues a frame on its Surface at the
 *    time given by eglPresentationTimeANDROID.
 *  - Codec: an encoder input Surface (plain or persistent); each frame queued there becomes one H.264 access
 *    unit (Annex-B, key frame every fps x i-frame-interval or on request), after the format (csd-0/csd-1) and a
 *    CODEC_CONFIG buffer with SPS+PPS; signalEndOfInputStream gives EOS. Buffer-input codecs (AAC) keep
 *    Robolectric's pass-through, with an AudioSpecificConfig added to their output format.
 * Registered by the package-level robolectric.properties (tests and the start command), never by the app.
 */
package com.zalsanix.rec.stubs.device;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.util.Range;
import android.view.Surface;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class DeviceShadows {
  private DeviceShadows() {}

  /** Whatever consumes the frames queued on a Surface. */
  interface FrameSink {
    void onFrame(long ptsNs);
  }

  /** Surface -> consumer. Surfaces made from a SurfaceTexture find it by the name Surface gives itself. */
  static final class Frames {
    private static final Map<Surface, FrameSink> sinks = Collections.synchronizedMap(new WeakHashMap<>());

    static void attach(Surface s, FrameSink sink) {
      sinks.put(s, sink);
    }

    static void detach(FrameSink sink) {
      synchronized (sinks) {
        sinks.values().removeIf(v -> v == sink);
      }
    }

    static void queue(Object target, long ptsNs) {
      FrameSink sink = null;
      if (target instanceof Surface) {
        sink = sinks.get(target);
        if (sink == null) sink = Texture.of((Surface) target);
      } else if (target instanceof SurfaceTexture) {
        sink = Shadow.extract(target);
      }
      if (sink != null) sink.onFrame(ptsNs);
    }
  }

  /** The camera sensor: frames on the repeating request's targets at its AE target fps. */
  @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
  public static class Session extends ShadowCameraCaptureSessionImpl {
    private Thread sensor;

    /**
     * The callback and handler are never used here, so no capture-started or capture-completed
     * callbacks arrive, and the returned sequence id is always 1. On a device each repeating
     * request gets its own id and reports its captures through the callback.
     */
    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CaptureCallback callback, Handler handler) {
      stopSensor();
      List<Surface> targets = new ArrayList<>(request.getTargets());
      Range<Integer> fps = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
      long periodNs = 1_000_000_000L / (fps != null ? fps.getUpper() : 30);
      Thread t = new Thread(() -> {
        long next = System.nanoTime();
        try {
          while (!Thread.currentThread().isInterrupted()) {
            long now = System.nanoTime();
            for (Surface s : targets) Frames.queue(s, now);
            next += periodNs;
            long wait = next - System.nanoTime();
            if (wait > 0) TimeUnit.NANOSECONDS.sleep(wait);
          }
        } catch (InterruptedException ignored) {
          // stopped
        }
      }, "camera-sensor");
      t.setDaemon(true);
      t.start();
      sensor = t;
      return 1;
    }

    @Implementation
    protected void stopRepeating() {
      stopSensor();
    }

    @Implementation
    protected void abortCaptures() {
      stopSensor();
    }

    @Implementation
    @Override
    protected void close() {
      stopSensor();
      super.close();
    }

    private void stopSensor() {
      if (sensor != null) sensor.interrupt();
      sensor = null;
    }
  }

  /** A SurfaceTexture consumer: FIFO of queued frames, latched one per updateTexImage. */
  @Implements(SurfaceTexture.class)
  public static class Texture extends ShadowSurfaceTexture implements FrameSink {
    private static final Map<String, WeakReference<SurfaceTexture>> byName = new ConcurrentHashMap<>();
    @RealObject private SurfaceTexture real;
    private final ArrayDeque<Long> pending = new ArrayDeque<>();
    private volatile long latched;
    private volatile boolean released;

    static Texture of(Surface s) {
      String name = ReflectionHelpers.getField(s, "mName");
      WeakReference<SurfaceTexture> ref = name == null ? null : byName.get(name);
      SurfaceTexture st = ref == null ? null : ref.get();
      return st == null ? null : Shadow.extract(st);
    }

    @Implementation
    protected void nativeInit(boolean detached, int texName, boolean singleBuffered, WeakReference<SurfaceTexture> self) {
      byName.put(real.toString(), new WeakReference<>(real));
    }

    @Override
    public void onFrame(long ptsNs) {
      if (released) return;
      synchronized (pending) {
        pending.add(ptsNs);
        if (pending.size() > 8) pending.poll();
      }
      ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
          ClassParameter.from(WeakReference.class, new WeakReference<>(real)));
    }

    @Implementation
    protected void nativeUpdateTexImage() {
      synchronized (pending) {
        Long t = pending.poll();
        if (t != null) latched = t;
      }
    }

    @Implementation
    protected long nativeGetTimestamp() {
      return latched;
    }

    /**
     * The matrix is always identity here, whatever the producer does. A real SurfaceTexture
     * returns the transform of the latched buffer, which can include crop, flips or rotation.
     */
    @Implementation
    protected void nativeGetTransformMatrix(float[] m) {
      android.opengl.Matrix.setIdentityM(m, 0);
    }

    @Implementation
    protected void nativeRelease() {
      released = true;
      byName.remove(real.toString());
    }

    @Implementation
    protected boolean nativeIsReleased() {
      return released;
    }
  }

  /** EGL window surfaces with their own handles; a swap queues a frame on the window. */
  @Implements(EGL14.class)
  public static class Egl extends ShadowEGL14 {
    private static final AtomicLong handles = new AtomicLong(1000);
    private static final Map<Long, Object> windows = new ConcurrentHashMap<>();
    static final Map<Long, Long> presentAt = new ConcurrentHashMap<>();

    /** As on a phone, the EGL_NO_* constants are handle-0 objects, not null. */
    @Implementation
    protected static void _nativeClassInit() {
      ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_CONTEXT",
          ReflectionHelpers.callConstructor(EGLContext.class, ClassParameter.from(long.class, 0L)));
      ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_DISPLAY",
          ReflectionHelpers.callConstructor(EGLDisplay.class, ClassParameter.from(long.class, 0L)));
      ReflectionHelpers.setStaticField(EGL14.class, "EGL_NO_SURFACE",
          ReflectionHelpers.callConstructor(EGLSurface.class, ClassParameter.from(long.class, 0L)));
    }

    private static EGLSurface newSurface(Object window) {
      long h = handles.incrementAndGet();
      if (window != null) windows.put(h, window);
      return ReflectionHelpers.callConstructor(EGLSurface.class, ClassParameter.from(long.class, h));
    }

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay dpy, EGLConfig config, Object win, int[] attribList, int offset) {
      return newSurface(win);
    }

    @Implementation
    protected static EGLSurface eglCreatePbufferSurface(EGLDisplay dpy, EGLConfig config, int[] attribList, int offset) {
      return newSurface(null);
    }

    /**
     * This always reports success, even for a handle that was never created or was already
     * destroyed. Real EGL returns false and sets an EGL error for a bad surface.
     */
    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay dpy, EGLSurface surface) {
      long h = surface.getNativeHandle();
      Long at = presentAt.remove(h);
      Object win = windows.get(h);
      if (win != null) Frames.queue(win, at != null ? at : System.nanoTime());
      return true;
    }

    /**
     * This always returns true and ignores the display. Destroying an unknown handle is not
     * reported as an error, as it would be by real EGL.
     */
    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay dpy, EGLSurface surface) {
      windows.remove(surface.getNativeHandle());
      presentAt.remove(surface.getNativeHandle());
      return true;
    }
  }

  @Implements(EGLExt.class)
  public static class EglExt {
    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay dpy, EGLSurface surface, long timeNs) {
      Egl.presentAt.put(surface.getNativeHandle(), timeNs);
      return true;
    }
  }

  /** The hardware encoder: surface input becomes H.264 access units; buffer input stays pass-through. */
  @Implements(MediaCodec.class)
  public static class Codec extends ShadowMediaCodec implements FrameSink {
    private static final long EOS = Long.MIN_VALUE;
    private static final int OUT_BUFFERS = 4;
    private volatile boolean surfaceInput;
    private volatile boolean started;
    private volatile boolean syncRequested;
    private final LinkedBlockingQueue<Long> frames = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Integer> free = new LinkedBlockingQueue<>();
    private ByteBuffer[] out;
    private byte[] sps;
    private byte[] pps;
    private boolean formatSent;
    private Long held;
    private boolean configSent;
    private long frameNo;
    private long lastPtsUs;

    @Implementation
    protected Surface createInputSurface() {
      Surface s = new Surface();
      attach(s);
      return s;
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected static Surface native_createPersistentInputSurface() {
      Class<? extends Surface> c = (Class<? extends Surface>)
          ReflectionHelpers.loadClass(MediaCodec.class.getClassLoader(), "android.media.MediaCodec$PersistentSurface");
      return ReflectionHelpers.callConstructor(c);
    }

    @Implementation
    protected void native_setInputSurface(Surface s) {
      attach(s);
    }

    private void attach(Surface s) {
      surfaceInput = true;
      Frames.attach(s, this);
    }

    @Override
    public void onFrame(long ptsNs) {
      if (started) frames.add(ptsNs);
    }

    @Implementation
    @Override
    protected void native_start() {
      super.native_start();
      frames.clear();
      held = null;
      formatSent = false;
      configSent = false;
      frameNo = 0;
      started = true;
    }

    @Implementation
    protected void native_stop() {
      started = false;
    }

    @Implementation
    protected void native_release() {
      started = false;
      Frames.detach(this);
    }

    @Implementation
    protected void signalEndOfInputStream() {
      frames.add(EOS);
    }

    /**
     * Only a sync-frame request has any effect here. Any other key, such as a bitrate change, is
     * ignored. A real MediaCodec applies the parameters it supports.
     */
    @Implementation
    protected void setParameters(String[] keys, Object[] values) {
      if (Arrays.asList(keys).contains(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) syncRequested = true;
    }

    private int intOf(MediaFormat f, String key, int dflt) {
      return f.containsKey(key) ? f.getInteger(key) : dflt;
    }

    @Implementation
    @Override
    protected int native_dequeueOutputBuffer(BufferInfo info, long timeoutUs) {
      if (!surfaceInput) return super.native_dequeueOutputBuffer(info, timeoutUs);
      MediaFormat in = getInputFormat();
      int fps = intOf(in, MediaFormat.KEY_FRAME_RATE, 30);
      int gop = Math.max(1, fps * intOf(in, MediaFormat.KEY_I_FRAME_INTERVAL, 1));
      int auSize = Math.max(256, intOf(in, MediaFormat.KEY_BIT_RATE, 4_000_000) / 8 / fps);
      if (out == null) {
        out = new ByteBuffer[OUT_BUFFERS];
        for (int i = 0; i < OUT_BUFFERS; i++) {
          out[i] = ByteBuffer.allocateDirect(auSize * 2 + 64);
          free.add(i);
        }
        int w = intOf(in, MediaFormat.KEY_WIDTH, 0);
        int h = intOf(in, MediaFormat.KEY_HEIGHT, 0);
        // SPS/PPS shaped like a baseline level 3.1 stream; the size rides along in the SPS payload
        sps = new byte[] {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1F, (byte) (w >> 8 | 0x80), (byte) w, (byte) (h >> 8 | 0x80), (byte) h};
        pps = new byte[] {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
      }
      if (!formatSent) {
        // as on a device, the output format is known once the first frame is in
        if (held == null && (held = poll(frames, timeoutUs)) == null) return MediaCodec.INFO_TRY_AGAIN_LATER;
        formatSent = true;
        return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
      }
      Integer idx = poll(free, timeoutUs);
      if (idx == null) return MediaCodec.INFO_TRY_AGAIN_LATER;
      ByteBuffer b = out[idx];
      b.clear();
      int flags;
      long pts;
      if (!configSent) {
        configSent = true;
        b.put(sps).put(pps);
        flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
        pts = 0;
      } else {
        Long t = held != null ? held : poll(frames, timeoutUs);
        held = null;
        if (t == null) {
          free.add(idx);
          return MediaCodec.INFO_TRY_AGAIN_LATER;
        }
        if (t == EOS) {
          flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
          pts = lastPtsUs;
        } else {
          boolean key = frameNo % gop == 0 || syncRequested;
          if (key) {
            syncRequested = false;
            frameNo = 0;
          }
          int size = key ? auSize * 2 : auSize;
          b.put(new byte[] {0, 0, 0, 1, (byte) (key ? 0x65 : 0x41)});
          // The payload past the five-byte start code and NAL header is filler, not a coded
          // picture. Its size comes only from the bit rate and fps, doubled on a key frame. A real
          // encoder's access units decode to the input images, and their sizes follow the content.
          for (int i = 5; i < size; i++) b.put((byte) (1 + (frameNo + i) % 250));
          frameNo++;
          flags = key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
          pts = t / 1000;
          lastPtsUs = pts;
        }
      }
      b.flip();
      info.set(0, b.limit(), pts, flags);
      return idx;
    }

    private static <T> T poll(LinkedBlockingQueue<T> q, long timeoutUs) {
      try {
        return timeoutUs < 0 ? q.take() : q.poll(timeoutUs, TimeUnit.MICROSECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return null;
      }
    }

    @Implementation
    @Override
    protected ByteBuffer getBuffer(boolean input, int index) {
      if (surfaceInput && !input) return out[index];
      return super.getBuffer(input, index);
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
      if (surfaceInput) free.add(index);
      else super.releaseOutputBuffer(index, render);
    }

    @Implementation
    @Override
    protected MediaFormat getOutputFormat() {
      MediaFormat f = new MediaFormat(surfaceInput ? getInputFormat() : super.getOutputFormat());
      if (surfaceInput && sps != null) {
        f.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
        f.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
      } else if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(f.getString(MediaFormat.KEY_MIME)) && !f.containsKey("csd-0")) {
        f.setByteBuffer("csd-0", ByteBuffer.wrap(audioSpecificConfig(
            intOf(f, MediaFormat.KEY_SAMPLE_RATE, 44100), intOf(f, MediaFormat.KEY_CHANNEL_COUNT, 1))));
      }
      return f;
    }

    /** AAC-LC AudioSpecificConfig for the configured rate and channels. */
    private static byte[] audioSpecificConfig(int rate, int channels) {
      int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
      int fi = 4;
      for (int i = 0; i < rates.length; i++) if (rates[i] == rate) fi = i;
      int v = (2 << 11) | (fi << 7) | (channels << 3);
      return new byte[] {(byte) (v >> 8), (byte) v};
    }
  }
}
