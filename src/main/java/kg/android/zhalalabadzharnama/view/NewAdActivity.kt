/*
 * Screen for composing and submitting a new ad, acting as the view for a presenter that loads
 * helper text and categories and sends the finished ad. Each of five image slots stores its slot
 * number in toImage and opens a bottom sheet to pick or clear a photo. The picker's request code
 * routes the returned file path back into the matching path field and ImageView. The create button
 * checks the form, builds a CreateAd, hands it to the presenter and shows a blocking progress
 * dialog, which setAdCreated or setAdCreateFailed later closes.
 */
package kg.android.zhalalabadzharnama.view

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomsheet.BottomSheetDialog

import `in`.mayanknagwanshi.imagepicker.ImageSelectActivity

import java.io.File

import kg.android.zhalalabadzharnama.R
import kg.android.zhalalabadzharnama.model.Advertise
import kg.android.zhalalabadzharnama.model.Category
import kg.android.zhalalabadzharnama.model.CreateAd
import kg.android.zhalalabadzharnama.presenter.MVPContract
import kg.android.zhalalabadzharnama.presenter.NewAdPresenter

import kotlinx.android.synthetic.main.activity_new_ad.*

class NewAdActivity : AppCompatActivity(), MVPContract.NewAdView {

    // Created in onCreate with this activity as its view, so every call to it must come after that
    // assignment.
    lateinit var newAdPresenter: MVPContract.NewAdPresenter
    // Set only by setCategories. As a lateinit property it throws if read before then, so the
    // create handler relies on the categories having arrived.
    lateinit var categoryList: ArrayList<Category>
    // Built once in initProgressDialog and not cancelable, so after a submit only setAdCreated or
    // setAdCreateFailed close it.
    lateinit var dialog: Dialog
    // Slot number 1–5 of the image last tapped, read by both the sheet's delete action and
    // choosePhoto. The initial 0 matches no branch in either when.
    var toImage = 0

