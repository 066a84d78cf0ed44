package kg.android.zhalalabadzharnama.utils

import android.content.Context

class PreferencesManager(context: Context) {

    private val prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)

    /** Whether the user wants notifications; on until switched off. */
    var notif: Boolean
        get() = prefs.getBoolean("notif", true)
        set(value) = prefs.edit().putBoolean("notif", value).apply()

    /** The admin's WhatsApp number, null until the server's is stored. */
    var phone: String?
        get() = prefs.getString("phone", null)
        set(value) = prefs.edit().putString("phone", value).apply()
}
