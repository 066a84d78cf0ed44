package kg.android.zhalalabadzharnama.model

/** One page of ads; `next` links the following page and is null on the last one. */
data class AdsResponse(val count: Int, val next: String?, val previous: String?, val results: ArrayList<Ad>)
