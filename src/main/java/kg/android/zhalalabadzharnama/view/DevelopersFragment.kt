/*
 * A fixed screen that only inflates fragment_developers and has no code of its own.
 */
package kg.android.zhalalabadzharnama.view

import androidx.fragment.app.Fragment
import kg.android.zhalalabadzharnama.R

class DevelopersFragment : Fragment(R.layout.fragment_developers)
