package ly.img.android.pesdk.backend.model.state.manager

/** Holds one state model per type, made at its first request. */
class StateHandler {
  private val models = HashMap<Class<*>, Any>()

  /**
   * Synchronized so that concurrent first requests for one type make a single instance.
   */
  @Synchronized
  fun <T : Any> getStateModel(type: Class<T>): T {
    @Suppress("UNCHECKED_CAST")
    return models.getOrPut(type) {
      // A constructor taking only a StateHandler is preferred; otherwise the no-argument
      // constructor is used.
      val withHandler = type.constructors.find { it.parameterTypes.singleOrNull() == StateHandler::class.java }
      withHandler?.newInstance(this) ?: type.getDeclaredConstructor().newInstance()
    } as T
  }
}
