package kg.android.zhalalabadzharnama.model

/** The device's push registration; `active` is the notification flag. */
data class FCMCreate(val name: String, val user: String, val active: Boolean, val registrationId: String, val type: String)
