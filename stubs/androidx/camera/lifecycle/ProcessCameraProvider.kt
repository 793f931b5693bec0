// CameraX stand-in (see stubs/com/norvolio/smarttools/stubs/CameraStandIn.kt): binds use cases to
// the stand-in's camera for a lifecycle owner, and lets them go when asked or when the owner ends.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.StandInCamera
import androidx.camera.core.UseCase
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import com.norvolio.smarttools.stubs.CameraStandIn
import com.norvolio.smarttools.stubs.DoneFuture

class ProcessCameraProvider private constructor() {

    private val bound = mutableMapOf<UseCase, LifecycleOwner>()

    /**
     * Throws IllegalArgumentException when there is no camera, as CameraX does when no camera
     * matches the selector.
     */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        val scene = CameraStandIn.scene() ?: throw IllegalArgumentException("No available camera can be found")
        useCases.forEach { useCase ->
            bound[useCase] = owner
            useCase.attach(scene, owner)
        }
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = unbind(*useCases)
        })
        return StandInCamera
    }

    fun unbind(vararg useCases: UseCase) = useCases.forEach { if (bound.remove(it) != null) it.detach() }

    fun unbindAll() = unbind(*bound.keys.toTypedArray())

    fun isBound(useCase: UseCase) = useCase in bound

    companion object {
        private val instance by lazy { ProcessCameraProvider() }

        /** One provider for the process, as in CameraX. */
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = DoneFuture(instance)
    }
}
