package iq.ailati.app.child

import iq.ailati.app.data.Child

/**
 * Personalization. A text can reference the active kid with these tokens:
 *
 * - `{الاسم}` — the child's nickname. In [parts], a preceding "يا " / "يَا " is folded into the
 *   match and replaced by the call phrase plus the child's own nickname audio.
 *
 * - `{male|female}` — gender alternatives. Side 1 = boy, side 2 = girl; "girl" picks side 2,
 *   anything else side 1.
 */
object Personal {
    const val NAME = "{الاسم}"

    /** A `{boy|girl}` gender alternation token. */
    private val genderRe = Regex("""\{([^{}|]*)\|([^{}|]*)\}""")

    private fun gendered(tpl: String, child: Child?): String {
        val girl = child?.gender == "girl"
        // E.g. "{a|b}" becomes "b" for a girl and "a" otherwise. Tokens with three options are not
        // matched and stay as written. The name token contains no '|', so it survives this pass.
        return genderRe.replace(tpl) { it.groupValues[if (girl) 2 else 1] }
    }

    /** Plain-text form (names inline, no audio). */
    fun text(tpl: String?, child: Child?): String {
        val t = gendered(tpl ?: "", child)
        // A missing nickname removes the token; collapsing whitespace then removes the double
        // space it leaves.
        return t.replace(NAME, child?.nickname.orEmpty()).replace(Regex("\\s+"), " ").trim()
    }

    /**
     * True for any brace, even when the text holds no real token.
     */
    fun needs(tpl: String): Boolean = tpl.contains('{')

    /** The child's nickname with the "يَا" call. */
    fun call(nickname: String): String = "يَا ${nickname.trim()}"

    /** Expand [tpl] for [child] into segments: general text clips with the child's own nickname
     *  audio woven in at each name token. */
    fun parts(tpl: String, child: Child?): List<Say> {
        val out = mutableListOf<Say>()
        val text = gendered(tpl, child)
        // Without a nickname, each name token and its call are dropped rather than spoken empty.
        val c = child?.takeIf { !it.nickname.isNullOrBlank() }
        var pos = 0
        for (m in nameRe.findAll(text)) {
            addGeneral(out, text.substring(pos, m.range.first))
            if (c != null) {
                // A match longer than the bare token includes a preceding "يا", so speak the call
                // with the name audio; otherwise just the nickname.
                val hasCall = m.value.length > NAME.length
                out.add(if (hasCall) Say(call(c.nickname), c.nameAudio) else Say(c.nickname))
            }
            // range.last is inclusive, so resume just past the match.
            pos = m.range.last + 1
        }
        addGeneral(out, text.substring(pos))
        return out
    }

    private fun addGeneral(out: MutableList<Say>, raw: String) {
        // Text after a name often starts with its punctuation, which is stripped. Segments with no
        // letter are dropped.
        val seg = raw.replace(leadPunct, "").replace(Regex("\\s+"), " ").trim()
        if (seg.isNotEmpty() && hasLetter.containsMatchIn(seg)) out.add(Say(seg))
    }

    private val leadPunct = Regex("^[\\s!؟?.،,:؛]+")
    private val hasLetter = Regex("\\p{L}")

    // Matches the `{الاسم}` token plus an optional "يا " / "يَا " and whitespace immediately before it.
    private val nameRe = Regex("(?:يَ?ا\\s+)?\\{الاسم\\}")
}
