package kg.android.zhalalabadzharnama.model

/** The advertising text for new ads and the admin's WhatsApp number. */
data class Advertise(val text: String, val phone: String?)
