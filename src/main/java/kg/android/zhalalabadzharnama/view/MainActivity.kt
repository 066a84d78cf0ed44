/*
 * Hosts the app's screens in main_frame and loads the admin's WhatsApp number at start.
 */
package kg.android.zhalalabadzharnama.view

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kg.android.zhalalabadzharnama.R
import kg.android.zhalalabadzharnama.presenter.MVPContract
import kg.android.zhalalabadzharnama.presenter.MainPresenter
import kg.android.zhalalabadzharnama.utils.PreferencesManager

class MainActivity : AppCompatActivity(), MVPContract.MainView {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // After recreation the fragment manager restores the screen by itself, so adding it here
        // again would stack a second main screen.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.main_frame, ClientMainFragment()).commit()
        }
        MainPresenter(this).getPhone()
    }

    /** Keeps the admin's number for the main screen's WhatsApp banner and shows it there. */
    override fun setPhone(phone: String) {
        PreferencesManager(this).phone = phone
        // The banner view may not be in the layout; in that case the number is only stored.
        findViewById<TextView>(R.id.add_whatsapp_textview)?.text = phone
    }
}
