package app.core

/**
 * Builds the key/value extras that PicListActivity passes when starting PictureActivity.
 */
fun <A, B> pairOf(first: A, that: B): PairHolder<A, B> = PairHolder(first, that)
