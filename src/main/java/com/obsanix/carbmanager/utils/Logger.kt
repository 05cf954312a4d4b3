/*
 * Gives the app one set of logging entry points named by level (v, d, e, w, i). The one- and
 * two-argument overloads fill in DEFAULT_TAG and a null message or throwable, then forward to the
 * three-argument overload of the same level. A synchronized helper formats one line into the
 * shared LOG buffer: the normalised tag, the message, then the throwable text if there is one.
 */
package com.obsanix.carbmanager.utils

object Logger {
    private const val DEFAULT_TAG = "Logger"
    private const val TAG_LENGTH_LIMIT = 23
    private const val NEW_LINE = "\n"

    /**
     * Every line that logToLocalConsole writes is appended here, and nothing in this object clears
     * it, so it keeps growing for the life of the process.
     */
    val LOG = StringBuilder()

    /**
     * Locking on the Logger object stops the separate appends of one entry from interleaving with
     * another thread's; for example, tag "  Net ", msg "ok" and no throwable give "Net - ok\n".
     */
    @Synchronized
    private fun logToLocalConsole(tag: String?, msg: String?, tr: Throwable?) {
        LOG.apply {
            append(getProperTag(tag))
            append(" - ")
            append(msg)
            tr?.let { throwable ->
                append(" - error: "); append(throwable.toString())
            }
            append(NEW_LINE)
        }
    }

    /**
     * The throwable-only overloads pass a null message, so only the tag and the throwable text
     * identify the entry.
     */
    fun v(tr: Throwable?) {
        v(DEFAULT_TAG, null, tr)
    }

    fun v(msg: String?) {
        v(DEFAULT_TAG, msg, null)
    }

    @JvmOverloads
    fun v(tag: String, msg: String?, tr: Throwable? = null) {
    }

    fun d(tr: Throwable?) {
        d(DEFAULT_TAG, null, tr)
    }

    fun d(msg: String?) {
        d(DEFAULT_TAG, msg, null)
    }

    @JvmOverloads
    fun d(tag: String, msg: String?, tr: Throwable? = null) {
    }

    fun e(tr: Throwable?) {
        e(DEFAULT_TAG, null, tr)
    }

    fun e(msg: String?) {
        e(DEFAULT_TAG, msg, null)
    }

    /**
     * This overload takes a tag and a throwable, and forwards a null message.
     */
    fun e(tag: String, tr: Throwable?) {
        e(tag, null, tr)
    }

    @JvmOverloads
    fun e(tag: String, msg: String?, tr: Throwable? = null) {
    }

    fun w(tr: Throwable?) {
        w(DEFAULT_TAG, null, tr)
    }

    fun w(msg: String?) {
        w(DEFAULT_TAG, msg, null)
    }

    fun w(tag: String, tr: Throwable?) {
        w(tag, null, tr)
    }

    @JvmOverloads
    fun w(tag: String, msg: String?, tr: Throwable? = null) {
    }

    fun i(tr: Throwable?) {
        i(DEFAULT_TAG, null, tr)
    }

    fun i(msg: String?) {
        i(DEFAULT_TAG, msg, null)
    }

    @JvmOverloads
    fun i(tag: String, msg: String?, tr: Throwable? = null) {
    }

    private fun getProperTag(tag: String?): String {
        // Trimming drops every character up to and including the space, control characters too, so
        // a tag of only tabs or newlines also falls back to DEFAULT_TAG.
        if (tag == null || tag.trim { it <= ' ' }.isEmpty()) {
            return DEFAULT_TAG
        }
        val trimmedTag = tag.trim { it <= ' ' }
        // Longer tags are cut to their first 23 characters; a 30-character tag keeps indices 0 to
        // 22.
        return if (trimmedTag.length <= TAG_LENGTH_LIMIT) {
            trimmedTag
        } else trimmedTag.substring(0, TAG_LENGTH_LIMIT)
    }
}
