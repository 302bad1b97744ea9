/*
 * Bridges Unity calls to Media3 ExoPlayer instances, one per integer id, and shows each video in a
 * touch-transparent overlay window with chrome, an action rail, a speed menu, a paused glyph and a
 * buffering spinner. Public static methods may be called from any thread: they look up the Session
 * in a concurrent map and post work to the main looper, where the player, the views and the
 * RenderScript blur all live. The getters read volatile snapshots that refresh copies from the
 * player after each player event, each command and each 100 ms poll. The overlay views are built
 * on the first visible setFrame, and a blurred, desaturated copy of the current video frame is
 * reused as a glass backdrop behind every panel. Activity pause, resume and destruction pause,
 * resume and tear down the matching sessions.
 */
package com.fenvidor.media;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.fenvidor.NativeOverlayHost;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Plays videos for Unity through Media3, each in its own native overlay session keyed by id. */
public final class Media3VideoPlayer {
  /**
   * Ids start at 1, so create can return 0 to mean failure; each successful create takes the next
   * id and ids are never reused.
   */
  private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
  /**
   * Written by create and release on caller threads and by onActivityDestroyed on the main thread,
   * and read by every getter, hence a concurrent map.
   */
  private static final Map<Integer, Session> SESSIONS = new ConcurrentHashMap<>();
  /**
   * All player and view work goes through this handler. Posts run in order, so a command issued
   * right after create runs after the player has been built.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private Media3VideoPlayer() {}

  /**
   * Returns the id at once, before the player exists; the build runs later on the main thread.
   * Returns 0 when Unity has no current activity or the endpoint is null or empty. Until the build
   * runs, getters report defaults and commands sent through dispatch are dropped.
   */
  public static int create(final String endpoint) {
    final Activity activity = UnityPlayer.currentActivity;
    if (activity == null || endpoint == null || endpoint.length() == 0) return 0;
    final int id = NEXT_ID.getAndIncrement();
    final Session session = new Session(activity);
    // The session is in the map before the build is posted, so a release(id) issued first marks it
    // released and the posted build then returns without creating a player.
    SESSIONS.put(id, session);
    MAIN.post(() -> {
      if (session.released) return;
      try {
        // These timeouts apply only to network reads through this HTTP factory; file URIs are
        // served by DefaultDataSource's other sources.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(30000);
        // The player uses the main looper, so every player call has to run on the main thread;
        // that is why each command is posted through MAIN.
        session.player = new ExoPlayer.Builder(activity)
            .setLooper(Looper.getMainLooper())
            .setMediaSourceFactory(new DefaultMediaSourceFactory(
                new DefaultDataSource.Factory(activity, http)))
            .build();
        // Passing true lets the player manage audio focus itself, which is what produces the
        // focus-loss pause reason handled in the listener below.
        session.player.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build(), true);
        session.player.setHandleAudioBecomingNoisy(true);
        session.player.setRepeatMode(Player.REPEAT_MODE_ALL);
        session.player.addListener(new Player.Listener() {
          @Override public void onEvents(Player player, Player.Events events) { session.refresh(); }
          @Override public void onVideoSizeChanged(VideoSize videoSize) {
            // Aspect includes the pixel ratio: 1440x1080 with ratio 4/3 gives 1920/1080 ≈ 1.78. A
            // zero height gives 0, which fitVideo treats as unknown and skips.
            session.videoAspect = videoSize.height > 0
                ? videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height : 0f;
            session.fitVideo();
          }
          @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // Only pauses made by the system are caught. Clearing requestedPlaying stops a later
            // activity resume from restarting playback, and systemPaused keeps refresh reporting
            // suspended until the next play or pause call.
            if (!playWhenReady && (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS
                || reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY)) {
              session.requestedPlaying = false;
              session.systemPaused = true;
            }
          }
        });
        // Registered only after the player exists, so lifecycle callbacks find a player; the flag
        // lets dispose unregister once.
        activity.getApplication().registerActivityLifecycleCallbacks(session);
        session.lifecycleRegistered = true;
        // The session starts muted with playWhenReady left at its default, so nothing plays until
        // play(id).
        session.player.setVolume(0f);
        session.player.setMediaItem(MediaItem.fromUri(toMediaUri(endpoint)));
        session.player.prepare();
        session.refresh();
        // Position changes raise no player events, so this self-reposting poll is what keeps
        // getPosition moving during playback.
        MAIN.post(session.poll);
      } catch (RuntimeException error) {
        session.error = true;
        session.dispose();
      }
    });
    return id;
  }

  private static Uri toMediaUri(String endpoint) {
    return endpoint.contains("://") ? Uri.parse(endpoint) : Uri.fromFile(new File(endpoint));
  }

  /**
   * Each getter reads a volatile field that refresh writes on the main thread, so it can be called
   * from any thread and may lag the player by up to one poll; an unknown or released id yields
   * false, zero or, for speed, 1.
   */
  public static boolean isPrepared(int id) {
    Session session = SESSIONS.get(id);
    return session != null && session.prepared;
  }

  public static boolean isBuffering(int id) {
    Session session = SESSIONS.get(id);
    return session != null && session.buffering;
  }

  public static boolean isSuspended(int id) {
    Session session = SESSIONS.get(id);
    return session != null && session.suspended;
  }

  public static boolean hasError(int id) {
    Session session = SESSIONS.get(id);
    return session != null && session.error;
  }

  public static boolean isPlaying(int id) {
    Session session = SESSIONS.get(id);
    return session != null && session.playing;
  }

  public static double getDuration(int id) {
    Session session = SESSIONS.get(id);
    // Reports 0 while the player does not yet know the duration.
    return session == null ? 0.0 : session.duration;
  }

  public static double getPosition(int id) {
    Session session = SESSIONS.get(id);
    return session == null ? 0.0 : session.position;
  }

  public static float getPlaybackSpeed(int id) {
    Session session = SESSIONS.get(id);
    return session == null ? 1f : session.speed;
  }

  /**
   * A command is dropped for an unknown id, a released session or a session whose player was never
   * built. A command that throws sets the sticky error flag but leaves the session alive; refresh
   * runs after each command so getters see its effect.
   */
  private static void dispatch(final int id, final Command command) {
    final Session session = SESSIONS.get(id);
    if (session == null) return;
    MAIN.post(() -> {
      if (session.released || session.player == null) return;
      try {
        command.run(session);
        session.refresh();
      } catch (RuntimeException error) {
        session.error = true;
      }
    });
  }

  public static void play(int id) {
    dispatch(id, session -> {
      session.systemPaused = false;
      session.requestedPlaying = true;
      // While the activity is paused only the request is stored; onActivityResumed starts playback
      // because requestedPlaying is true.
      if (!session.background) session.player.play();
    });
  }

  public static void pause(int id) {
    dispatch(id, session -> {
      // An explicit pause clears systemPaused, so the session is no longer reported as suspended
      // by the system.
      session.systemPaused = false;
      session.requestedPlaying = false;
      session.player.pause();
    });
  }

  public static void seekTo(int id, final double seconds) {
    if (Double.isNaN(seconds) || Double.isInfinite(seconds)) return;
    // Seconds become milliseconds with the fraction dropped: 12.5 gives 12500, and -3 is clamped
    // to 0.
    dispatch(id, session -> session.player.seekTo(Math.max(0L, (long) (seconds * 1000.0))));
  }

  public static void setPlaybackSpeed(int id, float value) {
    if (Float.isNaN(value) || Float.isInfinite(value)) return;
    // Clamped to 0.25..4, so 8 becomes 4 and 0.1 becomes 0.25; pitch stays at 1.
    final float speed = Math.max(0.25f, Math.min(4f, value));
    dispatch(id, session -> session.player.setPlaybackParameters(new PlaybackParameters(speed, 1f)));
  }

  public static void setMuted(int id, final boolean muted) {
    // Unmuting sets volume 1, replacing any lower level chosen with setVolume.
    dispatch(id, session -> session.player.setVolume(muted ? 0f : 1f));
  }

  public static void setLooping(int id, final boolean looped) {
    dispatch(id, session -> session.player.setRepeatMode(looped ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF));
  }

  public static void setVolume(int id, float value) {
    // Unlike the other setters, a non-finite value throws on the calling thread instead of being
    // ignored.
    if (Float.isNaN(value) || Float.isInfinite(value)) throw new IllegalArgumentException("Video volume must be finite.");
    // Clamped to 0..1, so 1.7 becomes 1 and -0.2 becomes 0.
    final float volume = Math.max(0f, Math.min(1f, value));
    dispatch(id, session -> session.player.setVolume(volume));
  }

  public static void setFrame(int id, final int x, final int y, final int width, final int height) {
    dispatch(id, session -> {
      // A zero or negative width or height hides the video; if the views were never built, nothing
      // is created.
      session.frameVisible = width > 0 && height > 0;
      if (!session.frameVisible) {
        if (session.overlay != null) session.overlay.setVisibility(View.GONE);
        updateSpeedMenu(session);
        return;
      }
      // The first visible frame builds the overlay window and all its child views.
      ensureTextureView(session);
      session.overlayWindow.place(x, y, width, height);
      session.overlay.setVisibility(View.VISIBLE);
      session.fitVideo();
      updateSpeedMenu(session);
    });
  }

  public static void setActionRail(
      int id, final int x, final int y, final int buttonSize, final int gap, final float opacity) {
    // This and the other view-only setters, including setChrome and hide, post directly instead of
    // using dispatch: they touch only views, so they also work before the player is built or after
    // a failed build, and they do not call refresh.
    if (Float.isNaN(opacity) || Float.isInfinite(opacity)) return;
    final Session session = SESSIONS.get(id);
    if (session == null) return;
    MAIN.post(() -> {
      if (session.released) return;
      session.railLeft = x;
      session.railTop = y;
      // Negative sizes clamp to 0, which makes ActionRailView draw nothing.
      session.railButtonSize = Math.max(0, buttonSize);
      session.railGap = Math.max(0, gap);
      session.railOpacity = Math.max(0f, Math.min(1f, opacity));
      // Recaptures the glass so the rail has a backdrop at its new place even while the video is
      // paused.
      session.updateGlass();
      if (session.actionRail != null) session.actionRail.invalidate();
    });
  }

  /**
   * The JSON is parsed on the calling thread. Malformed JSON is ignored and the previous chrome
   * stays; null is read as {}, which yields opacity 0 and hides the chrome.
   */
  public static void setChrome(int id, final String description) {
    final Session session = SESSIONS.get(id);
    if (session == null) return;
    final ChromeState state;
    try {
      state = new ChromeState(new JSONObject(description == null ? "{}" : description));
    } catch (JSONException ignored) {
      return;
    }
    MAIN.post(() -> {
      if (session.released) return;
      // ChromeState is immutable and replaced whole, so each draw sees one consistent snapshot.
      session.chromeState = state;
      session.updateGlass();
      if (session.chromeView != null) session.chromeView.invalidate();
      if (session.actionRail != null) session.actionRail.invalidate();
      if (session.speedMenu != null) session.speedMenu.invalidate();
      if (session.pausedGlyph != null) session.pausedGlyph.invalidate();
    });
  }

  /**
   * Unlike the other view setters this one needs a built player, so icons sent before the build
   * finishes or after a failed build are dropped.
   */
  public static void setActionIcons(int id, String comment, String orientation) {
    final Session session = SESSIONS.get(id);
    if (session == null) return;
    MAIN.post(() -> {
      if (session.released || session.player == null) return;
      Bitmap commentBitmap = decodeIcon(comment);
      Bitmap orientationBitmap = decodeIcon(orientation);
      // Old bitmaps are recycled only after the new ones are decoded, and the fields are replaced
      // in the same main-thread step, so the next rail draw never sees a recycled icon; a null
      // result makes the rail fall back to its vector glyph.
      if (session.commentIcon != null) session.commentIcon.recycle();
      if (session.orientationIcon != null) session.orientationIcon.recycle();
      session.commentIcon = commentBitmap;
      session.orientationIcon = orientationBitmap;
      if (session.actionRail != null) session.actionRail.invalidate();
    });
  }

  /**
   * Malformed Base64 throws IllegalArgumentException, and decodable Base64 that is not an image
   * makes decodeByteArray return null; both give null and so the vector fallback.
   */
  private static Bitmap decodeIcon(String value) {
    if (value == null || value.length() == 0) return null;
    try {
      byte[] bytes = Base64.decode(value, Base64.DEFAULT);
      return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }

  public static void setSpeedMenu(
      int id,
      final int x,
      final int y,
      final int width,
      final int rowHeight,
      final int selectedIndex,
      final float opacity,
      final String labels) {
    if (Float.isNaN(opacity) || Float.isInfinite(opacity)) return;
    final Session session = SESSIONS.get(id);
    if (session == null) return;
    MAIN.post(() -> {
      if (session.released) return;
      session.menuLeft = x;
      session.menuTop = y;
      session.menuWidth = Math.max(0, width);
      session.menuRowHeight = Math.max(0, rowHeight);
      // Left unclamped; SpeedMenuView highlights a row only for indexes 0 to 5.
      session.menuSelectedIndex = selectedIndex;
      session.menuOpacity = Math.max(0f, Math.min(1f, opacity));
      // Limit -1 keeps trailing empty strings: "0.5x\n1x\r\n2x\n" gives "0.5x", "1x", "2x" and "".
      session.menuLabels = labels == null
          ? new String[0]
          : labels.split("\\r?\\n", -1);
      updateSpeedMenu(session);
      session.updateGlass();
    });
  }

  public static void setZoom(int id, float value) {
    if (Float.isNaN(value) || Float.isInfinite(value)) return;
    // Clamped to 1..3 and applied by fitVideo after the contain fit, so zoom enlarges the video
    // and crops it at the overlay edges.
    final float zoom = Math.max(1f, Math.min(3f, value));
    dispatch(id, session -> {
      session.zoom = zoom;
      session.fitVideo();
    });
  }

  /**
   * Hides the same way as a zero-sized setFrame, but without needing a player and without moving
   * the overlay.
   */
  public static void hide(int id) {
    final Session session = SESSIONS.get(id);
    if (session == null) return;
    MAIN.post(() -> {
      if (session.released) return;
      session.frameVisible = false;
      if (session.overlay != null) session.overlay.setVisibility(View.GONE);
      updateSpeedMenu(session);
    });
  }

  /**
   * Removing the entry first makes getters report defaults and drops new commands at once. The
   * volatile released flag, set on the caller thread, makes already queued posts return early;
   * dispose itself runs on the main thread.
   */
  public static void release(final int id) {
    final Session session = SESSIONS.remove(id);
    if (session == null) return;
    session.released = true;
    MAIN.post(session::dispose);
  }

  /**
   * The menu view and its window are created the first time the menu should show. The window fills
   * the screen and the view draws the panel at menuLeft and menuTop inside it.
   */
  private static void updateSpeedMenu(Session session) {
    // Visible only while the video frame is shown, the opacity is above 0 and both sizes are
    // positive.
    boolean visible = session.frameVisible && session.menuOpacity > 0f
        && session.menuWidth > 0 && session.menuRowHeight > 0;
    if (visible && session.speedMenu == null) {
      session.speedMenu = new SpeedMenuView(session.activity, session);
      session.menuWindow = createVideoOverlay(session.activity, session.speedMenu);
    }
    if (session.speedMenu != null) {
      if (visible) {
        session.menuWindow.place(
            0, 0,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        session.speedMenu.setVisibility(View.VISIBLE);
        session.speedMenu.bringToFront();
      } else if (session.menuWindow.isPanel()) {
        session.menuWindow.detach();
      } else {
        session.speedMenu.setVisibility(View.GONE);
      }
      // Redrawn on both branches so new labels, selection or opacity show up.
      session.speedMenu.invalidate();
    }
  }

  private static void ensureTextureView(Session session) {
    // Runs once per session: dispose is the only place that clears textureView, and it runs only
    // after the session is released.
    if (session.textureView != null) return;
    // The overlay ignores every touch so input reaches whatever lies beneath it.
    session.overlay = new FrameLayout(session.activity) {
      @Override public boolean dispatchTouchEvent(MotionEvent event) { return false; }
    };
    // The whole overlay subtree is hidden from accessibility services.
    session.overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    session.overlay.addOnLayoutChangeListener(
        (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> session.fitVideo());
    session.textureView = new TextureView(session.activity);
    // Non-opaque, so the letterbox areas around the video show whatever lies beneath.
    session.textureView.setOpaque(false);
    session.textureView.setClickable(false);
    session.textureView.setFocusable(false);
    session.textureView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    session.textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        if (session.released || session.player == null) return;
        // Any earlier surface is detached and released before the new texture is wrapped, so the
        // player never keeps a stale surface.
        session.clearSurface();
        session.surface = new Surface(texture);
        session.player.setVideoSurface(session.surface);
        session.fitVideo();
      }

      @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        session.fitVideo();
      }

      @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        session.clearSurface();
        // Returning true lets the TextureView release the SurfaceTexture itself, after the player
        // has already been detached from it.
        return true;
      }

      @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        // Fires for each rendered video frame, so the glass backdrop follows the video while it
        // plays; a paused video sends no frames, which is why refresh recaptures when the paused
        // glyph appears.
        session.updateGlass();
      }
    });
    // Children are added in draw order: video, action rail, chrome, paused glyph, and the
    // buffering spinner last, on top.
    session.overlay.addView(session.textureView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    session.actionRail = new ActionRailView(session.activity, session);
    session.overlay.addView(session.actionRail, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    session.chromeView = new ChromeView(session.activity, session);
    session.overlay.addView(session.chromeView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    session.pausedGlyph = new PausedGlyph(session.activity, session);
    session.pausedGlyph.setVisibility(View.GONE);
    session.overlay.addView(session.pausedGlyph, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    session.bufferingIndicator = new ProgressBar(session.activity);
    session.bufferingIndicator.setIndeterminate(true);
    session.bufferingIndicator.setClickable(false);
    session.bufferingIndicator.setFocusable(false);
    session.bufferingIndicator.setVisibility(View.GONE);
    // The spinner is 40 dp square: at density 2.75 that is 110 px.
    int indicatorSize = Math.round(
        40f * session.activity.getResources().getDisplayMetrics().density);
    session.overlay.addView(session.bufferingIndicator, new FrameLayout.LayoutParams(
        indicatorSize,
        indicatorSize,
        Gravity.CENTER));
    // The overlay window is created only after every child has been added.
    session.overlayWindow = createVideoOverlay(session.activity, session.overlay);
    if (session.speedMenu != null && !session.menuWindow.isPanel()) {
      session.speedMenu.bringToFront();
    }
  }

  /** Overlay window that takes neither focus nor touches. */
  private static NativeOverlayHost createVideoOverlay(Activity activity, View content) {
    // The window never takes key focus or touches, so input reaches the Unity view beneath.
    return new NativeOverlayHost(
        activity,
        content,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
        0);
  }

  /**
   * Always run on the main thread by dispatch, with player known to be non-null.
   */
  private interface Command { void run(Session session); }

  /**
   * Scales only the alpha byte and keeps the RGB: 0x80ffffff at opacity 0.5 becomes alpha
   * round(128 × 0.5) = 64, so 0x40ffffff.
   */
  private static int withOpacity(int color, float opacity) {
    return color & 0x00ffffff
        | (Math.round(Color.alpha(color) * opacity) << 24);
  }

  /** Blurs the bound video texture and samples it as the shared glass material. */
  private static final class VideoGlass {
    /**
     * One RenderScript context and blur script live for the whole VideoGlass and are destroyed in
     * dispose.
     */
    final RenderScript context;
    final ScriptIntrinsicBlur blur;
    final ColorMatrixColorFilter saturation;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Path clip = new Path();
    /**
     * source holds the texture frame at the fixed width, frame is that image placed in overlay
     * proportions, output holds the blurred result that draw reads, and input and result are the
     * two allocations the blur passes alternate between.
     */
    Bitmap source;
    Bitmap frame;
    Bitmap output;
    Allocation input;
    Allocation result;
    /**
     * Reused for window locations on each draw.
     */
    final int[] targetLocation = new int[2];
    final int[] overlayLocation = new int[2];

    /**
     * The saturation amount is fixed here; later changes to glassSaturation do not reach an
     * existing VideoGlass.
     */
    VideoGlass(Context context, float saturationAmount) {
      this.context = RenderScript.create(context.getApplicationContext());
      blur = ScriptIntrinsicBlur.create(this.context, Element.U8_4(this.context));
      ColorMatrix matrix = new ColorMatrix();
      matrix.setSaturation(saturationAmount);
      saturation = new ColorMatrixColorFilter(matrix);
    }

    void capture(TextureView texture, View overlay, float blurRadius) {
      // Every bitmap is 214 px wide whatever the screen size, so blur cost stays bounded; scale
      // maps overlay pixels to bitmap pixels, and an overlay 1070 px wide gives 0.2.
      final int downsampledWidth = 214;
      float scale = downsampledWidth / (float) overlay.getWidth();
      int height = Math.max(1, Math.round(overlay.getHeight() * scale));
      // source keeps the texture's aspect: a 1080x608 texture gives 214 × 608 / 1080 ≈ 120.5,
      // rounded to 120.
      int sourceHeight = Math.max(1, Math.round(
          downsampledWidth * texture.getHeight() / (float) texture.getWidth()));
      // The width is fixed, so comparing heights is enough to tell whether a bitmap must be
      // rebuilt.
      if (source == null || source.getHeight() != sourceHeight) {
        if (source != null) source.recycle();
        source = Bitmap.createBitmap(downsampledWidth, sourceHeight, Bitmap.Config.ARGB_8888);
      }
      // frame, output and both allocations always share one size and are rebuilt together.
      if (frame == null || frame.getHeight() != height) {
        releaseFrame();
        frame = Bitmap.createBitmap(downsampledWidth, height, Bitmap.Config.ARGB_8888);
        output = Bitmap.createBitmap(downsampledWidth, height, Bitmap.Config.ARGB_8888);
        input = Allocation.createFromBitmap(
            context, frame, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        result = Allocation.createTyped(context, input.getType());
      }
      // getBitmap scales the current frame into source and returns null when the texture is
      // unavailable; output then keeps the previous blurred frame.
      if (texture.getBitmap(source) == null) return;
      Canvas canvas = new Canvas(frame);
      // Black fills any part of the overlay the texture does not cover, such as letterbox areas.
      canvas.drawColor(Color.BLACK);
      paint.setAlpha(255);
      paint.setColorFilter(saturation);
      // The texture's bounds are in overlay coordinates because it is the overlay's child; when
      // zoom makes it larger than the overlay, the parts outside fall off the frame bitmap.
      canvas.drawBitmap(source, null, new RectF(
          texture.getLeft() * scale,
          texture.getTop() * scale,
          texture.getRight() * scale,
          texture.getBottom() * scale), paint);
      paint.setColorFilter(null);
      input.copyFrom(frame);
      // The blur radius is scaled to the small bitmap, then split across passes so each pass fits
      // the 25 px limit of ScriptIntrinsicBlur: radius 40 at scale 0.2 gives 8, one pass, and
      // setRadius((8 - 0.6) / 0.4) = 18.5.
      float radius = blurRadius * scale;
      // With a scaled radius of 20, 400 / 112.36 rounds up to 4 passes, each at (20 / 2 - 0.6) /
      // 0.4 = 23.5; a radius of 0 still gives one pass, clamped to 0.01.
      int passes = Math.max(1, (int) Math.ceil(radius * radius / 112.36001f));
      blur.setRadius(Math.max(0.01f, Math.min(25f,
          (radius / (float) Math.sqrt(passes) - 0.6f) / 0.4f)));
      for (int i = 0; i < passes; i++) {
        blur.setInput(input);
        blur.forEach(result);
        Allocation swap = input;
        input = result;
        result = swap;
      }
      // After the swaps the latest blurred image is always in input, whatever the pass count.
      input.copyTo(output);
    }

    void draw(
        Canvas canvas,
        View target,
        View overlay,
        RectF bounds,
        float radius,
        int tint,
        float opacity) {
      target.getLocationInWindow(targetLocation);
      overlay.getLocationInWindow(overlayLocation);
      // The offset places the overlay origin in the target view's coordinates, so the blurred
      // image lines up with the video behind the target; it is 0 for views inside the overlay and
      // nonzero for the speed menu's separate window.
      float left = overlayLocation[0] - targetLocation[0];
      float top = overlayLocation[1] - targetLocation[1];
      // One layer makes the glass and its tint fade together at the given opacity.
      int layer = canvas.saveLayerAlpha(bounds, Math.round(255f * opacity));
      clip.reset();
      clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
      canvas.clipPath(clip);
      // Opaque white so the blurred bitmap is drawn at full strength; the layer applies the
      // opacity.
      paint.setColor(Color.WHITE);
      canvas.drawBitmap(output, null, new RectF(
          left, top, left + overlay.getWidth(), top + overlay.getHeight()), paint);
      // panelColor tints the glass inside the rounded clip; a color of 0 adds nothing.
      paint.setColor(tint);
      canvas.drawRect(bounds, paint);
      canvas.restoreToCount(layer);
    }

    /**
     * Nulling the fields makes the next capture rebuild all four at the new size.
     */
    void releaseFrame() {
      if (input != null) input.destroy();
      if (result != null) result.destroy();
      if (frame != null) frame.recycle();
      if (output != null) output.recycle();
      input = result = null;
      frame = output = null;
    }

    /**
     * The blur script is destroyed before its RenderScript context; the instance cannot be used
     * afterwards.
     */
    void dispose() {
      releaseFrame();
      if (source != null) source.recycle();
      source = null;
      blur.destroy();
      context.destroy();
    }
  }

  /**
   * Immutable layout and style snapshot parsed from the JSON given to setChrome; rectangles are in
   * the chrome view's pixels.
   */
  private static final class ChromeState {
    final float opacity;
    final float scale;
    final float glassBlurRadius;
    final float glassSaturation;
    final float progress;
    final boolean muted;
    final boolean seeking;
    final boolean prepared;
    final boolean landscape;
    final RectF back;
    final RectF title;
    final RectF caption;
    final RectF time;
    final RectF track;
    final RectF mute;
    final RectF speed;
    final RectF seek;
    final String titleText;
    final String captionText;
    final String timeText;
    final String seekText;
    final int panelColor;
    final int textColor;
    final int accentColor;
    final int trackColor;
    final int selectedColor;

    ChromeState(JSONObject root) {
      // Missing opacity defaults to 0, which hides the chrome. Scale stays at least 0.01, and
      // missing colors are 0, which is fully transparent. A missing glass blur radius is 0 and a
      // missing glass saturation is 1, which leaves the colors as they are.
      opacity = Math.max(0f, Math.min(1f, (float) root.optDouble("opacity", 0.0)));
      scale = Math.max(0.01f, (float) root.optDouble("scale", 1.0));
      glassBlurRadius = (float) root.optDouble("glassBlurRadius", 0.0);
      glassSaturation = (float) root.optDouble("glassSaturation", 1.0);
      progress = Math.max(0f, Math.min(1f, (float) root.optDouble("progress", 0.0)));
      muted = root.optBoolean("muted");
      seeking = root.optBoolean("seeking");
      prepared = root.optBoolean("prepared");
      landscape = root.optBoolean("landscape");
      // Each rect comes from a four-number array [x, y, width, height]; a missing or short array
      // gives an empty rect, which every draw helper skips.
      back = rect(root, "back");
      title = rect(root, "title");
      caption = rect(root, "caption");
      time = rect(root, "time");
      track = rect(root, "track");
      mute = rect(root, "mute");
      speed = rect(root, "speed");
      seek = rect(root, "seek");
      titleText = root.optString("titleText", "");
      captionText = root.optString("captionText", "");
      timeText = root.optString("timeText", "");
      seekText = root.optString("seekText", "");
      // Colors are packed ARGB ints as used by Color.
      panelColor = root.optInt("panelColor");
      textColor = root.optInt("textColor");
      accentColor = root.optInt("accentColor");
      trackColor = root.optInt("trackColor");
      selectedColor = root.optInt("selectedColor");
    }

    /**
     * A negative width or height clamps to 0 and gives an empty rect: [10, 20, -5, 30] becomes
     * (10, 20, 10, 50), which is not drawn.
     */
    private static RectF rect(JSONObject root, String name) {
      JSONArray value = root.optJSONArray(name);
      if (value == null || value.length() < 4) return new RectF();
      float x = (float) value.optDouble(0);
      float y = (float) value.optDouble(1);
      float width = Math.max(0f, (float) value.optDouble(2));
      float height = Math.max(0f, (float) value.optDouble(3));
      return new RectF(x, y, x + width, y + height);
    }
  }

  /** Draws the non-interactive player chrome: gradients, labels, glyphs and the seek bar. */
  private static final class ChromeView extends View {
    final Session session;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    final Path path = new Path();

    ChromeView(Context context, Session session) {
      super(context);
      this.session = session;
      setClickable(false);
      setFocusable(false);
      setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
      ChromeState state = session.chromeState;
      if (state == null || state.opacity <= 0f) return;
      float scale = state.scale;
      float opacity = state.opacity;

      // The top shade runs from the top to 52 × scale below the lower of back and title; a title
      // ending at 100 with scale 1.5 shades down to 178.
      float topContent = Math.max(state.back.bottom, state.title.bottom);
      if (topContent > 0f) {
        gradient(canvas, 0f, Math.min(getHeight(), topContent + 52f * scale), opacity, true);
      }
      // The bottom shade starts 36 × scale above the highest non-empty bottom control and runs to
      // the view's bottom; with none of them set, no bottom shade is drawn.
      float bottomContent = getHeight();
      for (RectF bounds : new RectF[] {
          state.caption, state.time, state.track, state.mute, state.speed}) {
        if (!bounds.isEmpty()) bottomContent = Math.min(bottomContent, bounds.top);
      }
      if (bottomContent < getHeight()) {
        gradient(canvas, Math.max(0f, bottomContent - 36f * scale), getHeight(), opacity, false);
      }

      // The title is centered only in portrait; in landscape it is left-aligned.
      text(canvas, state.title, state.titleText, 16f * scale, !state.landscape, opacity);
      text(canvas, state.caption, state.captionText, 18f * scale, false, opacity);
      text(canvas, state.time, state.timeText, 15f * scale, false, opacity);

      glyph(canvas, state.back, 0, state, opacity);
      // Before the player is prepared, the mute and speed glyphs are drawn at 45 % so they look
      // inactive.
      float actionOpacity = opacity * (state.prepared ? 1f : 0.45f);
      glyph(canvas, state.mute, 1, state, actionOpacity);
      glyph(canvas, state.speed, 2, state, actionOpacity);

      if (!state.track.isEmpty()) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(withOpacity(state.trackColor, opacity));
        float radius = state.track.height() * 0.5f;
        canvas.drawRoundRect(state.track, radius, radius, paint);
        // The filled part ends at the progress point: left 40, width 600 and progress 0.25 end it
        // at 190, where the knob is drawn.
        float filled = state.track.left + state.track.width() * state.progress;
        paint.setColor(withOpacity(state.accentColor, opacity));
        canvas.drawRoundRect(
            state.track.left, state.track.top, filled, state.track.bottom, radius, radius, paint);
        canvas.drawCircle(
            filled,
            state.track.centerY(),
            (state.seeking ? 9f : 8f) * scale,
            paint);
      }

      // The seek bubble shows only while seeking and draws its glass, then its text in textColor.
      if (state.seeking && !state.seek.isEmpty()) {
        session.drawGlass(canvas, this, state.seek, 8f * scale, opacity);
        text(canvas, state.seek, state.seekText, 16f * scale, true, opacity, state.textColor);
      }
    }

    private void gradient(
        Canvas canvas, float top, float bottom, float opacity, boolean downward) {
      if (bottom <= top) return;
      // Only alpha is set, so the shade is black: opacity 0.5 gives alpha 61 at the top edge and
      // 92 at the bottom edge.
      int edge = Math.round((downward ? 122f : 184f) * opacity) << 24;
      paint.setStyle(Paint.Style.FILL);
      // The paint is shared with the track and glyphs, which leave a translucent color behind;
      // full alpha lets the shader alone set the shade.
      paint.setAlpha(255);
      paint.setShader(new LinearGradient(
          0, top, 0, bottom, downward ? edge : 0, downward ? 0 : edge,
          Shader.TileMode.CLAMP));
      canvas.drawRect(0, top, getWidth(), bottom, paint);
      paint.setShader(null);
    }

    private void text(
        Canvas canvas,
        RectF bounds,
        String value,
        float size,
        boolean centered,
        float opacity) {
      // Labels without a color use a near-white default.
      text(canvas, bounds, value, size, centered, opacity, 0xfff5f6f7);
    }

    private void text(
        Canvas canvas,
        RectF bounds,
        String value,
        float size,
        boolean centered,
        float opacity,
        int color) {
      // Empty bounds or empty text draw nothing.
      if (bounds.isEmpty() || value.isEmpty()) return;
      textPaint.setTextSize(size);
      textPaint.setColor(withOpacity(color, opacity));
      textPaint.setShadowLayer(
          2f * session.chromeState.scale,
          0f,
          1f * session.chromeState.scale,
          Math.round(128f * opacity) << 24);
      textPaint.setTextAlign(centered ? Paint.Align.CENTER : Paint.Align.LEFT);
      // Newlines are flattened to spaces and the text is cut to the bounds' width with an ellipsis
      // at the end.
      String display = TextUtils.ellipsize(
          value.replace('\n', ' '), textPaint, bounds.width(), TextUtils.TruncateAt.END)
          .toString();
      Paint.FontMetrics metrics = textPaint.getFontMetrics();
      // Centers the text's ascent-to-descent box on the bounds' vertical center.
      float baseline = bounds.centerY()
          - (metrics.ascent + metrics.descent) * 0.5f;
      canvas.save();
      // The clip keeps text and its shadow inside the bounds.
      canvas.clipRect(bounds);
      canvas.drawText(display, centered ? bounds.centerX() : bounds.left, baseline, textPaint);
      canvas.restore();
    }

    private void glyph(Canvas canvas, RectF bounds, int kind, ChromeState state, float opacity) {
      if (bounds.isEmpty()) return;
      // Glyphs are designed in a 24-unit box drawn at most 26 × scale wide: 40x40 bounds at scale
      // 1 give a 26 px box and a factor of 26 / 24.
      float boxSize = Math.min(Math.min(bounds.width(), bounds.height()), 26f * state.scale);
      canvas.save();
      canvas.translate(
          bounds.centerX() - boxSize * 0.5f,
          bounds.centerY() - boxSize * 0.5f);
      float scale = boxSize / 24f;
      canvas.scale(scale, scale);
      // Glyphs are always white at the given opacity, ignoring the chrome's text color.
      paint.setColor(Math.round(opacity * 255f) << 24 | 0x00ffffff);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(1.8f);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
      path.reset();
      // Kind 0 is a back chevron, 1 a speaker with waves or, when muted, a cross, and any other
      // kind a dial with a needle.
      if (kind == 0) {
        path.moveTo(14f, 4f);
        path.lineTo(6f, 12f);
        path.lineTo(14f, 20f);
        canvas.drawPath(path, paint);
      } else if (kind == 1) {
        path.moveTo(3f, 8f);
        path.lineTo(7f, 8f);
        path.lineTo(13f, 3f);
        path.lineTo(13f, 21f);
        path.lineTo(7f, 16f);
        path.lineTo(3f, 16f);
        path.close();
        canvas.drawPath(path, paint);
        if (state.muted) {
          path.reset();
          path.moveTo(17f, 8f);
          path.lineTo(23f, 16f);
          path.moveTo(23f, 8f);
          path.lineTo(17f, 16f);
          canvas.drawPath(path, paint);
        } else {
          canvas.drawArc(5f, 5f, 19f, 19f, -50f, 100f, false, paint);
          canvas.drawArc(1f, 1f, 23f, 23f, -50f, 100f, false, paint);
        }
      } else {
        path.moveTo(3f, 18f);
        path.lineTo(3f, 13f);
        path.lineTo(6f, 8f);
        path.lineTo(12f, 6f);
        path.lineTo(18f, 8f);
        path.lineTo(21f, 13f);
        path.lineTo(21f, 18f);
        path.moveTo(12f, 15f);
        path.lineTo(17f, 10f);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(12f, 15f, 1.6f, paint);
      }
      canvas.restore();
    }
  }

  /**
   * Draws two square glass buttons stacked vertically, the comment button first and the
   * orientation button below it.
   */
  private static final class ActionRailView extends View {
    final Session session;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path path = new Path();

    ActionRailView(Context context, Session session) {
      super(context);
      this.session = session;
      setClickable(false);
      setFocusable(false);
      setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      int size = session.railButtonSize;
      float opacity = session.railOpacity;
      // chromeState is required because the glass tint comes from it.
      if (size <= 0 || opacity <= 0f || session.chromeState == null) return;
      float left = session.railLeft;
      for (int kind = 0; kind < 2; kind++) {
        // Buttons stack with the gap between them: size 48, gap 12 and railTop 100 put the second
        // button at 160.
        float top = session.railTop + kind * (size + session.railGap);
        paint.setStyle(Paint.Style.FILL);
        session.drawGlass(canvas, this, new RectF(left, top, left + size, top + size), size * 0.5f, opacity);
        // The glyph box is 26/48 of the button, so a 48 px button gets a 26 px glyph.
        float glyph = size * 26f / 48f;
        Bitmap icon = kind == 0 ? session.commentIcon : session.orientationIcon;
        // A missing, recycled or empty icon falls back to the built-in vector glyph for that
        // button.
        if (icon == null || icon.isRecycled() || icon.getWidth() <= 0 || icon.getHeight() <= 0) {
          canvas.save();
          canvas.translate(left + (size - glyph) * 0.5f, top + (size - glyph) * 0.5f);
          float scale = glyph / 24f;
          canvas.scale(scale, scale);
          drawGlyph(canvas, kind, opacity);
          canvas.restore();
          continue;
        }
        // The longer side fits the glyph box and the aspect is kept: a 64x32 icon in a 26 px box
        // is drawn 26x13, centered.
        float fit = glyph / Math.max(icon.getWidth(), icon.getHeight());
        float width = icon.getWidth() * fit;
        float height = icon.getHeight() * fit;
        paint.setColor(Color.WHITE);
        // White with the rail's opacity as alpha draws the icon at that opacity without tinting
        // it.
        paint.setAlpha(Math.round(255f * opacity));
        paint.setFilterBitmap(true);
        canvas.drawBitmap(icon, null, new RectF(
            left + (size - width) * 0.5f,
            top + (size - height) * 0.5f,
            left + (size + width) * 0.5f,
            top + (size + height) * 0.5f), paint);
      }
    }

    /**
     * Kind 0 draws a speech bubble with three dots, kind 1 a rounded rectangle with a curve beside
     * it; the same 24-unit box as the chrome glyphs is used.
     */
    private void drawGlyph(Canvas canvas, int kind, float opacity) {
      paint.setColor(Math.round(opacity * 255f) << 24 | 0x00ffffff);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(1.8f);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
      path.reset();
      if (kind == 0) {
        path.moveTo(5f, 3f);
        path.lineTo(19f, 3f);
        path.quadTo(22f, 3f, 22f, 6f);
        path.lineTo(22f, 15f);
        path.quadTo(22f, 18f, 19f, 18f);
        path.lineTo(11f, 18f);
        path.lineTo(6f, 22f);
        path.lineTo(6f, 18f);
        path.lineTo(5f, 18f);
        path.quadTo(2f, 18f, 2f, 15f);
        path.lineTo(2f, 6f);
        path.quadTo(2f, 3f, 5f, 3f);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(7f, 10.5f, 1f, paint);
        canvas.drawCircle(12f, 10.5f, 1f, paint);
        canvas.drawCircle(17f, 10.5f, 1f, paint);
      } else if (kind == 1) {
        // Drawn with the stroke style set above, so only its outline shows.
        canvas.drawRoundRect(3f, 2f, 15f, 22f, 2.2f, 2.2f, paint);
        path.moveTo(18f, 5f);
        path.quadTo(21f, 5f, 21f, 8f);
        path.lineTo(21f, 17f);
        path.quadTo(21f, 20f, 18f, 20f);
        canvas.drawPath(path, paint);
      }
    }
  }

  /**
   * Draws a panel of six fixed-height rows at the position from setSpeedMenu, with one row
   * highlighted.
   */
  private static final class SpeedMenuView extends View {
    final Session session;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    SpeedMenuView(Context context, Session session) {
      super(context);
      this.session = session;
      setClickable(false);
      setFocusable(false);
      setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
      int width = session.menuWidth;
      int rowHeight = session.menuRowHeight;
      float opacity = session.menuOpacity;
      if (width <= 0 || rowHeight <= 0 || opacity <= 0f || session.chromeState == null) return;
      float left = session.menuLeft;
      float top = session.menuTop;
      float radius = rowHeight * 0.25f;
      paint.setStyle(Paint.Style.FILL);
      // The panel is always six rows tall, however many labels there are.
      session.drawGlass(canvas, this, new RectF(left, top, left + width, top + 6f * rowHeight),
          radius, opacity);
      // Only indexes 0 to 5 are highlighted; the highlight is clipped to the rounded panel so the
      // top and bottom rows follow its corners.
      if (session.menuSelectedIndex >= 0 && session.menuSelectedIndex < 6) {
        float selectedTop = top + session.menuSelectedIndex * rowHeight;
        paint.setColor(withOpacity(session.chromeState.selectedColor, opacity));
        canvas.save();
        Path clip = new Path();
        clip.addRoundRect(new RectF(left, top, left + width, top + 6f * rowHeight),
            radius, radius, Path.Direction.CW);
        canvas.clipPath(clip);
        canvas.drawRect(left, selectedTop, left + width, selectedTop + rowHeight, paint);
        canvas.restore();
      }
      paint.setColor(withOpacity(session.chromeState.textColor, opacity));
      paint.setTextAlign(Paint.Align.CENTER);
      // Text is 35 % of the row height: a 40 px row gives 14 px text.
      paint.setTextSize(rowHeight * 0.35f);
      Paint.FontMetrics metrics = paint.getFontMetrics();
      String[] labels = session.menuLabels;
      // At most six labels are drawn, one per row; extra labels are ignored and missing ones leave
      // rows empty.
      for (int i = 0; i < 6 && i < labels.length; i++) {
        canvas.drawText(labels[i],
            left + width * 0.5f,
            top + (i + 0.5f) * rowHeight - (metrics.ascent + metrics.descent) * 0.5f,
            paint);
      }
    }

    /**
     * The menu ignores touches, so input passes through to what lies beneath.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) { return false; }
  }

  private static final class PausedGlyph extends View {
    final Session session;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path triangle = new Path();

    PausedGlyph(Context context, Session session) {
      super(context);
      this.session = session;
    }

    /**
     * Draws a glass circle with a white play triangle at the view's center; refresh decides when
     * it is visible.
     */
    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      if (session.chromeState == null) return;
      float centerX = getWidth() * 0.5f;
      float centerY = getHeight() * 0.5f;
      // Circle radius is 44 × scale, and passing the same value as corner radius to drawGlass
      // turns the square bounds into a circle.
      float radius = 44f * session.chromeState.scale;
      session.drawGlass(canvas, this, new RectF(
          centerX - radius,
          centerY - radius,
          centerX + radius,
          centerY + radius), radius, 1f);
      triangle.reset();
      triangle.moveTo(centerX - radius * 0.25f, centerY - radius * 0.45f);
      triangle.lineTo(centerX + radius * 0.5f, centerY);
      triangle.lineTo(centerX - radius * 0.25f, centerY + radius * 0.45f);
      triangle.close();
      paint.setColor(Color.WHITE);
      canvas.drawPath(triangle, paint);
    }
  }

  /**
   * All state for one player. Non-volatile fields are used only on the main thread; volatile
   * fields are also read by the static getters from other threads.
   */
  private static final class Session implements Application.ActivityLifecycleCallbacks {
    final Activity activity;
    ExoPlayer player;
    TextureView textureView;
    FrameLayout overlay;
    NativeOverlayHost overlayWindow;
    SpeedMenuView speedMenu;
    NativeOverlayHost menuWindow;
    ActionRailView actionRail;
    ChromeView chromeView;
    PausedGlyph pausedGlyph;
    ProgressBar bufferingIndicator;
    Bitmap commentIcon;
    Bitmap orientationIcon;
    boolean frameVisible;
    int menuLeft;
    int menuTop;
    int menuWidth;
    int menuRowHeight;
    int menuSelectedIndex;
    float menuOpacity;
    int railLeft;
    int railTop;
    int railButtonSize;
    int railGap;
    float railOpacity;
    ChromeState chromeState;
    VideoGlass glass;
    String[] menuLabels = new String[0];
    Surface surface;
    boolean lifecycleRegistered;
    /**
     * True between the activity's pause and resume callbacks.
     */
    boolean background;
    /**
     * Set when audio focus loss or a noisy-audio event paused playback; cleared by play and pause.
     */
    boolean systemPaused;
    /**
     * Whether the caller wants playback; it survives backgrounding so resume can restart.
     */
    boolean requestedPlaying;
    /**
     * Width over height of the video, 0 until the first size change is reported.
     */
    float videoAspect;
    float zoom = 1f;
    volatile boolean released;
    volatile boolean error;
    volatile boolean buffering;
    volatile boolean suspended;
    volatile boolean prepared;
    volatile boolean playing;
    volatile double duration;
    volatile double position;
    volatile float speed = 1f;

    Session(Activity activity) { this.activity = activity; }

    /**
     * Captures only when the chrome is known, the video is shown and the texture and overlay have
     * real sizes.
     */
    void updateGlass() {
      if (released || background || !frameVisible || chromeState == null
          || textureView == null || !textureView.isAvailable()
          || textureView.getWidth() <= 0 || textureView.getHeight() <= 0
          || overlay.getWidth() <= 0 || overlay.getHeight() <= 0) return;
      boolean livePauseGlyph = pausedGlyph != null
          && pausedGlyph.getVisibility() == View.VISIBLE;
      // Capturing is skipped unless some glass surface could show: the rail, the menu, the paused
      // glyph or the seek bubble.
      if (!(railOpacity > 0f || menuOpacity > 0f || livePauseGlyph || chromeState.seeking)) return;
      // Created lazily, using the glass saturation of the chrome state current at that moment.
      if (glass == null) {
        glass = new VideoGlass(activity, chromeState.glassSaturation);
      }
      glass.capture(textureView, overlay, chromeState.glassBlurRadius);
      // These views exist whenever textureView does, because ensureTextureView creates them
      // together.
      actionRail.invalidate();
      chromeView.invalidate();
      pausedGlyph.invalidate();
      if (speedMenu != null) speedMenu.invalidate();
    }

    void drawGlass(Canvas canvas, View view, RectF bounds, float radius, float opacity) {
      // Nothing is drawn before the first successful capture.
      if (glass == null || glass.output == null) return;
      glass.draw(canvas, view, overlay, bounds, radius, chromeState.panelColor, opacity);
    }

    final Runnable poll = new Runnable() {
      @Override public void run() {
        // The poll stops itself once the session is released or has no player; dispose also
        // removes any pending run.
        if (released || player == null) return;
        refresh();
        MAIN.postDelayed(this, 100L);
      }
    };

    void refresh() {
      if (player == null) return;
      int state = player.getPlaybackState();
      // prepared is sticky: once the player has been ready or ended it stays true until dispose.
      if (state == Player.STATE_READY || state == Player.STATE_ENDED) prepared = true;
      buffering = state == Player.STATE_BUFFERING;
      // error is sticky and dispose does not reset it, so hasError keeps reporting a failure.
      error = error || player.getPlayerError() != null;
      playing = player.isPlaying();
      // suspended covers backgrounding, system pauses and any playback suppression the player
      // reports.
      suspended = background || systemPaused
          || player.getPlaybackSuppressionReason() != Player.PLAYBACK_SUPPRESSION_REASON_NONE;
      long value = player.getDuration();
      // Milliseconds to seconds: 90500 gives 90.5; an unknown duration gives 0.
      duration = value == C.TIME_UNSET ? 0.0 : Math.max(0.0, value / 1000.0);
      position = Math.max(0.0, player.getCurrentPosition() / 1000.0);
      speed = player.getPlaybackParameters().speed;
      if (pausedGlyph != null) {
        boolean wasVisible = pausedGlyph.getVisibility() == View.VISIBLE;
        // The paused glyph shows once prepared when the caller has not asked for playback and
        // nothing else explains the stop.
        boolean visible = prepared && !requestedPlaying && !buffering && !error
            && !background;
        pausedGlyph.setVisibility(visible ? View.VISIBLE : View.GONE);
        // A paused video sends no frame updates, so the glass is recaptured when the glyph appears
        // to give it a backdrop.
        if (wasVisible != visible && visible) updateGlass();
      }
      if (bufferingIndicator != null) {
        bufferingIndicator.setVisibility(
            prepared && buffering && !suspended && !error ? View.VISIBLE : View.GONE);
      }
    }

    /**
     * Fits the video inside the overlay, scales it by zoom and centers it. Example: a 1080x1920
     * overlay with aspect 1.78 gives 1080x608; zoom 1.5 gives 1620x912 at (-270, 504), so the
     * sides are cropped.
     */
    void fitVideo() {
      if (textureView == null || videoAspect <= 0f || overlay == null
          || overlay.getWidth() <= 0 || overlay.getHeight() <= 0) return;
      int frameWidth = overlay.getWidth();
      int frameHeight = overlay.getHeight();
      if (frameWidth <= 0 || frameHeight <= 0) return;
      int width = frameWidth;
      int height = Math.round(width / videoAspect);
      if (height > frameHeight) {
        height = frameHeight;
        width = Math.round(height * videoAspect);
      }
      width = Math.max(1, width);
      height = Math.max(1, height);
      width = Math.round(width * zoom);
      height = Math.round(height * zoom);
      FrameLayout.LayoutParams params =
          (FrameLayout.LayoutParams) textureView.getLayoutParams();
      int x = (frameWidth - width) / 2;
      int y = (frameHeight - height) / 2;
      // Returns when nothing changed, since each setLayoutParams requests a new layout pass.
      if (params.width == width && params.height == height
          && params.leftMargin == x && params.topMargin == y) return;
      params = new FrameLayout.LayoutParams(width, height);
      params.leftMargin = x;
      params.topMargin = y;
      // Explicit top-left gravity makes the margins alone decide the position, including negative
      // ones when zoomed.
      params.gravity = Gravity.TOP | Gravity.LEFT;
      textureView.setLayoutParams(params);
    }

    void clearSurface() {
      // The player lets go of the surface before it is released.
      if (player != null) player.clearVideoSurface();
      if (surface != null) {
        surface.release();
        surface = null;
      }
    }

    /**
     * Frees the glass, icons, callbacks, surface, windows and player in that order; each field is
     * nulled or flagged, so a repeated call, as after a failed build and a later release, skips
     * work already done.
     */
    void dispose() {
      MAIN.removeCallbacks(poll);
      if (glass != null) {
        glass.dispose();
        glass = null;
      }
      if (commentIcon != null) {
        commentIcon.recycle();
        commentIcon = null;
      }
      if (orientationIcon != null) {
        orientationIcon.recycle();
        orientationIcon = null;
      }
      if (lifecycleRegistered) {
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        lifecycleRegistered = false;
      }
      clearSurface();
      if (textureView != null) {
        textureView.setSurfaceTextureListener(null);
        textureView = null;
      }
      if (overlay != null) {
        // overlayWindow is always created together with overlay, so it is non-null here.
        overlayWindow.detach();
        overlay = null;
        actionRail = null;
        chromeView = null;
        pausedGlyph = null;
        bufferingIndicator = null;
      }
      if (speedMenu != null) {
        menuWindow.detach();
        speedMenu = null;
      }
      if (player != null) {
        player.release();
        player = null;
      }
      // error is left as it is so a failed session keeps reporting it.
      playing = false;
      buffering = false;
      prepared = false;
      suspended = false;
    }

    @Override public void onActivityPaused(Activity value) {
      if (value != activity || player == null || released) return;
      // Pausing keeps requestedPlaying, so onActivityResumed can resume what the caller wanted.
      background = true;
      player.pause();
      refresh();
    }

    @Override public void onActivityResumed(Activity value) {
      if (value != activity || player == null || released) return;
      background = false;
      // Playback restarts only if the caller had asked for it.
      if (requestedPlaying) player.play();
      refresh();
    }

    @Override public void onActivityDestroyed(Activity value) {
      if (value != activity) return;
      // Marked released first so posts already queued return early. The entry is removed by value
      // because the session does not store its id, and then disposed at once on the main thread.
      released = true;
      SESSIONS.values().remove(this);
      dispose();
    }

    @Override public void onActivityCreated(Activity value, Bundle state) {}
    @Override public void onActivityStarted(Activity value) {}
    @Override public void onActivityStopped(Activity value) {}
    @Override public void onActivitySaveInstanceState(Activity value, Bundle state) {}
  }
}
