/*
 * A fixed screen that only inflates fragment_about_us and has no code of its own.
 */
package kg.android.zhalalabadzharnama.view

import androidx.fragment.app.Fragment
import kg.android.zhalalabadzharnama.R

class AboutUsFragment : Fragment(R.layout.fragment_about_us)
