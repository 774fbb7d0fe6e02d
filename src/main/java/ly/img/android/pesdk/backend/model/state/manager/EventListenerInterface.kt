package ly.img.android.pesdk.backend.model.state.manager

/** Receives the events of the settings it was added to, by name ("TextLayerSettings.POSITION", ...). */
interface EventListenerInterface {
  /**
   * event carries the "TextLayerSettings." prefix, as in "TextLayerSettings.EDIT_MODE".
   */
  fun onStateChangeEvent(event: String)
}
