/*
 * Renders a shelf of album covers with Filament on the Vulkan backend and reports its state back
 * to a host as JSON. Host commands enter through command(), change selection, mode, theme,
 * lighting or quality, mark the scene dirty and schedule a Choreographer frame. draw() advances a
 * virtual clock, eases rotation, springs and theme, pushes per-frame material parameters and
 * renders. It then sends a throttled scene-state snapshot. Cover images are decoded on one worker
 * thread and handed back to the main looper in batches; a shared revision counter lets newer
 * layouts cancel older loads. UiHelper surface callbacks create and replace the swap chain, and a
 * resize waits on a GPU fence before the new size is applied.
 */
package com.melveto.rhinedroid

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.Surface
import android.view.SurfaceView

import com.google.android.filament.Box
import com.google.android.filament.Camera
import com.google.android.filament.ColorGrading
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.Fence
import com.google.android.filament.Filament
import com.google.android.filament.IndexBuffer
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.RenderableManager
import com.google.android.filament.Renderer
import com.google.android.filament.Scene
import com.google.android.filament.Skybox
import com.google.android.filament.SwapChain
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import com.google.android.filament.ToneMapper
import com.google.android.filament.VertexBuffer
import com.google.android.filament.View
import com.google.android.filament.Viewport
import com.google.android.filament.android.DisplayHelper
import com.google.android.filament.android.UiHelper

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

import org.json.JSONArray
import org.json.JSONObject

/**
 * Construction fails unless the device reports hardware Vulkan at the level VULKAN_VERSION_1_1
 * names. send receives every outgoing message: scene-state, scene-pick and scene-warning.
 * background receives the packed palette color whenever it changes. State is shared by command(),
 * draw() and runnables posted to the main-looper handler without locks. Only closed and
 * artRevision are volatile, because the artwork worker thread reads them.
 */
