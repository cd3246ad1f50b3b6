/*
 * Uploads a record's local photo or signature to Supabase Storage, in the bucket named by the
 * module and under the user's id with a unique name, and returns the object's public URL. A missing
 * file or a refused upload throws SyncException, so the record waits for the next sync.
 */
package co.valvomex.app.sync

import java.io.File
import java.io.IOException
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

class MediaUploader(
    private val http: OkHttpClient,
    supabaseUrl: String,
    private val anonKey: String,
) {
    private val base = supabaseUrl.trimEnd('/')

    fun upload(path: String, userId: String, module: String, token: String): String {
        val file = File(path)
        if (!file.isFile) throw SyncException("No se encontró un archivo adjunto. Vuelve a capturarlo.")
        val ext = file.extension.lowercase()
        val objeto = "$userId/${UUID.randomUUID()}" + if (ext.isEmpty()) "" else ".$ext"
        val tipo = when (ext) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            else -> "application/octet-stream"
        }
        val request = Request.Builder()
            .url("$base/storage/v1/object/$module/$objeto")
            .addHeader("Authorization", "Bearer $token")
            .addHeader("apikey", anonKey)
            .post(file.asRequestBody(tipo.toMediaType()))
            .build()
        val code = try {
            http.newCall(request).execute().use { it.code }
        } catch (e: IOException) {
            throw SyncException("Sin conexión para subir los archivos. Intenta cuando tengas señal.")
        }
        if (code !in 200..299) throw SyncException("No se pudo subir un archivo ($code).")
        return "$base/storage/v1/object/public/$module/$objeto"
    }
}
