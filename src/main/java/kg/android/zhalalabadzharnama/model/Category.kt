/*
 * A category's id and title, as the categories endpoint lists them.
 */
package kg.android.zhalalabadzharnama.model

data class Category(val id: Int, val title: String)
