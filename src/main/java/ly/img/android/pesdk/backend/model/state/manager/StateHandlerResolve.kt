package ly.img.android.pesdk.backend.model.state.manager

import kotlin.properties.ReadOnlyProperty
import ly.img.android.pesdk.backend.layer.base.GlLayer

/** Property delegate resolving the state model T from the layer's StateHandler. */
inline fun <reified T : Any> stateHandlerResolve(): ReadOnlyProperty<GlLayer, T> =
  ReadOnlyProperty { thisRef, _ -> thisRef.stateHandler.getStateModel(T::class.java) }
