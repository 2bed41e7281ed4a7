/*
 * Stands in for the phone's hardware under Robolectric, next to the shadows in DeviceShadows: adds the back
 * camera (sizes, fps ranges, focus modes), an AAC encoder, a microphone that delivers a tone in real time,
 * and makes a TextureView's preview surface available as the window system would. Called by the start
 * command and the tests, never by the app.
 */
package com.zalsanix.rec.stubs.device;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.util.Range;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public final class Device {
  private Device() {}

  private static final int JPEG_INTERNAL_FORMAT = 0x21;

  /** Back camera, AAC encoder and microphone. Call once per Robolectric environment (test or start). */
  public static void install(Context ctx) {
    addBackCamera(ctx);
    addAacEncoder();
    paceMicrophone();
  }

  static void addBackCamera(Context ctx) {
    CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics s = Shadow.extract(cc);
    s.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
    s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
    StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
    for (Size size : new Size[] {new Size(1920, 1080), new Size(1280, 720), new Size(640, 480)}) {
      map.addOutputSize(size);
      map.addOutputSize(JPEG_INTERNAL_FORMAT, size);
    }
    s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
    @SuppressWarnings("unchecked")
    Range<Integer>[] fps = new Range[] {new Range<>(15, 30), new Range<>(30, 30)};
    s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fps);
    s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {
        CameraCharacteristics.CONTROL_AF_MODE_OFF, CameraCharacteristics.CONTROL_AF_MODE_AUTO,
        CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO});
    ShadowCameraManager cm = Shadow.extract(ctx.getSystemService(CameraManager.class));
    cm.addCamera("0", cc);
  }

  /** AAC "encoder": each PCM input buffer folds to an eighth of its size (8 bytes XOR-ed into one). */
  static void addAacEncoder() {
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> {
      while (in.hasRemaining()) {
        int x = 0;
        for (int i = 0; i < 8 && in.hasRemaining(); i++) x ^= in.get();
        out.put((byte) x);
      }
    }));
  }

  private static final Map<AudioRecord, Mic> mics = Collections.synchronizedMap(new WeakHashMap<>());

  static void paceMicrophone() {
    ShadowAudioRecord.setSourceProvider(r -> mics.computeIfAbsent(r, Mic::new));
  }

  /** A microphone hearing a 440 Hz tone, delivering samples no faster than real time. */
  static final class Mic implements ShadowAudioRecord.AudioRecordSource {
    private final int rate;
    private final int channels;
    private long startNs;
    private long frames;

    Mic(AudioRecord r) {
      rate = r.getSampleRate();
      channels = Math.max(1, r.getChannelCount());
    }

    @Override
    public int readInDirectBuffer(ByteBuffer buf, int size, boolean blocking) {
      return fill(size, (i, b) -> buf.put(i, b));
    }

    @Override
    public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
      return fill(size, (i, b) -> data[offset + i] = b);
    }

    private interface Put {
      void put(int index, byte b);
    }

    private synchronized int fill(int size, Put put) {
      if (startNs == 0) startNs = System.nanoTime();
      int n = size / (2 * channels);
      for (int f = 0; f < n; f++) {
        short v = (short) (Math.sin(2 * Math.PI * 440 * (frames + f) / rate) * 8000);
        for (int c = 0; c < channels; c++) {
          int i = (f * channels + c) * 2;
          put.put(i, (byte) v);
          put.put(i + 1, (byte) (v >> 8));
        }
      }
      frames += n;
      long wait = startNs + frames * 1_000_000_000L / rate - System.nanoTime();
      if (wait > 0) {
        try {
          Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
      return n * 2 * channels;
    }
  }

  /** Makes every TextureView in the activity available, as the window system does once it is laid out. */
  public static void showPreviews(Activity activity) {
    showPreviews(activity.getWindow().getDecorView());
  }

  private static void showPreviews(View v) {
    if (v instanceof TextureView) {
      TextureView tv = (TextureView) v;
      if (tv.getSurfaceTexture() != null) return;
      SurfaceTexture st = new SurfaceTexture(false);
      tv.setSurfaceTexture(st);
      TextureView.SurfaceTextureListener l = tv.getSurfaceTextureListener();
      if (l != null) l.onSurfaceTextureAvailable(st, Math.max(1, tv.getWidth()), Math.max(1, tv.getHeight()));
    } else if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) showPreviews(g.getChildAt(i));
    }
  }
}
