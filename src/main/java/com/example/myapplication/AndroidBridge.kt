/*
 * Exposes Bluetooth printing and image sharing to JavaScript in a WebView, and keeps the chosen
 * printer's address and name in the private "printer_prefs" preferences. The selection methods
 * write printer_mac and printer_name. The print methods read printer_mac back, connect through
 * PrinterManager, and send text or a decoded bitmap. All connect, print and close calls go through
 * one single-thread executor, so they run off the calling thread, one at a time and in submission
 * order. Dialogs and toasts are posted to the UI thread with runOnUiThread.
 */
package com.example.myapplication

import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors

/**
 * activity supplies the context, the preferences and the UI thread, while printerManager does the
 * device work.
 */
class AndroidBridge(private val activity: ComponentActivity, private val printerManager: PrinterManager) {
    private val gson = Gson()
    /**
     * With one worker thread, a print job submitted right after selectPrinter waits for that
     * connect call to finish, and jobs never overlap on the connection.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * A null printer_mac means no printer has been chosen, and the print methods check for that.
     */
    private val prefs = activity.getSharedPreferences("printer_prefs", Context.MODE_PRIVATE)

    @JavascriptInterface
    fun getPairedPrinters(): String = gson.toJson(printerManager.getPairedPrinters())

    @JavascriptInterface
    fun selectPrinter(address: String): Boolean {
        prefs.edit().putString("printer_mac", address).apply()
        // The name is looked up again in the paired list, and if no entry has this address,
        // putString stores null, which removes the key.
        prefs.edit().putString("printer_name", printerManager.getPairedPrinters().firstOrNull { it["address"] == address }?.get("name")).apply()
        // The connection runs later on the executor, so true is returned at once whatever connect
        // reports.
        executor.execute { printerManager.connect(address) }
        return true
    }

    /**
     * Muestra un diálogo para seleccionar la impresora
     */
    @JavascriptInterface
    fun seleccionarImpresora() {
        // Bridge methods are not called on the UI thread, so building the dialog is posted there.
        activity.runOnUiThread {
            val adapter = printerManager.getBluetoothAdapter()
            if (adapter == null) {
                toast("Bluetooth no disponible")
                return@runOnUiThread
            }
            if (!adapter.isEnabled) {
                toast("Active el Bluetooth")
                return@runOnUiThread
            }
            val printers = printerManager.getPairedPrinters()
            if (printers.isEmpty()) {
                AlertDialog.Builder(activity)
                    .setTitle("Sin impresoras")
                    .setMessage("No hay impresoras emparejadas. Empareje la térmica en Ajustes -> Bluetooth y vuelva.")
                    .setPositiveButton("Aceptar", null)
                    .show()
                return@runOnUiThread
            }
            // names and addresses come from the same list in the same order, so a tapped index
            // picks matching entries, and missing keys become "Desconocido" or an empty address.
            val names = printers.map { it["name"] ?: "Desconocido" }.toTypedArray()
            val addresses = printers.map { it["address"] ?: "" }.toTypedArray()

            AlertDialog.Builder(activity)
                .setTitle("Seleccionar Impresora")
                .setItems(names) { _, idx ->
                    val name = names[idx]
                    val mac = addresses[idx]
                    prefs.edit().putString("printer_mac", mac).apply()
                    prefs.edit().putString("printer_name", name).apply()
                    toast("Impresora seleccionada: $name")
                    // connect is queued on the executor rather than run on the UI thread.
                    executor.execute { printerManager.connect(mac) }
                }
                .setNegativeButton("Cancelar", null)
                .show()
        }
    }

    /**
     * Recibe una imagen en Base64 y la imprime.
     */
    @JavascriptInterface
    fun imprimirTicketImagen(base64DataUri: String) {
        // The whole job runs on the executor, so the page gets no result and learns of failures
        // only through toasts.
        executor.execute {
            try {
                val mac = prefs.getString("printer_mac", null)
                if (mac == null) {
                    activity.runOnUiThread { 
                        toast("No hay impresora seleccionada")
                        // The image is not queued here, so the page must call again once a printer
                        // is chosen.
                        seleccionarImpresora()
                    }
                    return@execute
                }

                // Conectar antes de imprimir
                val connected = printerManager.connect(mac)
                if (!connected) {
                    activity.runOnUiThread { toast("Error conectando a la impresora") }
                    return@execute
                }

                // Limpiar el Base64 (quitar cabecera data:image/png;base64, si existe)
                val cleanBase64 = base64DataUri.trim().let {
                    // For example, "data:image/png;base64,ABC" becomes "ABC", while input without
                    // a data: prefix is passed through unchanged even if it contains a comma.
                    if (it.contains(",") && it.startsWith("data:", ignoreCase = true)) {
                        it.substring(it.indexOf(",") + 1)
                    } else {
                        it
                    }
                }

                // Base64.decode throws IllegalArgumentException on malformed input, which the
                // catch below turns into a toast.
                val imageBytes = Base64.decode(cleanBase64, Base64.DEFAULT)
                // decodeByteArray returns null when the bytes are not a supported image, and the
                // else branch handles that case.
                val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                
                if (bitmap != null) {
                    printerManager.printBitmap(bitmap)
                    printerManager.printRaw(byteArrayOf())
                } else {
                    activity.runOnUiThread { toast("Error: Imagen inválida") }
                }
            } catch (e: Exception) {
                Log.e("FlashSportPrint", "Error en imprimirTicketImagen", e)
                activity.runOnUiThread { toast("Error: ${e.message}") }
            }
        }
    }

