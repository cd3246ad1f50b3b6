package co.valvomex.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File

/**
 * Base común para formularios con captura de fotos: patrón único
 * TakePicture + FileProvider con permiso de cámara a demanda. Cada
 * Activity decide a dónde va cada foto vía capturePhotoTo.
 */
abstract class PhotoFormActivity : AppCompatActivity() {

    /**
     * These hold one capture in flight. Starting another capture replaces the previous target.
     */
    private var pendingPhotoPath: String? = null
    private var pendingTarget: ((String) -> Unit)? = null

    private val photoPaths = ArrayList<String>()

    /**
     * This returns the backing list under a read-only type, so it reflects photos added later.
     */
    protected fun getPhotoPaths(): List<String> = photoPaths

    private val takePicture = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) pendingPhotoPath?.let { pendingTarget?.invoke(it) }
        // Both are cleared on success and on cancel. The target is invoked only when the camera
        // reports success.
        pendingPhotoPath = null
        pendingTarget = null
    }

    /**
     * On denial, the target is dropped so no callback fires later.
     */
    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) launchCamera() else pendingTarget = null
    }

    /** Variante simple: la foto va a la lista compartida photoPaths. */
    protected fun capturePhoto() = capturePhotoTo(toPhotoPaths)

    private val toPhotoPaths: (String) -> Unit = { path ->
        photoPaths.add(path)
        onPhotosChanged(photoPaths.size)
    }

    // A recreation while the camera is open keeps the photos, the file the camera writes to and,
    // when it was the shared list, the target the photo goes to.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArrayList(KEY_PHOTOS, photoPaths)
        outState.putString(KEY_PENDING, pendingPhotoPath)
        outState.putBoolean(KEY_TO_LIST, pendingTarget === toPhotoPaths)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        photoPaths.addAll(savedInstanceState.getStringArrayList(KEY_PHOTOS).orEmpty())
        pendingPhotoPath = savedInstanceState.getString(KEY_PENDING)
        if (savedInstanceState.getBoolean(KEY_TO_LIST)) pendingTarget = toPhotoPaths
        if (photoPaths.isNotEmpty()) onPhotosChanged(photoPaths.size)
    }

    /** Callback invocado tras agregar una foto (para actualizar la UI). */
    @Suppress("unused")
    protected open fun onPhotosChanged(count: Int) {}

    /** Captura una foto y entrega su ruta vía callback. */
    protected fun capturePhotoTo(target: (String) -> Unit) {
        // The target is stored before the permission check so it survives the permission dialog.
        pendingTarget = target
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) launchCamera()
        else cameraPermission.launch(Manifest.permission.CAMERA)
    }

    private fun launchCamera() {
        // The file must exist before the camera writes to it. The timestamp prefix plus
        // createTempFile's random suffix keeps names unique.
        val photoFile = File.createTempFile(
            "ZENIT_${System.currentTimeMillis()}_", ".jpg",
            getExternalFilesDir(Environment.DIRECTORY_PICTURES),
        )
        pendingPhotoPath = photoFile.absolutePath
        // The authority must match a FileProvider declared for this app, or getUriForFile throws.
        val photoUri = FileProvider.getUriForFile(
            this, "co.valvomex.app.fileprovider", photoFile,
        )
        takePicture.launch(photoUri)
    }

    private companion object {
        const val KEY_PHOTOS = "photo_paths"
        const val KEY_PENDING = "pending_photo_path"
        const val KEY_TO_LIST = "pending_to_photo_paths"
    }
}
