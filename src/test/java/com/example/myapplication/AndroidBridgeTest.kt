/*
 * Runs MainActivity under Robolectric, takes the AndroidBridge it registered on its WebView, and
 * drives it against shadow Bluetooth devices and sockets. Work the bridge hands to its executor is
 * awaited with settle. Calls that only post to the main thread are followed by idling the main
 * looper. After that, toasts, dialogs and started activities are read from Robolectric's shadows.
 * Bytes a printer would receive are read back from the shadow socket's output sink.
 */
package com.example.myapplication

import android.bluetooth.BluetoothManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.ExecutorService

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AndroidBridgeTest {
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var bridge: AndroidBridge
    /**
     * Each read asks the activity's BluetoothManager again, so it always sees the activity's
     * current adapter.
     */
    private val adapter get() = activity.getSystemService(BluetoothManager::class.java)!!.adapter
    private val mac = "00:11:22:33:44:50"
    /**
     * A new socket is built on every read. The tests treat it, whatever its UUID, as the socket
     * the bridge connected to mac.
     */
    private val socket get() = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(UUID.randomUUID())

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // This is the same object MainActivity registered under the name Android, so its
        // PrinterManager is the one the page would use.
        bridge = shadowOf(webView).getJavascriptInterface("Android") as AndroidBridge
        // An enabled adapter lets the bridge's Bluetooth checks pass unless a test turns it off.
        shadowOf(adapter).setEnabled(true)
    }

    /**
     * Addresses end in the name's index, so the first name gets mac and the second ends in 51.
     * This only works for up to ten names.
     */
    private fun pair(vararg names: String) = shadowOf(adapter).setBondedDevices(names.mapIndexed { i, name ->
        adapter.getRemoteDevice("00:11:22:33:44:5$i").also { shadowOf(it).setName(name) }
    }.toSet())

    /** Waits for the bridge's jobs, then runs what they posted to the main thread. */
    private fun settle() {
        // Reflection on the private field throws NoSuchFieldException if AndroidBridge has no
        // field named executor.
        val executor = AndroidBridge::class.java.getDeclaredField("executor").apply { isAccessible = true }
        (executor.get(bridge) as ExecutorService).submit {}.get()
        ShadowLooper.idleMainLooper()
    }

    /**
     * readNBytes consumes what it reads, so each call returns only the bytes written since the
     * previous call.
     */
    private fun received() = shadowOf(socket).outputStreamSink.let { it.readNBytes(it.available()) }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** A two-row ticket, white but for its first two dots. */
    private fun image(width: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG): String {
        val bitmap = Bitmap.createBitmap(width, 2, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        bitmap.setPixel(0, 0, Color.BLACK)
        bitmap.setPixel(1, 0, Color.BLACK)
        val out = ByteArrayOutputStream()
        bitmap.compress(format, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    @Test
    fun startLoadsWebAppWithBridge() {
        assertEquals("http://localhost:8080/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
    }

    @Test
    fun getPairedPrinters() {
        pair("Termica", "Otra")
        val json = bridge.getPairedPrinters()
        // bondedDevices is a set, so the test checks that each entry is present, not their order.
        assertTrue(json, json.contains("{\"name\":\"Termica\",\"address\":\"00:11:22:33:44:50\"}"))
        assertTrue(json, json.contains("{\"name\":\"Otra\",\"address\":\"00:11:22:33:44:51\"}"))
    }

    @Test
    fun selectPrinterConnectsAndGetPrinterStatus() {
        pair("Termica", "Otra")
        bridge.selectPrinter(mac)
        settle()
        assertTrue(socket.isConnected)
        // The name is looked up from mac among the paired devices, and bondedCount counts both of
        // them.
        assertEquals("{\"mac\":\"$mac\",\"name\":\"Termica\",\"bluetoothOn\":true,\"permissionOk\":true,\"bondedCount\":2}",
            bridge.getPrinterStatus())
    }

    @Test
    fun printTextInCodePage437() {
        bridge.selectPrinter(mac)
        bridge.printText("Año ¿")
        settle()
        // Each of the five characters becomes one byte. The two non-ASCII ones land above 0x7F.
        assertArrayEquals(byteArrayOf(0x41, 0xA4.toByte(), 0x6F, 0x20, 0xA8.toByte()), received())
    }

    @Test
    fun printTicketCompleto() {
        bridge.selectPrinter(mac)
        bridge.printTicketCompleto("Ticket", "A-7")
        settle()
        assertEquals("Ticket\nSerial: A-7\n", String(received()))
    }

    @Test
    fun imprimirTicketImagenPrintsRasterScaledToPaper() {
        bridge.selectPrinter(mac)
        bridge.imprimirTicketImagen("data:image/png;base64," + image(8))
        settle()
        // The 8×2 image gives (8 + 7) / 8 = 1 byte per row, so the header ends 1, 0, 2, 0. Row 0
        // has dots 0 and 1 dark, giving 0xC0, and row 1 is 0.
        assertArrayEquals(byteArrayOf(0x1D, 0x76, 0x30, 0, 1, 0, 2, 0, 0xC0.toByte(), 0), received())

        // A raw base64 string without the data-URL prefix is accepted too.
        bridge.imprimirTicketImagen(image(768))
        settle()
        val raster = received()
        // 768 dots are scaled to 384: 384 / 8 = 48 bytes wide and 2 × 384 / 768 = 1 row high. The
        // two dark source dots end up as dot 0 alone.
        assertArrayEquals(byteArrayOf(0x1D, 0x76, 0x30, 0, 48, 0, 1, 0, 0x80.toByte()), raster.copyOf(9))
        // 8 header bytes plus one 48-byte row.
        assertEquals(8 + 48, raster.size)
    }

    @Test
    fun imprimirTicketImagenRefusals() {
        bridge.imprimirTicketImagen(image(8))
        settle()
        assertEquals("No hay impresora seleccionada", toast())

        // Each refusal needs the state left by the step before it, so the order of these blocks
        // matters.
        bridge.selectPrinter(mac)
        bridge.imprimirTicketImagen(Base64.encodeToString("texto".toByteArray(), Base64.NO_WRAP))
        settle()
        assertEquals("Error: Imagen inválida", toast())

        // Closing the socket from outside leaves a printer selected but the link unusable. The
        // expected toast shows this is reported as a connection error.
        socket.close()
        bridge.imprimirTicketImagen(image(8))
        settle()
        assertEquals("Error conectando a la impresora", toast())
    }

    @Test
    fun finalizarImpresionClosesConnection() {
        bridge.selectPrinter(mac)
        bridge.finalizarImpresion()
        settle()
        assertFalse(socket.isConnected)
    }

    @Test
    fun seleccionarImpresoraKeepsChoiceAndConnects() {
        pair("Termica", "Otra")
        bridge.seleccionarImpresora()
        // Only the main looper is idled here, because the dialog is posted and nothing is awaited
        // on the executor until an item is chosen.
        ShadowLooper.idleMainLooper()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // Items appear in the order the devices were paired.
        assertEquals(listOf("Termica", "Otra"), dialog.items.map { it.toString() })
        dialog.clickOnItem(0)
        // Clicking the item starts the connection on the executor, so it must settle before the
        // socket is checked.
        settle()
        assertEquals("Impresora seleccionada: Termica", toast())
        assertTrue(socket.isConnected)
        assertTrue(bridge.getPrinterStatus().contains("\"name\":\"Termica\""))

        // There is no settle, yet the status already shows the new address and its paired name.
        bridge.selectPrinter("00:11:22:33:44:51")
        assertTrue(bridge.getPrinterStatus().contains("\"mac\":\"00:11:22:33:44:51\",\"name\":\"Otra\""))
    }

    @Test
    fun seleccionarImpresoraRefusals() {
        bridge.seleccionarImpresora()
        ShadowLooper.idleMainLooper()
        assertEquals("Sin impresoras", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        // Each step weakens Bluetooth further: no bonded devices, then adapter off, then no
        // Bluetooth support. The expected message changes with each.
        shadowOf(adapter).setEnabled(false)
        bridge.seleccionarImpresora()
        ShadowLooper.idleMainLooper()
        assertEquals("Active el Bluetooth", toast())

        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        bridge.seleccionarImpresora()
        ShadowLooper.idleMainLooper()
        assertEquals("Bluetooth no disponible", toast())
    }

    @Test
    fun toastShowsMessage() {
        bridge.toast("Hola")
        ShadowLooper.idleMainLooper()
        assertEquals("Hola", toast())
    }

    @Test
    fun compartirSharesTicketToWhatsApp() {
        bridge.compartirWhatsAppDirecto("data:image/png;base64," + image(8))
        assertShared("image/png", "ticket_flashsport.png")
        // A JPEG payload changes both the MIME type and the cache file's extension.
        bridge.compartirWhatsApp(image(8, Bitmap.CompressFormat.JPEG))
        assertShared("image/jpeg", "ticket_flashsport.jpg")

        // Input that is not valid image base64 ends in an error toast.
        bridge.shareWhatsAppImage("texto")
        assertTrue(toast().startsWith("Error al procesar la imagen"))
    }

    private fun assertShared(mime: String, file: String) {
        // Each call takes the next started activity, so assertions must follow the order of the
        // share calls.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, "com.whatsapp", mime), listOf(send.action, send.`package`, send.type))
        // The image goes out as a content URI under the app's FileProvider cache path, named by
        // the file argument.
        assertEquals(Uri.parse("content://com.example.myapplication.fileprovider/cache/$file"),
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }
}