    /**
     * Impresión de texto plano
     */
    @JavascriptInterface
    fun printText(text: String): Boolean {
        executor.execute {
            // Without a saved printer the job ends silently, and because true is returned before
            // the job runs, it only means the job was queued.
            val mac = prefs.getString("printer_mac", null) ?: return@execute
            if (printerManager.connect(mac)) {
                printerManager.printText(text)
                printerManager.printRaw(byteArrayOf())
            }
        }
        return true
    }

    @JavascriptInterface
    fun printTicketCompleto(text: String, serial: String) {
        executor.execute {
            val mac = prefs.getString("printer_mac", null) ?: return@execute
            if (printerManager.connect(mac)) {
                printerManager.printText(text)
                // The serial is sent as a separate text chunk on its own line after the body.
                printerManager.printText("\nSerial: $serial\n")
                printerManager.printRaw(byteArrayOf())
            }
        }
    }

    @JavascriptInterface
    fun finalizarImpresion() {
        // Queued on the executor, so the connection closes only after earlier print jobs finish.
        executor.execute { printerManager.closeConnection() }
    }

    @JavascriptInterface
    fun getPrinterStatus(): String {
        // An unsaved key yields "", so the JSON shows empty strings rather than null.
        val mac = prefs.getString("printer_mac", "")
        val name = prefs.getString("printer_name", "")
        val adapter = printerManager.getBluetoothAdapter()
        // With a null adapter this gives
        // {"mac":"","name":"","bluetoothOn":false,"permissionOk":true,"bondedCount":0}, with keys
        // in insertion order.
        val status = mapOf(
            "mac" to mac,
            "name" to name,
            "bluetoothOn" to (adapter?.isEnabled ?: false),
            "permissionOk" to true,
            "bondedCount" to (adapter?.bondedDevices?.size ?: 0)
        )
        return gson.toJson(status)
    }

    @JavascriptInterface
    fun toast(msg: String) {
        // Posting to the UI thread lets this be called from the executor or the bridge thread.
        activity.runOnUiThread {
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }
    }

    // ===== COMPARTIR POR WHATSAPP =====
    @JavascriptInterface
    fun compartirWhatsAppDirecto(rawBase64: String) {
        // The three bridge names share one implementation, so each behaves identically.
        compartirImagen(rawBase64)
    }
    
    @JavascriptInterface
    fun compartirWhatsApp(rawBase64: String) {
        compartirImagen(rawBase64)
    }
    
    @JavascriptInterface
    fun shareWhatsAppImage(rawBase64: String) {
        compartirImagen(rawBase64)
    }

    // Función privada centralizada para compartir
    private fun compartirImagen(rawBase64: String) {
        try {
            val clean = rawBase64
                .trim()
                .let { if (it.contains(",") && it.startsWith("data:", true)) it.substring(it.indexOf(",") + 1) else it }

            val bytes = Base64.decode(clean, Base64.DEFAULT)
            if (bytes.isEmpty()) throw IllegalArgumentException("base64 vacío")

            // The leading bytes only choose the extension, with anything not recognised as PNG
            // saved as JPEG, and the bitmap is re-encoded below so the file always matches that
            // extension.
            val isJpeg = bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()
            val isPng = bytes.size > 3 && bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte()
            val ext = if (isJpeg) "jpg" else if (isPng) "png" else "jpg"
            val mime = if (ext == "png") "image/png" else "image/jpeg"

            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IllegalArgumentException("BitmapFactory null")

            // The file name is fixed in cacheDir, so each share overwrites the previous image.
            val file = File(activity.cacheDir, "ticket_flashsport.$ext")
            FileOutputStream(file).use { out ->
                if (ext == "png") bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
                else bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)
            }

            val authority = "${activity.packageName}.fileprovider"
            // getUriForFile throws IllegalArgumentException unless a FileProvider with this
            // authority is declared and its paths cover cacheDir, and the outer catch reports that
            // as a toast.
            val uri = FileProvider.getUriForFile(activity, authority, file)

            val intent = Intent(Intent.ACTION_SEND).apply {
                type = mime
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The ClipData carries the URI so that the read-permission flag is granted to
                // whichever app receives the intent.
                clipData = ClipData.newUri(activity.contentResolver, "ticket", uri)
                // setPackage limits the intent to that single app package.
                setPackage("com.whatsapp") // Forzar WhatsApp
            }

            activity.runOnUiThread {
                try {
                    activity.startActivity(Intent.createChooser(intent, "Enviar ticket"))
                } catch (e: Exception) {
                    // Si falla WhatsApp, intentar compartir genérico
                    intent.setPackage(null)
                    activity.startActivity(Intent.createChooser(intent, "Enviar ticket"))
                }
            }
        } catch (e: Exception) {
            Log.e("", "share fail", e)
            activity.runOnUiThread {
                // A long toast reports errors from decoding, empty input, writing the file or
                // creating the URI.
                Toast.makeText(activity, "Error al procesar la imagen: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
