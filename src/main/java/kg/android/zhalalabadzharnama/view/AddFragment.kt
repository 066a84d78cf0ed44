package kg.android.zhalalabadzharnama.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import kg.android.zhalalabadzharnama.R

/** The screen for advertisers: its button opens the new ad form. */
class AddFragment : Fragment(R.layout.fragment_add) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Button>(R.id.add_button).setOnClickListener {
            startActivity(Intent(context, NewAdActivity::class.java))
        }
    }
}
