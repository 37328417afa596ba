package com.opensooq.supernova.gligar.ui

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.opensooq.supernova.gligar.GligarPicker
import com.opensooq.supernova.gligar.utils.createTempImageFile
import com.opensooq.supernova.gligar.utils.doWhile
import io.jalvibex.proximity.R
import java.io.File

/**
 * Grid of the device's images (MediaStore, newest first), started by GligarPicker. Tapping an image
 * selects it: with a limit of 1 the picker returns at once, otherwise up to the limit can be
 * selected and Done returns them. Unless the camera is disabled, the first cell takes a photo,
 * which is returned at once with the images already selected.
 *
 * The result is RESULT_OK with the file paths under GligarPicker.IMAGES_RESULT, or RESULT_CANCELED
 * when the user goes back.
 *
 * The camera writes its photo through a FileProvider with the authority "<package name>.provider"
 * and the paths of res/xml/gligar_file_paths.xml, which the manifest must declare.
 */
class ImagePickerActivity : AppCompatActivity() {

    private val TAG = "ImagePickerActivity"

    companion object {
        const val EXTRA_LIMIT = "limit"
        const val EXTRA_CAMERA_DIRECT = "camera_direct"
        const val EXTRA_DISABLE_CAMERA = "disable_camera"

        private const val STORAGE_PERMISSION_REQUEST_CODE = 100
        private const val CAMERA_PERMISSION_REQUEST_CODE = 101
        private const val REQUEST_CODE_CAMERA_IMAGE = 102

        private const val STATE_SELECTED = "gligar_selected"
        private const val STATE_PHOTO_PATH = "gligar_photo_path"

        private const val SPAN_COUNT = 3
    }

    private lateinit var textTitle: TextView
    private lateinit var textEmpty: TextView
    private lateinit var buttonDone: Button
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ImagesAdapter

    private var limit = 10
    private var isCameraEnabled = true

    private val imagePaths: MutableList<String> = ArrayList()
    private val selectedPaths: MutableList<String> = ArrayList()