    // Local file paths for the five slots, where an empty string means the slot has no image.
    var mainImagePath = ""
    var imageTwoPath = ""
    var imageThreePath = ""
    var imageFourPath = ""
    var imageFivePath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_ad)
        newad_toolbar.title = "Жарнама кошуу"
        setSupportActionBar(newad_toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Must run before the create button can be tapped, because its handler calls
        // dialog.show().
        initProgressDialog()
        newAdPresenter = NewAdPresenter(this)
        // The helper text comes back through setAdvertiseInfo.
        newAdPresenter.getAdvertiseInfo()

        // Each image view records its slot number before opening the sheet, so the add or delete
        // choice applies to that slot.
        newad_main_image.setOnClickListener {
            toImage = 1
            initBottomSheet()
        }
        newad_image2.setOnClickListener {
            toImage = 2
            initBottomSheet()
        }
        newad_image3.setOnClickListener {
            toImage = 3
            initBottomSheet()
        }
        newad_image4.setOnClickListener {
            toImage = 4
            initBottomSheet()
        }
        newad_image5.setOnClickListener {
            toImage = 5
            initBottomSheet()
        }
        create_ad_button.setOnClickListener {
            if (newad_desc.text.isNullOrEmpty()) {
                Toast.makeText(this, "Сүрөттөлүш бөлүгүн толтуруңуз!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (newad_phone1.text.isNullOrEmpty()) {
                Toast.makeText(this, "Телефон номериңизди толтуруңуз!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // An empty price is sent as 0. Any other text must be a whole number that fits an Int.
            val cost = if (newad_price.text.isNullOrEmpty()) 0 else newad_price.text.toString().toIntOrNull() ?: run {
                Toast.makeText(this, "Бааны туура жазыңыз!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Spinner position 0 maps to "som" and any other position maps to "dollar".
            val curr = if (newad_currency.selectedItemPosition == 0) "som" else "dollar"
            // Optional contact fields are sent as empty strings when blank.
            val phone2 = if (newad_phone2.text.isNullOrEmpty()) "" else newad_phone2.text.toString()
            val whatsapp = if (newad_whatsapp.text.isNullOrEmpty()) "" else newad_whatsapp.text.toString()
            val main_image = File(mainImagePath)
            // Extra images keep slot order but skip empty slots. For example, with only slots 2
            // and 5 filled the list is [slot 2, slot 5].
            val other_images = ArrayList<File>()
            if (imageTwoPath != "") other_images.add(File(imageTwoPath))
            if (imageThreePath != "") other_images.add(File(imageThreePath))
            if (imageFourPath != "") other_images.add(File(imageFourPath))
            if (imageFivePath != "") other_images.add(File(imageFivePath))
            // Position 0 of the category spinner is the header item
            val catid = if (categoryList.size == 0) 0 else {
                if (newad_category.selectedItemPosition == 0) {
                    Toast.makeText(this, "Категория тандаңыз!", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                categoryList[newad_category.selectedItemPosition-1].id
            }
            println(main_image)
            val ad = CreateAd(
                null, newad_desc.text.toString(), cost, curr, catid, false,
                main_image, newad_phone1.text.toString(), phone2, whatsapp, other_images
            )
            // The progress dialog is shown right after the hand-off and stays up until a presenter
            // callback dismisses it.
            newAdPresenter.createNewAd(ad)
            dialog.show()
        }

        newad_toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        newAdPresenter.getCategories()
    }

    // Keeps the categories for the id lookup and builds the spinner entries: a header at index 0,
    // then each title in list order. Spinner index i therefore corresponds to categoryList[i-1].
    override fun setCategories(categories: ArrayList<Category>) {
        categoryList = categories
        val list = ArrayList<String>()
        list.add("Категориялар")
        for (cat in categories) {
            list.add(cat.title)
        }
        val spinnerArrayAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, list)
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        newad_category.adapter = spinnerArrayAdapter
    }

    // Untitled, non-cancelable progress dialog with a transparent window background.
    private fun initProgressDialog() {
        dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.progress_dialog)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    // Success callback. It shows a non-cancelable confirmation whose OK button leaves the screen,
    // and it closes the progress dialog.
    override fun setAdCreated() {
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle("Жөнөтүлдү!")
            .setMessage("Сиздин жарнама ийгиликтүү жөнөтүлдү. Жарнама модератор тарабынан текшерилгенден кийин жарыяланат!")
            .setPositiveButton("OK") { dialogInterface: DialogInterface, i: Int ->
                onBackPressed()
                dialogInterface.dismiss()
            }
            .show()
        dialog.dismiss()
    }

    override fun setAdvertiseInfo(advertise: Advertise) {
        newad_helper_text.text = advertise.text
    }

    // Failure callback. It shows a short toast and closes the progress dialog, leaving the form
    // filled so it can be submitted again.
    override fun setAdCreateFailed() {
        Toast.makeText(this, "Ошибка сервера!", Toast.LENGTH_SHORT).show()
        dialog.dismiss()
    }

    // Offers add and delete actions for the slot in toImage. The local dialog shadows the
    // progress-dialog field, so the dismiss calls here close only the sheet.
    private fun initBottomSheet() {
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.photo_bottom_sheet, null)
        val add_photo = view.findViewById<TextView>(R.id.add_photo)
        val del_photo = view.findViewById<TextView>(R.id.delete_photo)
        // The sheet closes as soon as the picker starts; the chosen image arrives later in
        // onActivityResult.
        add_photo.setOnClickListener {
            choosePhoto()
            dialog.dismiss()
        }
        del_photo.setOnClickListener {
            // Clearing a slot empties its path, so the create handler treats the slot as empty,
            // and it restores the placeholder image.
            when (toImage) {
                1 -> {
                    mainImagePath = ""
                    findViewById<ImageView>(R.id.newad_main_image).setImageResource(R.drawable.add_placeholder)
                }
                2 -> {
                    imageTwoPath = ""
                    findViewById<ImageView>(R.id.newad_image2).setImageResource(R.drawable.add_placeholder)
                }
                3 -> {
                    imageThreePath = ""
                    findViewById<ImageView>(R.id.newad_image3).setImageResource(R.drawable.add_placeholder)
                }
                4 -> {
                    imageFourPath = ""
                    findViewById<ImageView>(R.id.newad_image4).setImageResource(R.drawable.add_placeholder)
                }
                5 -> {
                    imageFivePath = ""
                    findViewById<ImageView>(R.id.newad_image5).setImageResource(R.drawable.add_placeholder)
                }
            }
            dialog.dismiss()
        }
        dialog.setContentView(view)
        dialog.show()
    }

    // Opens a gallery-only picker with compression on and the camera off. The request code is 122
    // plus toImage, running from 123 for slot 1 to 127 for slot 5.
    private fun choosePhoto() {
        val intent = Intent(this, ImageSelectActivity::class.java)
        intent.putExtra("flag_compress", true)
        intent.putExtra("flag_camera", false)
        intent.putExtra("flag_gallery", true)
        // If toImage is outside 1–5, no picker is started.
        when (toImage) {
            1 -> startActivityForResult(intent, 123)
            2 -> startActivityForResult(intent, 124)
            3 -> startActivityForResult(intent, 125)
            4 -> startActivityForResult(intent, 126)
            5 -> startActivityForResult(intent, 127)
        }
    }

    // Each request code fills its own slot. A result is used only when it is RESULT_OK and carries
    // data, so a cancel leaves that slot's path and image unchanged. The stored path changes only
    // when the path extra is not null, and the file is then decoded and shown.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            123 -> {
                if (data != null && resultCode == Activity.RESULT_OK) {
                    val path = data.getStringExtra("result_file_path")
                    if (path != null) {
                        mainImagePath = path
                    }
                    val bmp = BitmapFactory.decodeFile(path)
                    findViewById<ImageView>(R.id.newad_main_image).setImageBitmap(bmp)
                }
            }
            124 -> {
                if (data != null && resultCode == Activity.RESULT_OK) {
                    val path = data.getStringExtra("result_file_path")
                    if (path != null) {
                        imageTwoPath = path
                    }
                    val bmp = BitmapFactory.decodeFile(path)
                    findViewById<ImageView>(R.id.newad_image2).setImageBitmap(bmp)
                }
            }
            125 -> {
                if (data != null && resultCode == Activity.RESULT_OK) {
                    val path = data.getStringExtra("result_file_path")
                    if (path != null) {
                        imageThreePath = path
                    }
                    val bmp = BitmapFactory.decodeFile(path)
                    findViewById<ImageView>(R.id.newad_image3).setImageBitmap(bmp)
                }
            }
            126 -> {
                if (data != null && resultCode == Activity.RESULT_OK) {
                    val path = data.getStringExtra("result_file_path")
                    if (path != null) {
                        imageFourPath = path
                    }
                    val bmp = BitmapFactory.decodeFile(path)
                    findViewById<ImageView>(R.id.newad_image4).setImageBitmap(bmp)
                }
            }
            127 -> {
                if (data != null && resultCode == Activity.RESULT_OK) {
                    val path = data.getStringExtra("result_file_path")
                    if (path != null) {
                        imageFivePath = path
                    }
                    val bmp = BitmapFactory.decodeFile(path)
                    findViewById<ImageView>(R.id.newad_image5).setImageBitmap(bmp)
                }
            }
        }
        // Runs after the slot handling, so the superclass also receives every result, including
        // codes not handled here.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
