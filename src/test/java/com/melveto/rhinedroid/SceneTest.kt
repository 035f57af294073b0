/*
 * Robolectric tests for the 3D album shelf scene, driven by "scene-*" page messages posted through
 * Host. Replies come back as responses, and the scene's state as "scene-state" and "scene-pick"
 * events. The Choreographer is paused, so animation moves only when a test calls Host.frames.
 * Renderer internals (materials, view, skybox, textures) are read by reflection through
 * MainActivity's `archive` field. The last test checks ShelfLayout, ShelfMotion and ArtworkSlots
 * directly, without the activity.
 */
package com.melveto.rhinedroid

import android.graphics.drawable.ColorDrawable
import android.net.Uri
import com.google.android.filament.MaterialInstance
import com.google.android.filament.Skybox
import com.google.android.filament.Texture
import com.google.android.filament.View
import com.melveto.rhinedroid.stubs.Host
import com.melveto.rhinedroid.stubs.MusicDevice
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class SceneTest {
    private lateinit var activity: MainActivity
    /**
     * Per-test message id counter, shared by every `post` in the test.
     */
    private var id = 0

    @Before
    fun start() {
        ShadowChoreographer.setPaused(true) // frames come only as the test advances the clock
        activity = Host.start().get()
    }

    /** Posts a page message (lenient JSON, id added); its response's error or "". */
    private fun post(message: Any): String {
        val n = ++id
        // Re-parsing `message.toString()` lets tests pass single-quoted strings or a JSONObject. A
        // passed object is copied, so adding the id never changes the caller's object.
        Host.post(activity, JSONObject(message.toString()).put("id", n))
        // org.json's `optString` gives "" when the response has no error, so "" means the message
        // was accepted.
        return Host.events(activity).last { it.optString("type") == "response" && it.optInt("id") == n }.optString("error")
    }

    private fun last(type: String) = Host.events(activity).last { it.optString("type") == type }
    /**
     * Asks for a fresh status, then reads the scene-state event that this request produced.
     */
    private fun state() = post("{type:'scene-status'}").let { last("scene-state") }
    /**
     * Column entry 3 is the one the tests treat as the center, where x is 0.5.
     */
    private fun center(state: JSONObject) = state.getJSONArray("columns").getJSONObject(3)
    private fun phase() = last("scene-state").getString("phase")
    private fun ints(vararg keys: String) = state().let { s -> keys.map(s::getInt) }

    /** The sample library scanned (albums 1, 2, 3; 1 has art), then shown as the page does. */
    private fun library(): String {
        MusicDevice.scanned(activity)
        return post("{type:'scene-library',columns:[['device-album-1'],['device-album-2','device-album-3']],selectedId:'device-album-1'}")
    }

    private fun renderer() = MainActivity::class.java.getDeclaredField("archive").apply { isAccessible = true }.get(activity) as VulkanArchiveRenderer

    @Suppress("UNCHECKED_CAST")
    private fun <T> scene(name: String) = VulkanArchiveRenderer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(renderer()) as T
    /**
     * Parameters are read from the first material instance only.
     */
    private fun param(name: String) = scene<List<MaterialInstance>>("materials")[0].getParameter(name)
    private fun layers() = scene<View>("view").visibleLayers

    @Test
    fun theShelfFollowsThePageAndReportsWhereAlbumsAre() {
        assertEquals("", library())
        assertEquals("", post("{type:'scene-select',albumId:'device-album-3'}"))
        Host.frames(50)
        assertEquals("returning-array", phase())
        Host.frames(3000)
        val settled = last("scene-state")
        assertEquals("archive device-album-3", settled.getString("phase") + " " + settled.getString("albumId"))
        val middle = center(settled)
        // After settling, the center column is lane 1, holding 2 albums, with album 3 at row 13.
        assertEquals(listOf(1, 2, 13.0), listOf(middle.getInt("lane"), middle.getInt("count"), middle.getDouble("row")))
        assertEquals(0.5, middle.getDouble("x"), 1e-6)
        // Picking at the reported center coordinates must return the same album, lane and row.
        post(JSONObject("{type:'scene-pick'}").put("x", middle.getDouble("x")).put("y", middle.getDouble("y")))
        assertEquals("device-album-3 1 13", last("scene-pick").let { "${it["albumId"]} ${it["lane"]} ${it["row"]}" })
    }

    @Test
    fun libraryAndSelectionRules() {
        assertEquals("", post("{type:'scene-library',columns:[]}"))
        assertEquals(0, state().getInt("visibleCells"))
        // With an empty library, no album can be selected.
        assertEquals("专辑不在当前场景中", post("{type:'scene-select',albumId:'device-album-1'}"))
        library()
        val columns = state().getJSONArray("columns").toString()
        // An unknown album id refuses the whole library.
        assertNotEquals("", post("{type:'scene-library',columns:[['device-album-1','device-album-9']],selectedId:'device-album-1'}"))
        // 10 001 columns is over the allowed size, so this library is refused.
        assertNotEquals("", post(JSONObject().put("type", "scene-library").put("columns", JSONArray(List(10_001) { JSONArray() }))))
        // Both refused libraries left the previous layout in place.
        assertEquals(columns, state().getJSONArray("columns").toString())
        post("{type:'scene-select',albumId:'device-album-3',immediate:true}")
        Host.frames(50)
        assertEquals("archive", phase())
        // A row direction moves on to the album's next repetition in its lane (2 albums further).
        post("{type:'scene-select',albumId:'device-album-3',axis:'row',direction:1,immediate:true}")
        // The selected album moves from row 13 to 15: its lane holds two albums, so its next
        // repetition is two rows further.
        assertEquals(15.0, center(state()).getDouble("row"), 1e-9)
    }

    @Test
    fun modesArrayDragIdleAndPicking() {
        library()
        Host.frames(100)
        // Filled mode repeats albums over the whole grid: 217 cells, or 7 lanes of 31 rows.
        assertEquals(listOf(217), ints("visibleCells"))
        val left = state().getJSONArray("columns").getJSONObject(2) // lane -1, empty when realistic
        assertEquals("", post("{type:'scene-array',mode:'realistic'}"))
        // Realistic mode draws each album once: 3 albums, 3 cells.
        assertEquals(listOf(3), ints("visibleCells"))
        post(JSONObject("{type:'scene-pick'}").put("x", left.getDouble("x")).put("y", left.getDouble("y")))
        // Picking an empty cell is answered, but sends no scene-pick event.
        assertTrue(Host.events(activity).none { it.optString("type") == "scene-pick" })
        // x = 1.5 is outside the view, so the pick is refused.
        assertNotEquals("", post("{type:'scene-pick',x:1.5,y:0.5}"))
        post("{type:'scene-idle',value:true}") // drifts 2.5 s after the last interaction
        Host.frames(2000)
        // Host.frames counts milliseconds of device time: 2000 ms is still inside the 2.5 s delay,
        // so idle drift has not started.
        assertEquals(0f, param("idle"))
        Host.frames(3000)
        assertTrue(param("idle") as Float > 0.5f)
        post("{type:'scene-mode',mode:'detail'}")
        Host.frames(50)
        assertEquals("placing", phase())
        post("{type:'scene-drag',rotation:5}")
        Host.frames(4000)
        assertEquals("presented", state().getString("phase"))
        // A drag of 5 ends with the presented album at rotation 1.1.
        assertEquals(1.1, state().getDouble("rotation"), 0.002)
        post("{type:'scene-mode',mode:'archive'}")
        // Leaving detail starts from full placement (1.0), and the return animation brings
        // placement and rotation back to 0.
        assertEquals("returning-center 1.0", state().let { it.getString("phase") + " " + it.getDouble("placement") })
        Host.frames(4000)
        assertEquals("archive 0.0 0.0", state().let { "${it.getString("phase")} ${it.getDouble("placement")} ${it.getDouble("rotation")}" })
        post("{type:'scene-overview',active:true}")
        Host.frames(3000)
        assertEquals(1.0, state().getDouble("overview"), 0.01)
        post("{type:'scene-mode',mode:'hidden'}")
        // The hidden mode turns off every visible layer of the view.
        assertEquals(0, layers())
        assertNotEquals("", post("{type:'scene-mode',mode:'gone'}"))
    }

    @Test
    fun settingsAreRangeCheckedAndApplied() {
        library()
        val container = Host.surface(activity)!!.parent as android.view.View
        fun background() = (container.background as ColorDrawable).color
        post("{type:'scene-theme',theme:'night'}")
        Host.frames(300)
        // 300 ms into the theme change, the background is between the day color (0.0) and the
        // night color (1.0).
        assertTrue(background() != ArchivePalette.color(0.0) && background() != ArchivePalette.color(1.0))
        Host.frames(1000)
        assertEquals(ArchivePalette.color(1.0), background())
        // The skybox gets the palette channels in linear form, plus alpha 1.
        assertEquals(ArchivePalette.channels(1.0).map(ArchivePalette::linear) + 1f, scene<Skybox>("skybox").color.toList())
        post("{type:'scene-theme',theme:'day',immediate:true}")
        Host.frames(20)
        assertEquals(ArchivePalette.color(0.0), background())

        // Intro speed 4 is out of range.
        assertNotEquals("", post("{type:'scene-intro',active:true,speed:4}"))
        post("{type:'scene-intro',active:true,speed:1,time:40}")
        // The intro adds instances (441 instead of 217) and a second layer, and turns depth of
        // field off. The requested time 40 is reported as introTime 27.12.
        assertEquals(listOf(441, 27.12, 2, false), state().let { listOf(it.getInt("instances"), it.getDouble("introTime"), layers(), scene<View>("view").depthOfFieldOptions.enabled) })
        post("{type:'scene-intro',active:false}")
        // Ending the intro restores 217 instances and a single layer.
        assertEquals(217 to 1, state().getInt("instances") to layers())

        assertNotEquals("", post("{type:'scene-speed',value:0.1}"))
        post("{type:'scene-speed',value:2}")
        post("{type:'scene-select',albumId:'device-album-3'}")
        val before = state().getDouble("virtualTime")
        Host.frames(300)
        // At speed 2, 300 ms of frames advance virtual time by 0.6 s.
        assertEquals(0.6, state().getDouble("virtualTime") - before, 0.05)

        assertNotEquals("", post("{type:'scene-quality',scale:40,pixelRatio:1}"))
        // Scale 40 and pixel ratio 0.5 are each refused.
        assertNotEquals("", post("{type:'scene-quality',scale:100,pixelRatio:0.5}"))
        post("{type:'scene-quality',scale:150,pixelRatio:1}")
        assertEquals(listOf(480, 705), ints("renderWidth", "renderHeight"))

        post("{type:'scene-reduced',value:true}")
        post("{type:'scene-select',albumId:'device-album-2'}")
        Host.frames(20)
        // With reduced motion on, a selection reaches the settled "archive" phase within 20 ms
        // instead of animating.
        assertEquals("archive", phase())

        val lighting = JSONObject("{type:'scene-lighting',strength:1.3,width:1.35,offset:0.3,fill:1,transitionDuration:1.1}")
        assertEquals("", post(lighting))
        // The guidance parameter holds strength, width, offset and fill, in this order.
        assertEquals(listOf(1.3f, 1.35f, 0.3f, 1f), (param("guidance") as FloatArray).toList())
        for ((key, value) in listOf("strength" to 2.5, "width" to 0.5, "offset" to -7.0, "fill" to 1.5, "transitionDuration" to 3.0)) {
            // Each bad value is tried on its own copy of the valid message; `key` names the field
            // in the failure message.
            assertNotEquals(key, "", post(JSONObject(lighting.toString()).put(key, value)))
        }
        post("{type:'scene-focus',value:false}")
        // Turning focus off shows in both the reported state and the view's depth-of-field
        // options.
        assertEquals(false to false, last("scene-state").getBoolean("focusDepth") to scene<View>("view").depthOfFieldOptions.enabled)
        // scene-optics is refused with a fixed message.
        assertEquals("该效果仅在实验 RC 版本中提供", post("{type:'scene-optics',value:true}"))
        assertEquals("未知的场景操作", post("{type:'scene-spin'}"))
    }

    @Test
    fun coverTilesLoadAndTheSurfaceResizes() {
        val device = CountDownLatch(1) // the selected cover is read first: no tile is done until it is
        // Album 1's art blocks on the latch, so no tile completes until the test releases it.
        shadowOf(activity.contentResolver).registerInputStreamSupplier(Uri.parse("content://media/external/audio/albumart/1")) {
            device.await()
            javaClass.getResourceAsStream("/music/device/art1.jpg") // the device art of album 1
        }
        // Each cell's atlas slot + 1, negative while its tile is loading.
        fun tiles() = (param("cells") as FloatArray).filterIndexed { i, _ -> i % 4 == 3 }.toSet()
        library()
        assertEquals(3, state().getInt("artLoads")) // the covers this layout loads
        // While album 1's art is blocked, all three tiles stay negative (still loading).
        assertEquals(setOf(-1f, -2f, -3f), tiles())
        device.countDown()
        // Waits up to 100 rounds of 20 ms frames plus a 20 ms real sleep, so loading off the test
        // thread can finish.
        repeat(100) { if (tiles() != setOf(1f, 2f, 3f)) { Host.frames(20); Thread.sleep(20) } }
        assertEquals(setOf(1f, 2f, 3f), tiles())
        assertNotNull(scene<Texture>("selectedCover").image)
        assertEquals(1f, param("selectedReady"))

        val compositor = Host.compositor(Host.surface(activity)!!)
        compositor.show(1280, 720)
        Host.idle()
        // At 1280 × 720 the render size equals the surface size.
        assertEquals(listOf(1280, 720, 1280, 720), ints("width", "height", "renderWidth", "renderHeight"))
        compositor.show(7680, 4320) // the render size is capped at 3840 x 2160
        Host.idle()
        assertEquals(listOf(3840, 2160), ints("renderWidth", "renderHeight"))
    }

    @Test
    fun shelfLayoutSlotsAndOccurrences() {
        val columns = listOf(listOf("a"), listOf("b", "c"))
        val filled = ShelfLayout.cells(columns, 0, 0, true)
        val realistic = ShelfLayout.cells(columns, 0, 0, false)
        // Cells are stored lane by lane, 31 rows each for lanes −3..3. Index 108 = 3·31 + 15 is
        // lane 0, row 0.
        assertEquals(ShelfLayout.Cell("a", 0, 0, 0, 0, 0f, 0f), filled[108])
        // Indexes 139–141 are lane 1, rows 0–2, where filled mode alternates b and c. Index 170 is
        // lane 2, row 0, which wraps back to a.
        assertEquals(listOf("b", "c", "b", "a"), listOf(139, 140, 141, 170).map { filled[it].album })
        // In realistic mode, only the original positions hold albums: 109 (lane 0, row 1), 141 and
        // 77 (lane −1) are empty.
        assertEquals(listOf("a", null, "b", "c", null, null), listOf(108, 109, 139, 140, 141, 77).map { realistic[it].album })
        assertEquals(3, realistic.count { it.album != null })
        // Cell 0 is lane −3, row −15, so lanes are 5.2 apart in x and rows 0.62 apart in z.
        assertEquals(-3 * 5.2f to -15 * 0.62f, filled[0].x to filled[0].z)
        // With these arguments, directions 1 and −1 move 4 up or down from 10, and the
        // three-argument call gives 0.
        assertEquals(listOf(10, 14, 6, 0), listOf(0, 1, -1).map { ShelfMotion.occurrence(2, 10, 4, it) } + ShelfMotion.occurrence(1, 5, 0))
        val slots = ArtworkSlots(2)
        assertEquals(listOf(0, 1), slots.bind(listOf("a", "b")).map { it.slot })
        assertEquals(0, slots.bind(listOf("c", "b")).first().slot) // "a" was the least recently used
        // "a" lost slot 0 to "c", so it is no longer ready there, while "c" is.
        assertTrue(!slots.ready("a", 0) && slots.ready("c", 0) && slots.get("c")!!.ready)
        // Binding three ids into a two-slot cache throws.
        assertThrows(IllegalArgumentException::class.java) { slots.bind(listOf("x", "y", "z")) }
    }
}
