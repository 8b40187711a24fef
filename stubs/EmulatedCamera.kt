// Stand-in for the camera device, which Robolectric lacks: a back camera "0" and a front camera "1"
// whose capture session answers every request with a capture result and posts a frame to each
// ImageReader target, a plain solid JPEG of the reader's size at the request's JPEG quality; and
// the display's side of a SurfaceView, so that the preview gets a surface.
package stubs

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.media.Image
import android.media.ImageReader
import android.util.Range
import android.util.Rational
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadows.TotalCaptureResultBuilder
import org.robolectric.util.ReflectionHelpers
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

object EmulatedCamera {
    /** Every request the camera received since install, for a look at what the app asked for. */
    val requests = CopyOnWriteArrayList<CaptureRequest>()

    /** Frames posted to a reader and not yet taken: their timestamp and JPEG quality. */
    internal val frames = ConcurrentHashMap<ImageReader, ConcurrentLinkedQueue<Pair<Long, Int>>>()
    private val clock = AtomicLong(1_000_000)

    fun install(context: Context) {
        requests.clear()
        frames.clear()
        val manager = Shadow.extract<ShadowCameraManager>(context.getSystemService(CameraManager::class.java))
        manager.addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK))
        manager.addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT))
    }

    private fun characteristics(facing: Int): CameraCharacteristics {
        val sizes = listOf(Size(4000, 3000), Size(3840, 2160), Size(2560, 1440), Size(1920, 1080),
            Size(1280, 720), Size(320, 240))
        val map = StreamConfigurationMapBuilder.newBuilder()
        // HAL formats: 33 JPEG, 34 PRIVATE, 35 YUV_420_888.
        for (format in 33..35) sizes.forEach { map.addOutputSize(format, it) }
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(c).apply {
            set(CameraCharacteristics.LENS_FACING, facing)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
            set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-12, 12))
            set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 6))
            set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, 8f))
            set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f)
            set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1)
            set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(
                CameraCharacteristics.CONTROL_AF_MODE_AUTO, CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        }
        return c
    }

    /** Answers one request: a frame to each ImageReader target, then the capture result. */
    internal fun answer(session: CameraCaptureSessionImpl, request: CaptureRequest, callback: CaptureCallback?,
                        executor: Executor) {
        requests += request
        val timestamp = clock.incrementAndGet()
        for (surface in request.targets) {
            if (!surface.javaClass.name.endsWith("\$FakeSurface")) continue
            val reader = ReflectionHelpers.getField<ImageReader>(
                ReflectionHelpers.getField<ShadowImageReader>(surface, "this$0"), "imageReader")
            val quality = request.get(CaptureRequest.JPEG_QUALITY)?.toInt() ?: 95
            frames.getOrPut(reader) { ConcurrentLinkedQueue() } += timestamp to quality
            surface.unlockCanvasAndPost(surface.lockCanvas(null))
        }
        val result = TotalCaptureResultBuilder.newBuilder()
            .set(CaptureResult.SENSOR_TIMESTAMP, timestamp).build()
        ReflectionHelpers.setField(result, "mRequest", request)
        executor.execute {
            callback?.onCaptureStarted(session, request, timestamp, timestamp)
            callback?.onCaptureCompleted(session, request, result)
        }
    }

    internal fun jpeg(width: Int, height: Int, quality: Int): ByteArray {
        val picture = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        picture.createGraphics().apply { color = java.awt.Color(0x2E7D32); fillRect(0, 0, width, height) }
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val params = writer.defaultWriteParam.apply {
            compressionMode = ImageWriteParam.MODE_EXPLICIT
            compressionQuality = quality / 100f
        }
        val out = ByteArrayOutputStream()
        ImageIO.createImageOutputStream(out).use { writer.output = it; writer.write(null, IIOImage(picture, null, null), params) }
        writer.dispose()
        return out.toByteArray()
    }
}

@Implements(CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class EmulatedCaptureSession : ShadowCameraCaptureSessionImpl() {
    @RealObject
    private lateinit var session: CameraCaptureSessionImpl

    /**
     * A real session keeps repeating the request until it is stopped or replaced, and returns a
     * new sequence id per call. Here the request is answered once, during the call, and the id is
     * always 1.
     */
    @Implementation
    override fun setSingleRepeatingRequest(request: CaptureRequest, executor: Executor, callback: CaptureCallback?): Int {
        EmulatedCamera.answer(session, request, callback, executor)
        return 1
    }

    @Implementation
    fun captureBurstRequests(requests: List<CaptureRequest>, executor: Executor, callback: CaptureCallback?): Int {
        requests.forEach { EmulatedCamera.answer(session, it, callback, executor) }
        return 1
    }
}

@Implements(className = "android.media.ImageReader\$SurfaceImage")
class EmulatedSurfaceImage : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject
    private lateinit var image: Image
    private var quality = 95

    private val reader get() = ReflectionHelpers.getField<ImageReader>(image, "this$0")

    /** Called as the reader hands out the image: it gets the timestamp of its capture result. */
    override fun setTimeStamp(timestamp: Long) {
        val frame = EmulatedCamera.frames[reader]?.poll()
        quality = frame?.second ?: quality
        super.setTimeStamp(frame?.first ?: timestamp)
    }

    @Implementation
    protected fun nativeCreatePlanes(numPlanes: Int, readerFormat: Int, readerUsage: Long): Any {
        val planeClass = image.javaClass.declaredClasses.single { it.simpleName == "SurfacePlane" }
        val constructor = planeClass.declaredConstructors.first { it.parameterCount == 4 }.apply { isAccessible = true }
        val buffer = ByteBuffer.wrap(EmulatedCamera.jpeg(reader.width, reader.height, quality))
        return java.lang.reflect.Array.newInstance(planeClass, 1).also {
            java.lang.reflect.Array.set(it, 0, constructor.newInstance(image, 0, 0, buffer))
        }
    }
}

/** The display's side of a SurfaceView: a surface of the size asked for. */
@Implements(SurfaceView::class)
class EmulatedSurfaceView : ShadowSurfaceView() {
    private val surfaceHolder = Holder(ShadowSurfaceView.FakeSurfaceHolder())

    @Implementation
    override fun getHolder(): SurfaceHolder = surfaceHolder

    class Holder(private val fake: ShadowSurfaceView.FakeSurfaceHolder) : SurfaceHolder by fake {
        private var surface: Surface? = null

        /**
         * Gives null until setFixedSize runs, whereas SurfaceView's holder always returns a
         * Surface. Each setFixedSize here fires surfaceCreated and surfaceChanged at once, even
         * when a surface already exists.
         */
        override fun getSurface() = surface

        override fun setFixedSize(width: Int, height: Int) {
            surface = ImageReader.newInstance(width, height, ImageFormat.PRIVATE, 2).surface
            fake.callbacks.forEach {
                it.surfaceCreated(this)
                it.surfaceChanged(this, PixelFormat.RGBA_8888, width, height)
            }
        }
    }
}