    // Where the camera app writes the photo being taken; kept across a recreation of this screen.
    private var currentPhotoPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gligar_activity_image_picker)

        textTitle = findViewById(R.id.gligar_text_title)
        textEmpty = findViewById(R.id.gligar_text_empty)
        buttonDone = findViewById(R.id.gligar_button_done)
        recyclerView = findViewById(R.id.gligar_recycler_images)

        limit = intent.getIntExtra(EXTRA_LIMIT, 10).coerceAtLeast(1)
        val cameraDirect = intent.getBooleanExtra(EXTRA_CAMERA_DIRECT, false)
        isCameraEnabled = cameraDirect || !intent.getBooleanExtra(EXTRA_DISABLE_CAMERA, false)

        if (savedInstanceState != null) {
            savedInstanceState.getStringArrayList(STATE_SELECTED)?.let { selectedPaths.addAll(it) }
            currentPhotoPath = savedInstanceState.getString(STATE_PHOTO_PATH)
        }

        adapter = ImagesAdapter()
        recyclerView.layoutManager = GridLayoutManager(this, SPAN_COUNT)
        recyclerView.adapter = adapter

        // With a limit of 1 a tap returns at once, so Done is only needed for several images.
        buttonDone.visibility = if (limit > 1) View.VISIBLE else View.GONE
        buttonDone.setOnClickListener { sendResults() }

        loadImages()

        if (savedInstanceState == null) {
            // The images the app may see are listed right away; when access is granted later the
            // list is loaded again with every image.
            if (!hasPermission(storagePermission())) {
                ActivityCompat.requestPermissions(this, arrayOf(storagePermission()), STORAGE_PERMISSION_REQUEST_CODE)
            }
            if (cameraDirect) {
                openCamera()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArrayList(STATE_SELECTED, ArrayList(selectedPaths))
        outState.putString(STATE_PHOTO_PATH, currentPhotoPath)
    }

    private fun storagePermission(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
    }

    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Lists the file path of every image in MediaStore, newest first. Rows without a path are
     * skipped; a refused or failed query leaves the list empty.
     */
    @Suppress("DEPRECATION")
    private fun loadImages() {
        imagePaths.clear()

        val projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA)
        val cursor = try {
            contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                MediaStore.Images.Media._ID + " DESC"
            )
        } catch (e: Exception) {
            Log.d(TAG, "loadImages() :: query failed = ${e.localizedMessage}")
            null
        }

        cursor?.let { c ->
            val dataIndex = c.getColumnIndex(MediaStore.Images.Media.DATA)
            // doWhile closes the cursor when the rows are read.
            c.doWhile {
                val path = if (dataIndex >= 0) c.getString(dataIndex) else null
                if (!path.isNullOrEmpty()) {
                    imagePaths.add(path)
                }
            }
        }

        Log.d(TAG, "loadImages() :: number of images = ${imagePaths.size}")
        // A selection restored after a recreation keeps only the images still listed.
        selectedPaths.retainAll(imagePaths)

        textEmpty.visibility = if (imagePaths.isEmpty()) View.VISIBLE else View.GONE
        adapter.notifyDataSetChanged()
        refreshSelection()
    }

    private fun refreshSelection() {
        textTitle.text = if (limit > 1) "Select images (${selectedPaths.size}/$limit)" else "Select an image"
        buttonDone.isEnabled = selectedPaths.isNotEmpty()
    }

    private fun onImageClicked(path: String) {
        if (limit == 1) {
            selectedPaths.clear()
            selectedPaths.add(path)
            sendResults()
            return
        }

        if (selectedPaths.contains(path)) {
            selectedPaths.remove(path)
        } else if (selectedPaths.size >= limit) {
            showLimitMessage()
            return
        } else {
            selectedPaths.add(path)
        }
        adapter.notifyItemChanged(imagePaths.indexOf(path) + adapter.offset())
        refreshSelection()
    }

    private fun showLimitMessage() {
        Toast.makeText(this, "You can select up to $limit images", Toast.LENGTH_SHORT).show()
    }

    /**
     * The manifest asks for the camera permission, so the camera app can only be started once it
     * is granted.
     */
    private fun openCamera() {
        if (selectedPaths.size >= limit) {
            showLimitMessage()
            return
        }
        if (hasPermission(Manifest.permission.CAMERA)) {
            launchCamera()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST_CODE)
        }
    }

    private fun launchCamera() {
        try {
            val photoFile = createTempImageFile(this)
            val photoUri = FileProvider.getUriForFile(this, "$packageName.provider", photoFile)
            currentPhotoPath = photoFile.absolutePath

            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivityForResult(cameraIntent, REQUEST_CODE_CAMERA_IMAGE)
        } catch (e: ActivityNotFoundException) {
            Log.d(TAG, "launchCamera() :: no camera app")
            deletePhoto()
            Toast.makeText(this, "No camera app found", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.d(TAG, "launchCamera() :: error = ${e.localizedMessage}")
            deletePhoto()
            Toast.makeText(this, "The camera could not be opened", Toast.LENGTH_SHORT).show()
        }
    }

    private fun deletePhoto() {
        currentPhotoPath?.let { File(it).delete() }
        currentPhotoPath = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_CODE_CAMERA_IMAGE) return

        val photoPath = currentPhotoPath
        // The camera app writes into the file it was given; an empty file means no photo.
        if (resultCode == Activity.RESULT_OK && photoPath != null && File(photoPath).length() > 0) {
            currentPhotoPath = null
            selectedPaths.add(photoPath)
            sendResults()
        } else {
            deletePhoto()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val isGranted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        when (requestCode) {
            STORAGE_PERMISSION_REQUEST_CODE -> if (isGranted) loadImages()
            CAMERA_PERMISSION_REQUEST_CODE -> {
                if (isGranted) {
                    launchCamera()
                } else {
                    Toast.makeText(this, "The camera permission is needed to take a photo", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun sendResults() {
        Log.d(TAG, "sendResults() :: number of images = ${selectedPaths.size}")
        val intent = Intent()
        intent.putExtra(GligarPicker.IMAGES_RESULT, selectedPaths.toTypedArray())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Cells are built in code: a square image with a check mark when selected. When the camera is
     * enabled the first cell opens it and the images start at position 1.
     */
    inner class ImagesAdapter : RecyclerView.Adapter<ImagesAdapter.ViewHolder>() {

        fun offset(): Int = if (isCameraEnabled) 1 else 0

        override fun getItemCount(): Int = imagePaths.size + offset()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val width = if (parent.width > 0) parent.width else parent.resources.displayMetrics.widthPixels
            val size = width / SPAN_COUNT
            val padding = (2 * parent.resources.displayMetrics.density).toInt()

            val cell = FrameLayout(parent.context)
            cell.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size)
            cell.setPadding(padding, padding, padding, padding)

            val image = ImageView(parent.context)
            image.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            cell.addView(image)

            val checkSize = (24 * parent.resources.displayMetrics.density).toInt()
            val check = ImageView(parent.context)
            check.layoutParams = FrameLayout.LayoutParams(checkSize, checkSize, Gravity.TOP or Gravity.END)
            check.setImageResource(android.R.drawable.checkbox_on_background)
            check.visibility = View.GONE
            cell.addView(check)

            return ViewHolder(cell, image, check)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if (isCameraEnabled && position == 0) {
                Glide.with(this@ImagePickerActivity).clear(holder.image)
                holder.image.scaleType = ImageView.ScaleType.CENTER
                holder.image.setBackgroundColor(ContextCompat.getColor(this@ImagePickerActivity, R.color.grey_light))
                holder.image.setImageResource(android.R.drawable.ic_menu_camera)
                holder.image.contentDescription = "Camera"
                holder.image.alpha = 1f
                holder.check.visibility = View.GONE
                holder.itemView.setOnClickListener { openCamera() }
                return
            }

            val path = imagePaths[position - offset()]
            val isSelected = selectedPaths.contains(path)
            holder.image.scaleType = ImageView.ScaleType.CENTER_CROP
            holder.image.background = null
            holder.image.contentDescription = File(path).name
            holder.image.alpha = if (isSelected) 0.6f else 1f
            holder.check.visibility = if (isSelected) View.VISIBLE else View.GONE
            Glide.with(this@ImagePickerActivity)
                .load(File(path))
                .centerCrop()
                .into(holder.image)
            holder.itemView.setOnClickListener { onImageClicked(path) }
        }

        inner class ViewHolder(view: View, val image: ImageView, val check: ImageView) : RecyclerView.ViewHolder(view)
    }
}
