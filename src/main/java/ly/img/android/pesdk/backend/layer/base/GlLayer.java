/*
 * Base for layers that draw with GL into the image and with a Canvas into the UI. Attaching only
 * flips a flag, which isHeadlessRenderer reads. GL setup runs lazily from the first drawLayer, and
 * again after onRebound, whose generation counter also makes every SetupInit value be created
 * anew. render and a change of the world matrix both end in EditorShowState.render.
 */
package ly.img.android.pesdk.backend.layer.base;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;

import kotlin.jvm.functions.Function0;
import kotlin.reflect.KProperty;
import ly.img.android.pesdk.backend.model.chunk.Transformation;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.operator.rox.models.Requested;
import ly.img.android.pesdk.utils.TransformedMotionEvent;

/** A layer drawn with GL into the image and with a Canvas into the editor's UI. */
public abstract class GlLayer {

  protected final EditorShowState showState;
  protected Transformation imageToScreenUITransformation = Transformation.obtain();
  protected final float uiDensity = Resources.getSystem().getDisplayMetrics().density;

  private final StateHandler stateHandler;
  /**
   * Volatile, so a write made on one thread is seen by reads on another.
   */
  private volatile boolean attached = false;
  private volatile boolean willDrawUi = false;
  private volatile boolean setupDone = false;
  private volatile int setupGeneration = 0;

  public GlLayer(StateHandler stateHandler) {
    this.stateHandler = stateHandler;
    showState = stateHandler.getStateModel(EditorShowState.class);
  }

  public StateHandler getStateHandler() {
    return stateHandler;
  }

  /** Property delegate whose value is made at first use and again after the layer's onRebound(). */
  public static class SetupInit<T> {
    private final Function0<? extends T> create;
    private T value;
    private int generation = -1;

    public SetupInit(Function0<? extends T> create) {
      this.create = create;
    }

    /**
     * Synchronized, so concurrent first reads run create only once per generation.
     */
    public synchronized T getValue(Object thisRef, KProperty<?> property) {
      // thisRef must be a GlLayer, or the cast throws.
      int current = ((GlLayer) thisRef).setupGeneration;
      // generation starts at −1 and setupGeneration at 0, so the first read always creates; each
      // onRebound makes the next read create again.
      if (generation != current) {
        value = create.invoke();
        generation = current;
      }
      return value;
    }
  }

  public void onAttachedToUI(StateHandler stateHandler) {
    attached = true;
  }

  public void onDetachedFromUI(StateHandler stateHandler) {
    attached = false;
  }

  public boolean isHeadlessRenderer() {
    return !attached;
  }

  public void setWillDrawUi(boolean willDrawUi) {
    this.willDrawUi = willDrawUi;
  }

  public boolean willDrawUi() {
    return willDrawUi;
  }

  public void render() {
    showState.render();
  }

  public void flagAsIncomplete() {
    render();
  }

  public boolean isSetupDone() {
    return setupDone;
  }

  public void onRebound() {
    // Clearing setupDone makes the next drawLayer run glSetup again.
    setupDone = false;
    setupGeneration++;
  }

  public void onWorldTransformationChanged(EditorShowState showState) {
    // Stores a copy of the world matrix, not a reference, then asks for a frame.
    imageToScreenUITransformation = showState.obtainWorldTransformation();
    render();
  }

  public void onDrawUI(Canvas canvas) {
  }

  public void drawLayer(Requested requested) {
    if (!setupDone) {
      // When glSetup fails, the frame is skipped and setup is tried again on the next call;
      // afterGlSetupDone runs once per successful setup.
      if (!glSetup()) return;
      setupDone = true;
      afterGlSetupDone();
    }
    onDrawLayer(requested);
  }

  public abstract void setImageRect(Rect rect);

  public abstract boolean isRelativeToCrop();

  public abstract boolean glSetup();

  public abstract void afterGlSetupDone();

  public abstract void onDrawLayer(Requested requested);

  public abstract void onMotionEvent(TransformedMotionEvent event);

  public abstract boolean doRespondOnClick(TransformedMotionEvent event);

  public abstract boolean isInBitmap(TransformedMotionEvent event);
}
