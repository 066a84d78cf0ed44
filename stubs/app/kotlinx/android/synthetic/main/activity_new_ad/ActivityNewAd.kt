/*
 * Stand-in for Kotlin Android Extensions' synthetic view properties of layout activity_new_ad: the
 * compiler plugin does not load in kotlin-maven-plugin, so each property finds its view by id.
 */
package kotlinx.android.synthetic.main.activity_new_ad

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import kg.android.zhalalabadzharnama.R

/**
 * Each property looks up its view again on every read, unlike Kotlin Android Extensions, whose
 * synthetic properties cache each found view for the activity.
 */
val Activity.newad_toolbar: Toolbar get() = findViewById(R.id.newad_toolbar)
val Activity.newad_helper_text: TextView get() = findViewById(R.id.newad_helper_text)
val Activity.newad_main_image: ImageView get() = findViewById(R.id.newad_main_image)
val Activity.newad_image2: ImageView get() = findViewById(R.id.newad_image2)
val Activity.newad_image3: ImageView get() = findViewById(R.id.newad_image3)
val Activity.newad_image4: ImageView get() = findViewById(R.id.newad_image4)
val Activity.newad_image5: ImageView get() = findViewById(R.id.newad_image5)
val Activity.newad_desc: EditText get() = findViewById(R.id.newad_desc)
val Activity.newad_price: EditText get() = findViewById(R.id.newad_price)
val Activity.newad_currency: Spinner get() = findViewById(R.id.newad_currency)
val Activity.newad_category: Spinner get() = findViewById(R.id.newad_category)
val Activity.newad_phone1: EditText get() = findViewById(R.id.newad_phone1)
val Activity.newad_phone2: EditText get() = findViewById(R.id.newad_phone2)
val Activity.newad_whatsapp: EditText get() = findViewById(R.id.newad_whatsapp)
val Activity.create_ad_button: Button get() = findViewById(R.id.create_ad_button)