class VulkanArchiveRenderer(
    private val context: Context,
    val surface: SurfaceView,
    private val send: (JSONObject) -> Unit,
    private val background: (Int) -> Unit,
) : UiHelper.RendererCallback {
    /**
     * DONT_CHECK is passed as the context error policy. After attachTo() in init, this helper
     * calls onNativeWindowChanged, onResized and onDetachedFromSurface on this object.
     */
    private val ui = UiHelper(UiHelper.ContextErrorPolicy.DONT_CHECK)
    private val display = DisplayHelper(context)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * With a single thread, cover jobs run one at a time. A job queued by a newer rebuildCells
     * waits behind the running one, which exits at its next revision check.
     */
    private val artWorker: ExecutorService = Executors.newSingleThreadExecutor()
    private val repository = LibraryRepository.get(context)
    /**
     * These lists own GPU objects so that close() can destroy them. createMeshes adds three
     * material instances, vertex buffers and index buffers, one of each per mesh, and six
     * entities, because each mesh gets an intro and a normal renderable.
     */
    private val materials = mutableListOf<MaterialInstance>()
    private val entities = mutableListOf<Int>()
    private val vertices = mutableListOf<VertexBuffer>()
    private val indices = mutableListOf<IndexBuffer>()
    private val textures = mutableListOf<Texture>()
    /**
     * Each inner list is one lane of album ids. scene-library checks every id against the
     * repository before the list is stored here.
     */
    private var columns = emptyList<List<String>>()
    /**
     * selected is the album id last accepted by select(). It is an empty string only when the
     * library has no columns.
     */
    private var selected = ""
    /**
     * Cover key (id@version) whose pixels currently sit in selectedCover. rebuildCells compares it
     * with the wanted key so an unchanged selected cover is not decoded again.
     */
    private var loadedSelected = ""
    /**
     * True in "filled" mode, false in "realistic" mode. When filled, select() picks lane and row
     * coordinates through ShelfMotion.occurrence, and report() wraps lanes with floorMod.
     */
    private var filled = true
    /**
     * lane and row are the shelf's current center coordinates. In filled mode they can leave the
     * column range, which is why select() and report() reduce lane with floorMod before indexing
     * columns.
     */
    private var lane = 0
    private var row = 0
    private var cells = ShelfLayout.cells(emptyList(), 0, 0, true)
    private val motion = ShelfMotion()
    private val artwork = ArtworkSlots()
    /**
     * Last scene-state object built by report(). snapshot() returns a copy of it with live fields
     * added.
     */
    private var lastSnapshot = JSONObject()
    /**
     * Size requested by onResized. It is copied into width and height only after finishResize sees
     * the resize fence signalled.
     */
    private var pendingWidth = 1
    private var pendingHeight = 1
    private val resizeCheck = Runnable { finishResize() }
    /**
     * qualityScale is the fraction requested by scene-quality. renderScale is what resolution()
     * actually applied after the pixel cap and the 0.1..2 clamp.
     */
    private var qualityScale = 1f
    private var renderScale = 1f
    private var resumed = false
    /**
     * Guards against posting the frame callback twice. draw(), pause() and onResized() clear it.
     */
    private var scheduled = false
    private var width = 1
    private var height = 1
    /**
     * rebuildCells and close() increment it. Worker jobs and posted texture uploads capture the
     * value and give up once it has moved on, so results for an older layout are never uploaded.
     */
    @Volatile
    private var artRevision = 0
    /**
     * Set when atlas tiles land. draw() regenerates the atlas mipmaps once per frame instead of
     * once per tile.
     */
    private var atlasMipsDirty = false
    private val placement = ArchiveScalar()
    private val overviewMotion = ArchiveSpring()
    private var overviewTarget = 0.0
    private var animationSpeed = 1.0
    /**
     * Null outside the opening sequence. Otherwise it is a clock in 21.92..27.12, advanced by real
     * time times introSpeed. While it is set, layer 2 with 441 instances is shown, depth of field
     * is off and frames keep being requested.
     */
    private var introTime: Double? = null
    private var introSpeed = 1.0
    private var hidden = false
    private var idleEnabled = false
    /**
     * Virtual time of the last select, drag or animate. Idle drift only ramps up 2.5 seconds after
     * it.
     */
    private var lastInteraction = 0.0
    /**
     * Current drag rotation, eased toward targetRotation in draw(). scene-drag limits the target
     * to -1.1..1.1.
     */
    private var rotation = 0f
    private var targetRotation = 0f
    /**
     * Virtual time at which the phase was first reported as presented, or -1. It is sent to the
     * "inspection" parameter, and draw() keeps animating for 3.63 seconds after it.
     */
    private var inspectStart = -1.0
    private val cameraMotion = ArchiveCameraMotion()
    private var cameraMoving = false
    /**
     * Set when a return to the archive was asked for while rotated. draw() first decays rotation
     * to 0 and then calls animate(0f).
     */
    private var pendingReturn = false
    private val clearOptions = Renderer.ClearOptions().apply { clear = true; discard = true }
    /**
     * Last color passed to background. Starting at 0 means the first draw whose palette color
     * differs from 0 reports it and updates the clear color.
     */
    private var paperColor = 0
    private var focusDepth = true
    private var experimentalOptics = false
    private val idleGain = ArchiveSpring()
    private var night = false
    private val themeMotion = ArchiveScalar()
    private var themeValue = 0.0
    /**
     * Seconds from scene-lighting. The guide springs use a rate of 4.7438645 / guideDuration, so
     * the default 1.1 gives about 4.31.
     */
    private var guideDuration = 1.1
    private val guideX = ArchiveSpring()
    private val guideZ = ArchiveSpring()
    /**
     * True while a frame still has to be presented. draw() clears it only when beginFrame
     * succeeded, so a skipped frame is retried.
     */
    private var dirty = true
    /**
     * "phase:selected" of the last report. An unforced report with the same state is dropped if
     * less than 100 ms have passed.
     */
    private var lastState = ""
    /**
     * True between onResized and finishResize. draw() returns early throughout so nothing renders
     * into the old swap chain.
     */
    private var resizing = false
    /**
     * A select() call deferred until rotation reaches 0. draw() runs it and clears it.
     */
    private var pendingSelection: (() -> Unit)? = null
    /**
     * Virtual seconds. draw() advances it by the frame delta, capped at 0.05 s, times
     * animationSpeed; during the intro the multiplier is 1.
     */
    private var animationTime = 0.0
    private var reduced = false
    /**
     * Number of bound covers that were not ready at the last rebuild. It is reported in the
     * snapshot.
     */
    private var artLoads = 0
    private var skybox: Skybox? = null
    private var fps = 0
    private var resizeFence: Fence? = null
    private var resizeBegan = 0L
    private var resizeWarning = false
    /**
     * submitted counts every rendered frame since construction. frames counts only those since
     * fpsEpoch and resets after each fps measurement.
     */
    private var submitted = 0
    /**
     * finishResize sets it to 3. Each rendered frame lowers it, and while it is above 0, draw()
     * keeps requesting frames after a resize.
     */
    private var settleFrames = 0
    private var lastReport = 0L
    private var frames = 0
    private var fpsEpoch = 0L

    /**
     * Volatile because the artwork worker checks it between covers. It is set first in close() and
     * in the init failure path.
     */
    @Volatile
    private var closed = false
    private var swap: SwapChain? = null
    /**
     * Choreographer timestamp of the previous draw. 0 means the next draw uses a delta of 0, which
     * resume() relies on to avoid a jump after a pause.
     */
    private var frameTime = 0L

    private val engine: Engine
    private val renderer: Renderer
    private val scene: Scene
    private val view: View
    private val colorGrading: ColorGrading
    private val camera: Camera
    private val opaque: Material
    private val glass: Material
    private val atlas: Texture
    private val selectedCover: Texture

    /**
     * A single callback instance, so pause() and onResized() can cancel it with
     * removeFrameCallback.
     */
    private val frame = Choreographer.FrameCallback { time -> draw(time) }

    /**
     * The order matters. The Vulkan check runs before Filament.init, and the engine comes before
     * everything built from it. Both materials and both textures must exist before createMeshes
     * binds them to instances. ui.attachTo is last, so surface callbacks only arrive once every
     * field is set.
     */
    init {
        // A missing Vulkan hardware feature counts as version 0, so require throws
        // IllegalArgumentException with the message and no engine is created.
        val feature = context.packageManager.systemAvailableFeatures
            .firstOrNull { it.name == PackageManager.FEATURE_VULKAN_HARDWARE_VERSION }
        require((feature?.version ?: 0) >= VULKAN_VERSION_1_1) {
            "设备没有报告 Vulkan 1.1 硬件支持，本版本不会回退为软件渲染。"
        }
        Filament.init()
        engine = Engine.Builder().backend(Engine.Backend.VULKAN).build()
        try {
            // Asking for the VULKAN backend is not enough; the engine's actual backend is checked,
            // and anything else throws IllegalStateException.
            check(engine.backend == Engine.Backend.VULKAN) { "未能建立 Vulkan 渲染后端。" }
            renderer = engine.createRenderer()
            renderer.setMaterialTimeEpoch(System.nanoTime())
            // Initial clear color comes from the palette at theme value 0, converted with
            // ArchivePalette.linear, matching the day theme set below.
            ArchivePalette.channels(0.0).map(ArchivePalette::linear).also {
                clearOptions.setClearColor(it[0], it[1], it[2], 1.0)
            }
            renderer.setClearOptions(clearOptions)
            scene = engine.createScene()
            view = engine.createView()
            view.scene = scene
            view.isPostProcessingEnabled = true
            view.setShadowingEnabled(false)
            view.antiAliasing = View.AntiAliasing.FXAA
            // Only layer value 1, the normal 217-instance renderables, is visible at first; intro
            // renderables use layer value 2.
            view.setVisibleLayers(0xFF, 1)
            // Linear tone mapping with luminance scaling and gamut mapping turned off.
            colorGrading = ColorGrading.Builder()
                .toneMapper(ToneMapper.Linear())
                .luminanceScaling(false)
                .gamutMapping(false)
                .build(engine)
            view.colorGrading = colorGrading
            camera = engine.createCamera(EntityManager.get().create())
            view.camera = camera
            opaque = material("opaque.filamat")
            glass = material("glass.filamat")
            // postTiles places 128-pixel tiles on a 16-per-row grid, so the 2048 square atlas
            // holds 256 slots.
            atlas = texture(2048, 2048, levels = 4)
            // 10 levels are the full chain for 512 pixels: 512, 256 and so on down to 1.
            selectedCover = texture(512, 512, levels = 10)
            createMeshes()
            updateDepthOfField()
            // Builds the empty layout and starts a worker job, which finds nothing to load.
            rebuildCells()
            // The skybox is still null here, so theme() applies the day value without a tween and
            // creates the skybox.
            theme(false)
            ui.renderCallback = this
            ui.attachTo(surface)
        } catch (error: Throwable) {
            // On any failure the object is marked closed, the worker is stopped, the UI helper is
            // detached and the engine is destroyed before the error is rethrown to the caller.
            closed = true
            artWorker.shutdownNow()
            handler.removeCallbacks(resizeCheck)
            ui.detach()
            engine.destroy()
            throw error
        }
    }

    /**
     * Reads a compiled material package from assets/vulkan/ and builds it on this engine.
     */
    private fun material(name: String): Material {
        val bytes = context.assets.open("vulkan/$name").use { it.readBytes() }
        return Material.Builder().payload(ByteBuffer.wrap(bytes), bytes.size).build(engine)
    }

    /**
     * Every texture is recorded for close(). GEN_MIPMAPPABLE is added only when there is more than
     * one level, which covers the two textures that later call generateMipmaps.
     */
    private fun texture(w: Int, h: Int, levels: Int = 1): Texture {
        val result = Texture.Builder()
            .width(w)
            .height(h)
            .levels(levels)
            .usage(Texture.Usage.SAMPLEABLE or Texture.Usage.UPLOADABLE or if (levels > 1) Texture.Usage.GEN_MIPMAPPABLE else 0)
            .sampler(Texture.Sampler.SAMPLER_2D)
            .format(Texture.InternalFormat.SRGB8_A8)
            .build(engine)
        textures += result
        return result
    }

    /**
     * Reads assets/vulkan/archive.mesh as little-endian data: a three-int header, then three
     * meshes of type, vertex count and count times 32 bytes. Each 32-byte vertex holds a float3
     * position at 0, a float3 CUSTOM0 at 12 and a float2 UV0 at 24. Each mesh becomes two
     * renderables that share its buffers and material instance.
     */
    private fun createMeshes() {
        val bytes = context.assets.open("vulkan/archive.mesh").use { it.readBytes() }
        val input = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Fixed header followed by exactly three meshes; trailing bytes are rejected.
        check(input.int == 0x4B564852 && input.int == 1 && input.int == 3)
        repeat(3) {
            val type = input.int
            val count = input.int
            // Type must be 0, 1 or 2. The count must fit a USHORT index buffer and form whole
            // triangles; for example 36 passes and 35 fails.
            check(type in 0..2 && count in 3..65535 && count % 3 == 0)
            // ByteBuffer.get throws if fewer than count * 32 bytes remain.
            val data = ByteArray(count * 32).also(input::get)
            val vertex = VertexBuffer.Builder()
                .bufferCount(1)
                .vertexCount(count)
                .attribute(VertexBuffer.VertexAttribute.POSITION, 0, VertexBuffer.AttributeType.FLOAT3, 0, 32)
                .attribute(VertexBuffer.VertexAttribute.CUSTOM0, 0, VertexBuffer.AttributeType.FLOAT3, 12, 32)
                .attribute(VertexBuffer.VertexAttribute.UV0, 0, VertexBuffer.AttributeType.FLOAT2, 24, 32)
                .build(engine)
            // The raw vertex bytes are copied into a direct buffer for the upload.
            vertex.setBufferAt(engine, 0, ByteBuffer.allocateDirect(data.size).order(ByteOrder.nativeOrder()).put(data).flip())
            val index = IndexBuffer.Builder()
                .indexCount(count)
                .bufferType(IndexBuffer.Builder.IndexType.USHORT)
                .build(engine)
            index.setBuffer(engine, ByteBuffer.allocateDirect(count * 2).order(ByteOrder.nativeOrder()).apply {
                // Indices run 0, 1, 2 and so on, so triangles are read in vertex order. toShort
                // keeps the low 16 bits, which USHORT reads as unsigned, so an index of 65534
                // still arrives intact.
                repeat(count) { value -> putShort(value.toShort()) }
                flip()
            })
            // Type 2 is drawn with the opaque material; types 0 and 1 use glass.
            val materialSource = if (type == 2) opaque else glass
            val instance = materialSource.createInstance()
            // Starting values only: draw() overwrites clock, rotation, night, focusCenter, idle,
            // opening, placement and guideCenter every frame, and commands change the rest.
            instance.setParameter("kind", type.toFloat())
            instance.setParameter("rotation", 0f)
            instance.setParameter("night", 0f)
            instance.setParameter("optics", 0f)
            instance.setParameter("focus", 1f)
            instance.setParameter("focusCenter", 0f, 0f)
            instance.setParameter("selectedReady", 0f)
            val sampler = TextureSampler(
                TextureSampler.MinFilter.LINEAR_MIPMAP_LINEAR,
                TextureSampler.MagFilter.LINEAR,
                TextureSampler.WrapMode.CLAMP_TO_EDGE,
            )
            instance.setParameter("covers", atlas, sampler)
            instance.setParameter("selectedCover", selectedCover, TextureSampler(
                TextureSampler.MinFilter.LINEAR_MIPMAP_LINEAR,
                TextureSampler.MagFilter.LINEAR,
                TextureSampler.WrapMode.CLAMP_TO_EDGE,
            ))
            // 9 x 49 = 441 and 7 x 31 = 217, matching the instance counts of the intro and normal
            // renderables below.
            instance.setParameter("openingGrid", 9f, 49f)
            instance.setParameter("poolGrid", 7f, 31f)
            instance.setParameter("clock", 0f)
            instance.setParameter("idle", 0f)
            instance.setParameter("opening", -1f)
            instance.setParameter("inspection", -1f)
            instance.setParameter("placement", 0f)
            // Defaults for strength, width, offset and fill. scene-lighting replaces all four at
            // once.
            instance.setParameter("guidance", 1.30f, 1.35f, 0.30f, 1f)
            instance.setParameter("guideCenter", 0f, 0f)
            // For each mesh, the renderable with intro false gets 217 instances on layer value 1
            // and the one with intro true gets 441 on layer value 2. updateLayers() decides which
            // set the view shows.
            listOf(false, true).forEach { intro ->
                val entity = EntityManager.get().create()
                RenderableManager.Builder(1)
                    .boundingBox(Box(0f, 0f, 0f, 50f, 1010f, 50f))
                    .geometry(0, RenderableManager.PrimitiveType.TRIANGLES, vertex, index)
                    .material(0, instance)
                    .instances(if (intro) 441 else 217)
                    .culling(false)
                    .castShadows(false)
                    .receiveShadows(false)
                    .build(engine, entity)
                engine.renderableManager.setLayerMask(engine.renderableManager.getInstance(entity), 0xFF, if (intro) 2 else 1)
                entities += entity
                scene.addEntity(entity)
            }
            vertices += vertex
            indices += index
            materials += instance
        }
        // Bytes left over after the third mesh make the load fail with IllegalStateException.
        check(!input.hasRemaining())
    }

    /**
     * Placement progress sampled at the current virtual time and clamped to 0..1; 1 means the
     * detail pose.
     */
    private fun detail() = placement.sample(animationTime).value.coerceIn(0.0, 1.0).toFloat()
    private fun overview() = overviewMotion.value.coerceIn(0.0, 1.0).toFloat()

    /**
     * With no arguments the current targets are re-applied, which scene-array uses after switching
     * between filled and realistic. Returning to the archive while rotated is deferred:
     * pendingReturn is set, rotation is steered to 0, and draw() calls animate(0f) when it gets
     * there.
     */
    private fun animate(
        target: Float = placement.target.toFloat(),
        targetOverview: Float = overviewTarget.toFloat(),
        immediate: Boolean = false,
    ) {
        if (target == 0f && !immediate && abs(rotation) > 0.001f) {
            pendingReturn = true
            targetRotation = 0f
            dirty = true
            requestFrame()
            return
        }
        pendingReturn = false
        // The placement tween restarts only when the target changes or immediate is set, so
        // repeating the same mode command does not restart a transition already in progress.
        if (placement.target != target.toDouble() || immediate) {
            placement.to(
                target.toDouble(),
                animationTime,
                if (reduced || immediate) 0.0 else ArchivePose.PLACEMENT_SECONDS,
            )
        }
        overviewTarget = targetOverview.toDouble()
        // When reduced or immediate, the overview spring jumps straight to its target instead of
        // being stepped by draw().
        if (reduced || immediate) overviewMotion.update(overviewTarget, 0.0, immediate = true)
        // Leaving detail ends the inspection: the clock is reset and -1 is sent to the shader.
        if (target == 0f) {
            inspectStart = -1.0
            materials.forEach { it.setParameter("inspection", -1f) }
        }
        // Cells are retargeted with the placement duration, so shelf motion and placement finish
        // together.
        rebuildCells(if (reduced || immediate) 0f else ArchivePose.PLACEMENT_SECONDS.toFloat())
        lastInteraction = animationTime
        dirty = true
        requestFrame()
    }

    /**
     * Dispatches on "type". Missing keys throw JSONException, out-of-range values throw
     * IllegalArgumentException from require, and unknown types throw as well. scene-optics is
     * rejected with a message every time. scene-select passes "" and 0 for an absent axis or
     * direction, and scene-overview maps active to an overview target of 1 or 0.
     */
    fun command(message: JSONObject) {
        when (message.getString("type")) {
            "scene-library" -> {
                // Limits: at most 10,000 columns and 100,000 ids in total, and every id must be
                // known to the repository. The count is checked while reading, so an oversized
                // library fails before it is fully built.
                val data = message.getJSONArray("columns")
                require(data.length() <= 10_000)
                val known = repository.albumIds()
                var idCount = 0
                val next = List(data.length()) { index ->
                    val lane = data.getJSONArray(index)
                    idCount += lane.length()
                    require(idCount <= 100_000)
                    List(lane.length()) { position ->
                        lane.getString(position).also { require(it in known) }
                    }
                }
                val previous = columns
                columns = next
                // A missing selectedId becomes an empty string. select() accepts that only when
                // the new library has no columns; when it refuses the selection, the previous
                // columns come back, so the whole update is rejected.
                try {
                    // optString yields "" when selectedId is absent. That is accepted only if the
                    // new library is empty.
                    select(message.optString("selectedId"), true)
                } catch (error: IllegalArgumentException) {
                    columns = previous
                    throw error
                }
            }
            "scene-array" -> {
                // Only two modes are accepted; anything else throws before filled changes.
                require(message.getString("mode") in setOf("filled", "realistic"))
                filled = message.getString("mode") != "realistic"
                animate()
            }
            "scene-focus" -> {
                focusDepth = message.getBoolean("value")
                // Sets the shader's focus flag and the view's depth of field together, then forces
                // a report.
                materials.forEach { it.setParameter("focus", if (focusDepth) 1f else 0f) }
                updateDepthOfField()
                dirty = true
                requestFrame()
                report(force = true)
            }
            "scene-optics" -> require(false) { "该效果仅在实验 RC 版本中提供" }
            "scene-intro" -> {
                // active defaults to true. Speed must be finite and within 0.25..3. The start time
                // defaults to 21.92 and is clamped to 21.92..27.12, so 30 becomes 27.12. Starting
                // the intro also leaves hidden mode.
                if (message.optBoolean("active", true)) {
                    val speed = message.optDouble("speed", 1.0)
                    require(speed.isFinite() && speed in 0.25..3.0)
                    introSpeed = speed
                    // optDouble returns the default for an absent key, so an intro always starts
                    // inside the clamped range.
                    introTime = message.optDouble("time", 21.92).coerceIn(21.92, 27.12)
                    hidden = false
                } else introTime = null
                updateLayers()
                dirty = true
                requestFrame()
            }
            "scene-speed" -> {
                // Multiplies the virtual clock outside the intro. Values must be finite and within
                // 0.25..3.
                val value = message.getDouble("value")
                require(value.isFinite() && value in 0.25..3.0)
                animationSpeed = value
                dirty = true
                requestFrame()
            }
            "scene-theme" -> theme(message.getString("theme") == "night", message.optBoolean("immediate"))
            "scene-quality" -> {
                val value = message.getDouble("scale")
                val dpr = message.getDouble("pixelRatio")
                require(value.isFinite() && value in 50.0..200.0 && dpr.isFinite() && dpr in 1.0..3.0)
                // The requested percentage is reduced further when the page pixel ratio is below
                // the display density. For example, scale 100 with pixelRatio 2 on a density-3
                // display gives 1.0 * 0.667 = 0.667, and pixelRatio 3 gives 1.0.
                qualityScale = (value / 100.0 * minOf(1.0, dpr / context.resources.displayMetrics.density)).toFloat()
                resolution()
            }
            "scene-reduced" -> {
                // Turning reduced motion on snaps any running placement and overview transition
                // with animate(immediate = true).
                reduced = message.getBoolean("value")
                if (reduced) animate(immediate = true)
            }
            "scene-select" -> select(
                message.getString("albumId"),
                message.optBoolean("immediate"),
                message.optString("axis"),
                message.optInt("direction"),
            )
            "scene-status" -> report(force = true)
            "scene-overview" -> animate(targetOverview = if (message.getBoolean("active")) 1f else 0f)
            "scene-lighting" -> {
                // All four values and the duration are checked before any state changes, so a bad
                // message leaves the lighting untouched.
                val strength = message.getDouble("strength")
                require(strength.isFinite() && strength in 0.0..2.0)
                val width = message.getDouble("width")
                require(width.isFinite() && width in 0.6..2.5)
                val offset = message.getDouble("offset")
                require(offset.isFinite() && offset in -6.0..6.0)
                val fill = message.getDouble("fill")
                require(fill.isFinite() && fill in 0.0..1.0)
                val duration = message.optDouble("transitionDuration", 1.1)
                require(duration.isFinite() && duration in 0.4..2.4)
                guideDuration = duration
                materials.forEach { it.setParameter("guidance", strength.toFloat(), width.toFloat(), offset.toFloat(), fill.toFloat()) }
                dirty = true
                requestFrame()
            }
            "scene-drag" -> {
                val value = message.getDouble("rotation")
                require(value.isFinite())
                // Any finite value is accepted and clamped. For example, 2.0 becomes 1.1; NaN or
                // infinity is rejected.
                targetRotation = value.toFloat().coerceIn(-1.1f, 1.1f)
                lastInteraction = animationTime
                dirty = true
                requestFrame()
            }
            "scene-idle" -> {
                idleEnabled = message.getBoolean("value")
                dirty = true
                requestFrame()
            }
            "scene-mode" -> {
                // hidden shows no layer. detail targets placement 1 while archive and hidden
                // target 0, and the overview target is always reset to 0. immediate also ends the
                // intro so the view returns to the normal layer.
                require(message.getString("mode") in setOf("hidden", "archive", "detail"))
                // Clearing introTime must happen before updateLayers() below so the normal layer
                // is chosen.
                if (message.optBoolean("immediate")) introTime = null
                hidden = message.getString("mode") == "hidden"
                updateLayers()
                animate(
                    if (message.getString("mode") == "detail") 1f else 0f,
                    0f,
                    message.optBoolean("immediate"),
                )
            }
            "scene-pick" -> {
                // x and y are view fractions with y pointing down, matching project(). Each cell
                // holding an album is projected at its current sampled position, lifted by 1.85. A
                // cell counts as a hit when it lies within 1.8 / span view heights, and the
                // nearest hit wins. With the default span of 7.33 the radius is about 0.246 of the
                // height. No hit sends nothing.
                val x = message.getDouble("x")
                val y = message.getDouble("y")
                require(x.isFinite() && y.isFinite() && x in 0.0..1.0 && y in 0.0..1.0)
                val hit = cells.mapIndexedNotNull { slot, cell ->
                    if (cell.album == null) return@mapIndexedNotNull null
                    val time = animationTime.toFloat()
                    val projected = project(
                        motion.sample(slot, 0, time).position.toDouble(),
                        1.85 + motion.sample(slot, 1, time).position,
                        motion.sample(slot, 2, time).position.toDouble(),
                    )
                    val radius = 1.8 / currentSpan()
                    // The x difference is scaled by width / height, so the distance is measured in
                    // view heights in both directions.
                    val distance = hypot((projected[0] - x) * width / height, projected[1] - y)
                    if (distance < radius) Triple(slot, cell, distance) else null
                }.minByOrNull { it.third }
                // The reported row is the cell row plus 12, the same offset report() adds to lane
                // rows.
                hit?.let {
                    send(
                        JSONObject()
                            .put("type", "scene-pick")
                            .put("albumId", it.second.album)
                            .put("lane", it.second.lane)
                            .put("row", it.second.row + 12),
                    )
                }
            }
            else -> throw IllegalArgumentException("未知的场景操作")
        }
    }

    /**
     * Requested scale is capped so the rendered pixel count stays at or below 3840 x 2160. A 2400
     * x 1080 surface allows about 1.79, so qualityScale 1 stands; a 4000 x 3000 surface allows
     * about 0.83. Equal min and max fix dynamic resolution at that one scale.
     */
    private fun resolution() {
        // Skipped during construction failure, after close, or before a real size is known.
        if (width <= 0 || height <= 0 || closed) return
        // Caps the rendered pixel count at 3840 x 2160.
        val scale = minOf(
            qualityScale.toDouble(),
            sqrt(3_840.0 * 2_160.0 / (width.toDouble() * height.toDouble())),
        ).coerceIn(0.1, 2.0).toFloat()
        renderScale = scale
        val options = View.DynamicResolutionOptions().apply {
            enabled = true
            minScale = scale
            maxScale = scale
            homogeneousScaling = true
        }
        view.dynamicResolutionOptions = options
        dirty = true
        requestFrame()
    }

    /**
     * While in detail and rotated, a non-immediate selection is stored in pendingSelection and
     * replayed by draw() once rotation is 0. An id that is in no column is rejected, unless it is
     * empty and there are no columns. The shelf shifts 5.2 units per lane and 0.62 per row. The
     * transition length comes from ShelfMotion.duration of those step counts, or 0 when reduced or
     * immediate.
     */
    private fun select(id: String, immediate: Boolean, axis: String = "", direction: Int = 0) {
        if (!immediate && placement.target > 0.5 && abs(rotation) > 0.001f) {
            pendingSelection = { select(id, false, axis, direction) }
            targetRotation = 0f
            dirty = true
            requestFrame()
            return
        }
        pendingSelection = null
        inspectStart = -1.0
        materials.forEach { it.setParameter("inspection", -1f) }
        lastInteraction = animationTime
        val targetLane = columns.indexOfFirst { id in it }
        val targetRow = columns.getOrNull(targetLane)?.indexOf(id) ?: -1
        require((id.isEmpty() && columns.isEmpty()) || targetLane >= 0) { "专辑不在当前场景中" }
        // In filled mode ShelfMotion.occurrence chooses which repeat of the target lane to move to
        // around the current lane. direction only applies when axis is "lane". An empty library
        // maps the missing lane index -1 to 0.
        val nextLane = if (filled) {
            ShelfMotion.occurrence(
                index = maxOf(0, targetLane),
                center = lane,
                count = columns.size,
                direction = if (axis == "lane") direction.coerceIn(-1, 1) else 0,
            )
        } else maxOf(0, targetLane)
        // Compares the wrapped current lane with the target. Only then does a row axis direction
        // apply and a row offset get animated.
        val sameLane = columns.isNotEmpty() && Math.floorMod(lane, columns.size) == targetLane
        val nextRow = if (filled) {
            ShelfMotion.occurrence(
                index = maxOf(0, targetRow),
                center = row,
                count = columns.getOrNull(targetLane)?.size ?: 0,
                direction = if (axis == "row" && sameLane) direction.coerceIn(-1, 1) else 0,
            )
        } else maxOf(0, targetRow)
        // For example, moving two lanes gives x = 10.4 and z = 0, so the duration is computed for
        // 2 lane steps and 0 row steps.
        val x = (nextLane - lane) * 5.2f
        val z = if (sameLane) (nextRow - row) * 0.62f else 0f
        selected = id
        lane = nextLane
        row = nextRow
        rotation = 0f
        targetRotation = 0f
        materials.forEach { it.setParameter("rotation", rotation) }
        rebuildCells(if (reduced || immediate) 0f else ShelfMotion.duration(x / 5.2f, z / 0.62f), x, z)
        // The log records the target indices, how many current cells already have a ready cover
        // and how many loads are pending.
        RhineLog.event(
            "album-selection",
            JSONObject()
                .put("lane", targetLane)
                .put("row", targetRow)
                .put("cachedCovers", cells.count { it.album?.let(::coverKey)?.let(artwork::get)?.ready == true })
                .put("loads", artLoads),
        )
        dirty = true
        requestFrame()
    }

    /**
     * The w component of the motion arrays carries extra per-cell data: the physical row in
     * origin, the physical lane in velocity and a shoulder tilt in acceleration. All three arrays,
     * and the travel timing, are then sent to every material instance for the first 217 slots.
     */
    private fun uploadPose() {
        cells.forEachIndexed { slot, cell ->
            motion.origin[slot * 4 + 3] = cell.physicalRow.toFloat()
            // Every fourth float holds a cell's extra value; the first three hold the motion
            // vector from ShelfMotion.
            motion.velocity[slot * 4 + 3] = cell.physicalLane.toFloat()
            // Row position of the cell in row units, since one row spans 0.62.
            val local = cell.z / 0.62
            // A Gaussian in lane units, 0.55 lanes wide, with a floor of 0.25. At x = 0 it is 1.0;
            // one lane away (x = 5.2) it is about 0.19 * 0.75 + 0.25 = 0.39.
            val laneWeight = exp(-0.5 * (cell.x / 5.2 / 0.55).pow(2.0)) * 0.75 + 0.25
            // The tilt is the change of ArchivePose.shoulder across one row centered on the cell,
            // scaled by the lane weight and 0.024.
            motion.acceleration[slot * 4 + 3] = ((
                ArchivePose.shoulder(local + 0.5, 0.0) - ArchivePose.shoulder(local - 0.5, 0.0)
                ) * laneWeight * 0.024).toFloat()
        }
        materials.forEach { material ->
            material.setParameter("origins", MaterialInstance.FloatElement.FLOAT4, motion.origin, 0, 217)
            material.setParameter("velocities", MaterialInstance.FloatElement.FLOAT4, motion.velocity, 0, 217)
            material.setParameter("accelerations", MaterialInstance.FloatElement.FLOAT4, motion.acceleration, 0, 217)
            material.setParameter("travel", motion.start, motion.duration)
        }
        uploadCells()
    }

    /**
     * Updates only the cover state word of each cell, so postTiles can mark covers ready without
     * resending the pose. For example, atlas slot 5 gives 6 when ready and -6 while loading.
     */
    private fun uploadCells() {
        cells.forEachIndexed { slot, cell ->
            val slotInfo = cell.album?.let(::coverKey)?.let(artwork::get)
            // Atlas slot + 1, negative while the cover is still loading, 0 for no cover.
            motion.target[slot * 4 + 3] = if (slotInfo != null) (slotInfo.slot + 1) * (if (slotInfo.ready) 1f else -1f) else 0f
        }
        materials.forEach { it.setParameter("cells", MaterialInstance.FloatElement.FLOAT4, motion.target, 0, 217) }
    }

    /**
     * Includes the repository's cover version, so changed artwork produces a new key and is loaded
     * again.
     */
    private fun coverKey(id: String) = "$id@${repository.coverVersion(id)}"

    /**
     * Rebuilds the layout from the current columns and center, retargets motion, binds atlas slots
     * for every visible cover key and uploads the pose. It then queues a worker job tagged with a
     * fresh revision. The job decodes the selected cover at 512 pixels if that key differs from
     * loadedSelected. It also decodes each unready atlas cover at 128 pixels and posts them in
     * batches.
     */
    private fun rebuildCells(duration: Float = 0f, deltaX: Float = 0f, deltaZ: Float = 0f) {
        cells = ShelfLayout.cells(columns, lane, row, filled)
        motion.retarget(cells, placement.target.toFloat(), animationTime.toFloat(), duration, deltaX, deltaZ)
        val slots = artwork.bind(cells.mapNotNull { it.album?.let(::coverKey) })
        // Only covers whose slots are not yet filled are decoded; ready slots are reused as they
        // are.
        val missing = slots.filterNot(ArtworkSlots.Entry::ready).map { it.id to it.slot }
        artLoads = missing.size
        uploadPose()
        // Incrementing here cancels any job or posted upload from earlier rebuilds.
        val revision = ++artRevision
        val wanted = selected
        val wantedKey = coverKey(wanted)
        val updateSelected = wantedKey != loadedSelected
        // When the selected key changed, the flag stays 0 until the new selectedCover pixels are
        // uploaded.
        materials.forEach { it.setParameter("selectedReady", if (updateSelected) 0f else 1f) }
        artWorker.execute {
            // A newer rebuild or close() may have happened while this job waited in the queue.
            if (closed || revision != artRevision) return@execute
            try {
                // Only ids whose text after removing the device-album- prefix parses as a Long are
                // looked up in the repository. A failed lookup or decode leaves selectedCover
                // unchanged.
                val selectedBitmap = if (updateSelected) {
                    wanted.removePrefix("device-album-").toLongOrNull()?.let(repository::cover)
                        ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.let { cover ->
                            coverBitmap(cover, 512, wanted).also { cover.recycle() }
                        }
                } else null
                // Pixels are extracted before the bitmap is recycled.
                val selectedPixels = selectedBitmap?.let(::rgba)
                selectedBitmap?.recycle()
                selectedPixels?.let {
                    // The texture upload and loadedSelected update run on the looper thread and
                    // repeat the revision check, since a newer rebuild may have started meanwhile.
                    handler.post {
                        if (!closed && revision == artRevision) {
                            selectedCover.setImage(engine, 0, Texture.PixelBufferDescriptor(it, Texture.Format.RGBA, Texture.Type.UBYTE))
                            selectedCover.generateMipmaps(engine)
                            loadedSelected = wantedKey
                            materials.forEach { material -> material.setParameter("selectedReady", 1f) }
                            dirty = true
                            requestFrame()
                        }
                    }
                }
                // The selected album's tile is loaded first so it appears before the others.
                val ordered = missing.sortedBy { (id, _) -> if (id == wantedKey) 0 else 1 }
                val pending = mutableListOf<Tile>()
                ordered.forEach { (id, slot) ->
                    if (closed || revision != artRevision) return@execute
                    val albumId = id.substringBeforeLast('@')
                    val bytes = albumId.removePrefix("device-album-").toLongOrNull()?.let(repository::cover)
                    val source = bytes?.let {
                        // A sample size of 4 decodes at a quarter of each dimension, which is
                        // enough for a 128-pixel tile.
                        BitmapFactory.decodeByteArray(it, 0, it.size, BitmapFactory.Options().apply { inSampleSize = 4 })
                    }
                    // A null source produces a placeholder tile showing the title instead.
                    val bitmap = coverBitmap(source, 128, albumId)
                    source?.recycle()
                    val pixels = rgba(bitmap)
                    bitmap.recycle()
                    pending += Tile(id, slot, pixels)
                    // Tiles are sent four at a time, and postTiles empties the list for the next
                    // batch.
                    if (pending.size == 4) postTiles(pending, revision)
                }
                // Sends the last partial batch, for example 2 tiles when 10 covers were missing.
                if (pending.isNotEmpty()) postTiles(pending, revision)
            } catch (error: Exception) {
                // Tiles already posted stay in the atlas. The host only gets a warning if the
                // renderer is still open.
                RhineLog.error("cover-loading", error)
                handler.post {
                    if (!closed) send(JSONObject().put("type", "scene-warning").put("error", "部分封面无法读取，保留已加载封面。"))
                }
            }
        }
    }

    /**
     * Cover key, atlas slot and RGBA pixels of one decoded 128-pixel tile.
     */
    private data class Tile(val id: String, val slot: Int, val pixels: ByteBuffer)

    /**
     * The batch is copied before clearing because the worker keeps reusing the list. On the looper
     * the whole batch is dropped if the revision changed, and a tile is skipped when artwork.ready
     * refuses that key and slot. Slot s goes to x = (s % 16) * 128 and y = (s / 16) * 128; slot 37
     * lands at (640, 256).
     */
    private fun postTiles(batch: MutableList<Tile>, revision: Int) {
        val snapshot = batch.toList()
        batch.clear()
        handler.post {
            if (closed || revision != artRevision) return@post
            snapshot.forEach { tile ->
                if (!artwork.ready(tile.id, tile.slot)) return@forEach
                // Writes the tile into mip level 0. Lower levels are regenerated in draw() because
                // atlasMipsDirty is set.
                atlas.setImage(engine, 0, (tile.slot % 16) * 128, (tile.slot / 16) * 128, 128, 128,
                    Texture.PixelBufferDescriptor(tile.pixels, Texture.Format.RGBA, Texture.Type.UBYTE))
                atlasMipsDirty = true
            }
            // Refreshes the cover state words so the shader sees the newly ready slots.
            uploadCells()
            dirty = true
            requestFrame()
        }
    }

    /**
     * Returns a new square ARGB bitmap that the caller must recycle. It is filled gray, and the
     * cover is fitted inside it. Without a cover, up to 12 characters of the album title are
     * written at a twelfth of the size, or "LOCAL COLLECTION" when no title is found.
     */
    private fun coverBitmap(source: Bitmap?, size: Int, id: String): Bitmap {
        val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.drawColor(Color.rgb(194, 195, 187))
        if (source != null) drawCover(canvas, source, 0f, 0f, size.toFloat(), paint) else {
            paint.color = Color.rgb(72, 85, 83)
            paint.textSize = size / 12f
            canvas.drawText(repository.album(id)?.optString("title")?.take(12) ?: "LOCAL COLLECTION", size / 16f, size * 0.53f, paint)
        }
        return result
    }

    /**
     * Scales the longer side to size minus 4 and centers the image, keeping its aspect ratio. For
     * size 128 and a 300 x 200 bitmap, the scale is 124 / 300. That gives a 124 x 82.7 rectangle
     * starting at (2, 22.7).
     */
    private fun drawCover(canvas: Canvas, bitmap: Bitmap, left: Float, top: Float, size: Float, paint: Paint) {
        val scale = (size - 4f) / maxOf(bitmap.width, bitmap.height)
        val width = bitmap.width * scale
        val height = bitmap.height * scale
        canvas.drawBitmap(
            bitmap,
            null,
            RectF(
                left + (size - width) / 2f,
                top + (size - height) / 2f,
                left + (size + width) / 2f,
                top + (size + height) / 2f,
            ),
            paint,
        )
    }

    /**
     * Returns a direct buffer of width * height * 4 bytes, ready to read, with each pixel as R, G,
     * B, A. For example, 0x80FF2010 becomes FF 20 10 80.
     */
    private fun rgba(bitmap: Bitmap): ByteBuffer {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Repacks ARGB ints as RGBA bytes.
        return ByteBuffer.allocateDirect(pixels.size * 4).apply {
            // toByte keeps the low 8 bits of each shifted value, which isolates one channel.
            pixels.forEach { pixel ->
                put((pixel shr 16).toByte())
                put((pixel shr 8).toByte())
                put(pixel.toByte())
                put((pixel ushr 24).toByte())
            }
            flip()
        }
    }

    /**
     * Tweens the theme over 0.65 seconds unless motion is reduced, immediate is set or the skybox
     * does not exist yet. Because of that last case, the first call from init applies the value at
     * once. draw() samples themeMotion each frame to set the skybox, clear color and night
     * parameter.
     */
    private fun theme(value: Boolean, immediate: Boolean = false) {
        night = value
        themeMotion.to(
            if (value) 1.0 else 0.0,
            animationTime,
            if (reduced || immediate || skybox == null) 0.0 else 0.65,
        )
        // Created once, from the current theme value. Layer mask 0xFF keeps the skybox visible
        // whichever layer updateLayers() selects.
        if (skybox == null) {
            val rgb = ArchivePalette.channels(themeValue).map(ArchivePalette::linear)
            skybox = Skybox.Builder().color(rgb[0], rgb[1], rgb[2], 1f).build(engine).also { it.setLayerMask(0xFF, 0xFF); scene.skybox = it }
        }
        dirty = true
        requestFrame()
    }

    private fun updateLayers() {
        // Layer value 0 shows nothing, 2 shows the intro renderables and 1 the normal ones. Hidden
        // takes precedence over the intro.
        view.setVisibleLayers(0xFF, if (hidden) 0 else if (introTime != null) 2 else 1)
        updateDepthOfField()
    }

    /**
     * Depth of field is on when focus or experimental optics is enabled and no intro is running.
     * The experimental settings use a larger circle-of-confusion scale and limits.
     */
    private fun updateDepthOfField() {
        val options = View.DepthOfFieldOptions().apply {
            enabled = (focusDepth || experimentalOptics) && introTime == null
            cocScale = if (experimentalOptics) 32f else 12f
            nativeResolution = false
            foregroundRingCount = 3
            backgroundRingCount = 3
            fastGatherRingCount = 2
            maxForegroundCOC = if (experimentalOptics) 4 else 1
            maxBackgroundCOC = if (experimentalOptics) 6 else 2
        }
        view.depthOfFieldOptions = options
    }

    /**
     * Visible span from the camera motion's current pose, at least 0.1. It is 7.33 before any pose
     * has been sampled.
     */
    private fun currentSpan() = cameraMotion.pose?.span?.coerceAtLeast(0.1) ?: 7.33
    /**
     * The target pose comes from the viewport size, placement, overview and intro clock, and
     * cameraMotion eases toward it. The vertical field of view is chosen so the span fills the
     * view at the aim distance. Span 7.33 at distance 20 gives 2 * atan(0.183), about 20.8
     * degrees.
     */
    private fun updateCamera() {
        val target = ArchivePose.camera(width, height, detail().toDouble(), overview().toDouble(), introTime)
        val pose = cameraMotion.sample(target, animationTime, reduced)
        cameraMoving = cameraMotion.moving
        val p = pose.position
        val a = pose.aim
        camera.lookAt(p[0], p[1], p[2], a[0], a[1], a[2])
        // The distance is at least 1, so a camera sitting on its aim point does not produce an
        // extreme field of view.
        val distance = sqrt((0..2).sumOf { (p[it] - a[it]).pow(2.0) }).coerceAtLeast(1.0)
        val fov = 2.0 * atan(currentSpan() / (2.0 * distance)) * 180.0 / Math.PI
        camera.setProjection(fov, width.toDouble() / height.toDouble(), 0.1, 400.0, Camera.Fov.VERTICAL)
        if (focusDepth || experimentalOptics) {
            // Outside the intro the focus follows slot 108, the middle row of the center lane (3 *
            // 31 + 15). It is nudged 0.17 units along the current rotation.
            val focusTarget = if (introTime != null) a else doubleArrayOf(
                motion.sample(108, 0, animationTime.toFloat()).position + cos(rotation.toDouble()) * 0.17,
                1.85 + motion.sample(108, 1, animationTime.toFloat()).position,
                motion.sample(108, 2, animationTime.toFloat()).position - sin(rotation.toDouble()) * 0.17,
            )
            camera.focusDistance = ArchivePose.focusDistance(pose, focusTarget).toFloat()
        }
    }

    /**
     * Converts a world point to view fractions: x runs 0 to 1 from left to right and y 0 to 1 from
     * top to bottom. The matrices are read in column-major order, element [column * 4 + row].
     */
    private fun project(x: Double, y: Double, z: Double): DoubleArray {
        val point = doubleArrayOf(x, y, z, 1.0)
        val viewMatrix = camera.getViewMatrix(null)
        val projection = camera.getProjectionMatrix(null)
        fun multiply(matrix: DoubleArray, vector: DoubleArray) = DoubleArray(4) { row ->
            (0..3).sumOf { column -> matrix[column * 4 + row] * vector[column] }
        }
        val clip = multiply(projection, multiply(viewMatrix, point))
        // The perspective divide by w gives NDC in -1..1, which is mapped to 0..1 with y flipped.
        return doubleArrayOf((clip[0] / clip[3] + 1.0) / 2.0, (1.0 - clip[1] / clip[3]) / 2.0)
    }

    /**
     * Derives the phase, starts the inspection clock on the first presented report and throttles
     * unchanged states. It updates fps at most once per second. It then projects the center cell
     * of each of the seven visible lanes and sends the full scene-state object.
     */
    private fun report(force: Boolean = false) {
        // Precedence: a pending return wins, then any motion still running. "presented" and
        // "archive" are only reported once everything has settled.
        val phase = when {
            pendingReturn -> "returning-center"
            pendingSelection != null || cameraMoving || !placement.settled(animationTime) || !motion.settled(animationTime.toFloat()) ->
                if (placement.target > 0.5) "placing" else "returning-array"
            placement.target > 0.5 -> "presented"
            else -> "archive"
        }
        // The inspection clock starts the first time the settled detail pose is reported, not when
        // the transition begins.
        if (phase == "presented" && inspectStart < 0.0) {
            inspectStart = animationTime
            materials.forEach { it.setParameter("inspection", inspectStart.toFloat()) }
        }
        val state = "$phase:$selected"
        val now = System.nanoTime()
        // Within 100 ms an identical phase and selection is not resent unless forced. Such a skip
        // also leaves the fps measurement untouched.
        if (!force && state == lastState && now - lastReport < 100_000_000L) return
        lastState = state
        lastReport = now
        if (fpsEpoch == 0L) fpsEpoch = now
        // fps is measured over windows of at least one second. For example, 61 frames in 1.02 s
        // gives 60.
        if (now - fpsEpoch >= 1_000_000_000L) {
            fps = (frames * 1_000_000_000.0 / (now - fpsEpoch)).roundToInt()
            frames = 0
            fpsEpoch = now
        }
        val lanes = JSONArray()
        repeat(7) { visible ->
            if (columns.isEmpty()) return@repeat
            // In filled mode lanes wrap: with lane 0 and 5 columns, visible lane 0 maps to
            // floorMod(-3, 5) = 2. In realistic mode, lanes outside the column range are skipped.
            val logical = if (filled) Math.floorMod(lane + visible - 3, columns.size) else lane + visible - 3
            if (logical !in columns.indices) return@repeat
            // Visible lane v owns slots v * 31 through v * 31 + 30, and + 15 is its middle row.
            val slot = visible * 31 + 15
            val time = animationTime.toFloat()
            val projected = project(
                motion.sample(slot, 0, time).position.toDouble(),
                1.85 + motion.sample(slot, 1, time).position,
                motion.sample(slot, 2, time).position.toDouble(),
            )
            // The reported row is fractional. It subtracts the cell's current z travel in row
            // units, so it changes smoothly during a transition.
            lanes.put(
                JSONObject()
                    .put("lane", logical)
                    .put("x", projected[0])
                    .put("y", projected[1])
                    .put("count", columns[logical].size)
                    .put("row", cells[slot].physicalRow + 12.0 - motion.sample(slot, 2, time).position / 0.62),
            )
        }
        // The lanes list is built before this object, so lastSnapshot only ever holds a complete
        // state.
        lastSnapshot = JSONObject()
            .put("type", "scene-state")
            .put("backend", engine.backend.name)
            .put("phase", phase)
            .put("overview", overview().toDouble())
            .put("albumId", selected)
            .put("fps", fps)
            .put("instances", if (introTime != null) 441 else 217)
            .put("columns", lanes)
            .put("hardwareVulkanRequired", true)
            .put("framesSubmitted", submitted)
            .put("width", width)
            .put("height", height)
            .put("visibleCells", if (introTime != null) 441 else cells.count { it.album != null })
            .put("uniqueCells", cells.mapNotNull { it.album }.toSet().size)
            .put("artLoads", artLoads)
            .put("experimentalOptics", experimentalOptics)
            .put("focusDepth", focusDepth)
            .put("virtualTime", animationTime)
            .put("motionSpeed", animationSpeed)
            .put("inspectionStart", inspectStart)
            .put("rotation", rotation)
            .put("pendingReturn", pendingReturn)
            .put("placement", detail())
            .put("cameraSpan", currentSpan())
            .put("introTime", introTime)
            .put("introSpeed", introSpeed)
            .put("idle", idleEnabled)
            .put("qualityScale", renderScale)
            .put("renderWidth", (width * renderScale).roundToInt())
            .put("renderHeight", (height * renderScale).roundToInt())
        send(lastSnapshot)
    }

    /**
     * Frames are requested only while open, resumed and holding a swap chain, and never twice at
     * once.
     */
    private fun requestFrame() {
        if (closed || !resumed || scheduled || swap == null) return
        scheduled = true
        Choreographer.getInstance().postFrameCallback(frame)
    }

    /**
     * Order within a frame: advance the clocks, ease rotation and run any deferred selection or
     * return, then step the springs and theme. After that the per-frame parameters and camera are
     * set, atlas mipmaps regenerated, the frame rendered and a report sent. A new frame is
     * requested only while something is still moving.
     */
    private fun draw(time: Long) {
        scheduled = false
        if (closed || !resumed || resizing || !ui.isReadyToRender || swap == null) return
        // The delta is capped at 0.05 s, so after a 200 ms stall the animations advance only 0.05
        // s.
        val realDt = if (frameTime == 0L) 0.0 else ((time - frameTime) / 1_000_000_000.0).coerceIn(0.0, 0.05)
        frameTime = time
        // The intro runs on real time; animationSpeed scales only the normal clock.
        val dt = realDt * if (introTime != null) 1.0 else animationSpeed
        animationTime += dt
        // The intro clock stops at 27.12 but stays set, so frames continue until the intro is
        // turned off.
        introTime = introTime?.let { min(27.12, it + realDt * introSpeed) }
        // Overview spring rate 6.5; reduced motion makes it jump to the target.
        overviewMotion.update(overviewTarget, dt, 6.5, reduced)
        // Rotation heads to 0 whenever a return or selection is waiting or the placement target is
        // the archive.
        val returning = pendingReturn || pendingSelection != null || placement.target < 0.5
        // Reduced motion snaps. When returning, rotation decays by exp(-7 dt) and snaps to 0 below
        // 0.001. Otherwise it moves toward the target by 1 - exp(-2.8 dt). At 60 fps that is a
        // factor of about 0.89 per frame, or about 4.6 percent of the gap.
        rotation = if (reduced) {
            if (returning) 0f else targetRotation
        } else if (returning) (rotation * exp(-dt * 7.0)).toFloat().let { if (abs(it) < 0.001f) 0f else it } else (
            rotation + (targetRotation - rotation) * (1.0 - exp(-dt * 2.8))
            ).toFloat()
        // The deferred action is cleared before running, because select() or animate() may store a
        // new one.
        if (returning && rotation == 0f) {
            val selection = pendingSelection
            pendingSelection = null
            if (selection != null) selection() else if (pendingReturn) animate(0f)
        }
        // Drift only runs in the plain archive view with no intro, overview, placement, hidden
        // mode or reduced motion. The gain rises once 2.5 virtual seconds pass without
        // interaction.
        val canDrift = idleEnabled && !reduced && !hidden && introTime == null &&
            placement.target == 0.0 && overviewTarget == 0.0
        idleGain.update(
            if (canDrift && animationTime - lastInteraction > 2.5) 1.0 else 0.0,
            dt,
            rate = 4.0,
            immediate = reduced,
        )
        themeValue = themeMotion.sample(animationTime).value.coerceIn(0.0, 1.0)
        // The lighting guide follows the center cell with a spring, and the focus center below
        // follows it directly.
        guideX.update(motion.sample(108, 0, animationTime.toFloat()).position.toDouble(), dt, 4.7438645 / guideDuration, reduced)
        guideZ.update(motion.sample(108, 2, animationTime.toFloat()).position.toDouble(), dt, 4.7438645 / guideDuration, reduced)
        val focusX = motion.sample(108, 0, animationTime.toFloat()).position
        val focusZ = motion.sample(108, 2, animationTime.toFloat()).position
        val clear = ArchivePalette.channels(themeValue).map(ArchivePalette::linear)
        skybox?.setColor(clear[0], clear[1], clear[2], 1f)
        // background and the clear color are updated only when the packed palette color changes,
        // not every frame.
        ArchivePalette.color(themeValue).let { color ->
            if (color != paperColor) {
                paperColor = color
                background(color)
                clearOptions.setClearColor(clear[0].toDouble(), clear[1].toDouble(), clear[2].toDouble(), 1.0)
                renderer.setClearOptions(clearOptions)
            }
        }
        // Per-frame values go to all three material instances, so both renderables of each mesh
        // see the same state.
        materials.forEach { instance ->
            instance.setParameter("clock", animationTime.toFloat())
            instance.setParameter("rotation", rotation)
            instance.setParameter("night", themeValue.toFloat())
            instance.setParameter("focusCenter", focusX, focusZ)
            instance.setParameter("idle", idleGain.value.toFloat())
            instance.setParameter("opening", introTime?.toFloat() ?: -1f)
            instance.setParameter("placement", detail())
            instance.setParameter("guideCenter", guideX.value.toFloat(), guideZ.value.toFloat())
        }
        updateCamera()
        // Mipmaps are regenerated once per frame, however many tiles arrived since the last one.
        if (atlasMipsDirty) {
            atlas.generateMipmaps(engine)
            atlasMipsDirty = false
        }
        // Nothing is drawn when hidden, or when the library has no albums outside the intro,
        // unless a pending change still has to be presented.
        val rendered = if (hidden) false else if (introTime != null) true else columns.any(List<String>::isNotEmpty)
        // beginFrame returns false when the frame should be skipped. Nothing is rendered then and
        // the frame stays dirty.
        val ready = if (rendered || dirty) renderer.beginFrame(swap!!, time).also {
            if (it) {
                renderer.render(view)
                renderer.endFrame()
                frames++
                submitted++
                settleFrames = maxOf(0, settleFrames - 1)
            }
        } else false
        // A skipped frame leaves dirty set, which keeps the animation loop going until a frame is
        // presented.
        dirty = !ready
        report()
        // Any unfinished motion, the 3.63-second inspection window, the intro, idle drift or
        // settle frames keep the loop going. Otherwise draw() stops until the next command or
        // surface event.
        val animating = dirty || !placement.settled(animationTime) || !motion.settled(animationTime.toFloat()) ||
            cameraMoving || !overviewMotion.settled(overviewTarget) || !themeMotion.settled(animationTime) ||
            abs(rotation - targetRotation) > 0.001f || pendingReturn || pendingSelection != null ||
            inspectStart >= 0.0 && animationTime - inspectStart < 3.63 || introTime != null || canDrift ||
            idleGain.value > 0.0001 || settleFrames > 0
        if (animating) requestFrame()
    }

    fun resume() {
        // A zero frameTime makes the first delta 0, so the time spent paused does not advance any
        // animation.
        frameTime = 0
        resumed = true
        dirty = true
        requestFrame()
    }

    fun pause() {
        resumed = false
        scheduled = false
        // Cancels a frame that was already posted, since draw() would otherwise run once more.
        Choreographer.getInstance().removeFrameCallback(frame)
    }

    /**
     * Replaces any existing swap chain with one for the new surface, attaches the display helper
     * when the view has a display, and redraws.
     */
    override fun onNativeWindowChanged(surface: Surface) {
        swap?.let(engine::destroySwapChain)
        swap = engine.createSwapChain(surface, ui.swapChainFlags)
        // The display helper receives the renderer and the view's current display.
        this.surface.display?.let { display.attach(renderer, it) }
        dirty = true
        requestFrame()
    }

    /**
     * Cancels a resize in progress and releases its fence. flushAndWait after destroying the swap
     * chain lets the engine finish before the surface is released.
     */
    override fun onDetachedFromSurface() {
        handler.removeCallbacks(resizeCheck)
        resizing = false
        resizeFence?.let(engine::destroyFence)
        resizeFence = null
        display.detach()
        swap?.let {
            engine.destroySwapChain(it)
            engine.flushAndWait()
        }
        swap = null
    }

    /**
     * Ignores non-positive sizes and repeats: the same size while a resize is pending, or the size
     * already in use. Frames stop and a fence is created behind the queued work. The flush lets
     * that fence signal, and finishResize starts polling on the looper.
     */
    override fun onResized(w: Int, h: Int) {
        if (closed || w <= 0 || h <= 0 || w == pendingWidth && h == pendingHeight && (resizing || w == width && h == height)) return
        pendingWidth = w
        pendingHeight = h
        resizing = true
        resizeWarning = false
        resizeBegan = System.nanoTime()
        scheduled = false
        Choreographer.getInstance().removeFrameCallback(frame)
        handler.removeCallbacks(resizeCheck)
        resizeFence?.let(engine::destroyFence)
        // Any fence left by an earlier resize is destroyed first, so only the newest size is
        // waited on.
        resizeFence = engine.createFence()
        engine.flush()
        RhineLog.event("surface-resize-start", JSONObject().put("width", w).put("height", h))
        handler.post(resizeCheck)
    }

    /**
     * Polls the fence without blocking, every 4 ms, and logs one delay event after 2 seconds. Once
     * the fence has signalled, it builds a new swap chain and applies the pending size to the
     * viewport, render scale and camera. It then forces three settle frames and a report.
     */
    private fun finishResize() {
        if (closed || !resizing) return
        val fence = resizeFence ?: return
        if (fence.wait(Fence.Mode.DONT_FLUSH, 0) == Fence.FenceStatus.TIMEOUT_EXPIRED) {
            if (!resizeWarning && System.nanoTime() - resizeBegan > 2_000_000_000L) {
                resizeWarning = true
                RhineLog.event("surface-resize-gpu-delay")
            }
            handler.postDelayed(resizeCheck, 4)
            return
        }
        engine.destroyFence(fence)
        resizeFence = null
        // A surface that became invalid, or a swap chain already released by detachment, ends the
        // resize without applying the new size.
        if (!surface.holder.surface.isValid || swap == null) {
            resizing = false
            return
        }
        swap?.let(engine::destroySwapChain)
        swap = engine.createSwapChain(surface.holder.surface, ui.swapChainFlags)
        // cameraMotion is told about the resize before width and height change.
        cameraMotion.resize(animationTime)
        width = pendingWidth
        height = pendingHeight
        view.viewport = Viewport(0, 0, width, height)
        resizing = false
        resolution()
        updateCamera()
        // Three frames are drawn after a resize even if nothing else is animating.
        settleFrames = 3
        dirty = true
        requestFrame()
        report(force = true)
        RhineLog.event(
            "surface-resize-finished",
            JSONObject()
                .put("width", width)
                .put("height", height)
                .put("milliseconds", (System.nanoTime() - resizeBegan) / 1_000_000L),
        )
    }

    /**
     * The string round trip yields a separate object, so callers cannot change lastSnapshot.
     * qualityScale here is the requested value, replacing the applied renderScale that
     * lastSnapshot carries under that key.
     */
    fun snapshot(): JSONObject = JSONObject(lastSnapshot.toString())
        .put("resizing", resizing)
        .put("skyboxLayerMask", skybox?.layerMask ?: 0)
        .put("backgroundClear", clearOptions.clear)
        .put("surfaceWidth", surface.width)
        .put("surfaceHeight", surface.height)
        .put("qualityScale", qualityScale)
        .put("artLoads", artLoads)

    /**
     * A second call does nothing. Bumping the revision drops queued tiles and selected-cover
     * uploads, and the worker is interrupted. Objects go in dependency order: entities before the
     * material instances they use, instances before their materials, and the engine last.
     */
    fun close() {
        if (closed) return
        closed = true
        // Posted runnables that still reach the looper see both closed and a changed revision, so
        // they upload nothing.
        ++artRevision
        pause()
        artWorker.shutdownNow()
        handler.removeCallbacks(resizeCheck)
        ui.detach()
        // Each entity is removed from the engine and then released by the entity manager.
        entities.forEach {
            engine.destroyEntity(it)
            EntityManager.get().destroy(it)
        }
        // Material instances go before their two materials, which are destroyed after the buffers
        // and textures below.
        materials.forEach(engine::destroyMaterialInstance)
        vertices.forEach(engine::destroyVertexBuffer)
        indices.forEach(engine::destroyIndexBuffer)
        textures.forEach(engine::destroyTexture)
        engine.destroyMaterial(glass)
        engine.destroyMaterial(opaque)
        skybox?.let(engine::destroySkybox)
        engine.destroyView(view)
        engine.destroyColorGrading(colorGrading)
        engine.destroyScene(scene)
        engine.destroyCameraComponent(camera.entity)
        EntityManager.get().destroy(camera.entity)
        engine.destroyRenderer(renderer)
        // Destroying the engine last releases it after all the objects created from it.
        engine.destroy()
    }

    private companion object {
        /**
         * init compares this value with the version of the Vulkan hardware feature the package
         * manager reports.
         */
        const val VULKAN_VERSION_1_1 = 0x401000
    }
}
