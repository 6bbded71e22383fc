/*
 * Keeps at most one RFCOMM socket to a bonded printer and writes ESC/POS bytes to it. connect
 * opens or reuses the socket. printText and printBitmap turn text or an image into bytes for
 * printRaw, which does nothing until a connect has succeeded. closeConnection clears both fields,
 * and connect calls it before each new attempt and after a failure. Once an attempt ends, socket
 * and socketAddress are either both set or both null.
 */
package com.example.myapplication

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * Impresora térmica Bluetooth: ESC/POS por el perfil de puerto serie (SPP).
 */
class PrinterManager(private val context: Context) {
    private var socket: BluetoothSocket? = null
    private var socketAddress: String? = null

    fun getBluetoothAdapter(): BluetoothAdapter? =
        context.getSystemService(BluetoothManager::class.java)?.adapter

    fun getPairedPrinters(): List<Map<String, String?>> =
        getBluetoothAdapter()?.bondedDevices?.map { mapOf("name" to it.name, "address" to it.address) } ?: emptyList()

    fun connect(address: String): Boolean {
        // The socket is reused only when the same address is still connected. A dropped link or
        // another address gets a fresh socket.
        if (socket?.isConnected == true && socketAddress == address) return true
        closeConnection()
        val adapter = getBluetoothAdapter() ?: return false
        return try {
            socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID)
            // BluetoothSocket.connect blocks until the link is up or throws, so callers should
            // stay off the main thread.
            socket!!.connect()
            socketAddress = address
            true
        } catch (e: Exception) {
            Log.e(TAG, "No se pudo conectar a $address", e)
            closeConnection()
            false
        }
    }

    /** Texto en la página de códigos por defecto de la impresora (PC437). */
    fun printText(text: String) = printRaw(text.toByteArray(charset("IBM437")))

    /** Imagen raster ESC/POS (GS v 0), un bit por punto, negro donde el píxel es opaco y oscuro. */
    fun printBitmap(bitmap: Bitmap) {
        val image = if (bitmap.width > PAPER_DOTS) {
            // Integer division keeps the aspect ratio: a 768×2 image becomes 384×1.
            Bitmap.createScaledBitmap(bitmap, PAPER_DOTS, bitmap.height * PAPER_DOTS / bitmap.width, true)
        } else bitmap
        val width = image.width
        val height = image.height
        // Rounds up to whole bytes: 10 dots need 2 bytes, and the last six bits stay white.
        val widthBytes = (width + 7) / 8
        val pixels = IntArray(width * height)
        image.getPixels(pixels, 0, width, 0, 0, width, height)
        val out = ByteArrayOutputStream()
        // Width in bytes, then height in dots, each as low byte then high byte. For example, 48
        // bytes by 1 dot gives 48, 0, 1, 0.
        out.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00,
            widthBytes.toByte(), (widthBytes shr 8).toByte(), height.toByte(), (height shr 8).toByte()))
        for (y in 0 until height) {
            val row = ByteArray(widthBytes)
            for (x in 0 until width) {
                val p = pixels[y * width + x]
                // Weighted average of the channels over 1000, so the result stays in 0..255. Black
                // gives 0 and prints, white gives 255 and does not.
                val luminance = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000
                if (Color.alpha(p) >= 128 && luminance < 128) {
                    // The leftmost dot is the high bit: x = 0 sets 0x80 and x = 1 sets 0x40, so
                    // two dark dots at the start give 0xC0.
                    row[x / 8] = (row[x / 8].toInt() or (0x80 shr (x % 8))).toByte()
                }
            }
            out.write(row)
        }
        printRaw(out.toByteArray())
    }

    fun printRaw(bytes: ByteArray) {
        // With no socket the bytes are dropped silently. Write errors on a live socket reach the
        // caller.
        val stream = socket?.outputStream ?: return
        stream.write(bytes)
        stream.flush()
    }

    fun closeConnection() {
        try {
            // Close errors are only logged, so both fields are always cleared.
            socket?.close()
        } catch (e: Exception) {
            Log.e(TAG, "Error cerrando la conexión", e)
        }
        socket = null
        socketAddress = null
    }

    companion object {
        private const val TAG = "PrinterManager"
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        private const val PAPER_DOTS = 384
    }
}
