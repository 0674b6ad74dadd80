/*
 * Holds the child-facing Arabic strings as compile-time constants, grouped by use: greetings, game
 * instructions, rewards, gift progress, locked levels, first-level activities and the offline
 * notice. Any string with braces is a template and must be resolved before it is shown.
 */
package iq.ailati.app.child

/** جمل الطفل. {مذكر|مؤنث} يختار صيغة الجنس، و{الاسم} يُستبدل باسم الطفل. */
object Phrases {
    /**
     * Carries both placeholder kinds: the child's name and a gender pair.
     */
    const val FIRST_WELCOME = "أَهْلًا يَا {الاسم}! أَنَا سَعِيدَةٌ {بِلِقَائِكَ|بِلِقَائِكِ}. هَيَّا نَبْدَأْ رِحْلَتَنَا مَعًا!"
    const val HELLO = "هَيَّا نَتَعَلَّمْ وَنَلْعَبْ!"

    const val BRAVO = "{أَحْسَنْتَ|أَحْسَنْتِ} يَا {الاسم}!"
    const val TRY_AGAIN = "{حَاوِلْ|حَاوِلِي} مَرَّةً أُخْرَى."
    const val THEME = "مَوْضُوعُ الْأُسْبُوعِ."
    const val WHO = "مَنْ سَيَلْعَبُ الْآنَ؟"
    const val MATCHING = "{صِلْ|صِلِي} كُلَّ صُورَةٍ بِمَا يُنَاسِبُهَا."
    const val PUZZLE = "{بَدِّلِ|بَدِّلِي} الْقِطَعَ حَتَّى تَكْتَمِلَ الصُّورَةُ."
    /**
     * Holds two gender pairs in one sentence, so every brace group must be resolved, not only the
     * first.
     */
    const val MEMORY = "{اِقْلِبِ|اِقْلِبِي} الْبِطَاقَاتِ {وَابْحَثْ|وَابْحَثِي} عَنِ الْمُتَشَابِهَتَيْنِ."

    const val STICKERS = "هُنَا {مُلْصَقَاتُكَ|مُلْصَقَاتُكِ}. مَعَ كُلِّ نَشَاطٍ مُلْصَقٌ جَدِيدٌ!"
    const val NEW_LEVEL = "مَرْحَلَةٌ جَدِيدَةٌ!"
    const val NEW_STICKER = "مُلْصَقٌ جَدِيدٌ!"
    const val NEW_STARS = "نُجُومٌ جَدِيدَةٌ!"

    const val GIFT_ON_WAY = "كُلُّ نَجْمَةٍ {تُقَرِّبُكَ|تُقَرِّبُكِ} مِنَ الْهَدِيَّةِ."
    /**
     * Each alternative here is a two-word phrase, so an alternative may contain spaces.
     */
    const val GIFT_READY = "رَائِعٌ يَا {الاسم}! {هَدِيَّتُكَ تَنْتَظِرُكَ|هَدِيَّتُكِ تَنْتَظِرُكِ}."

    const val INVITE_STARS = "عَائِلَةٌ صَدِيقَةٌ انْضَمَّتْ إِلَيْنَا، {فَحَصَلْتَ|فَحَصَلْتِ} عَلَى نُجُومٍ جَدِيدَةٍ!"

    const val LEVEL_LOCKED = "{أَكْمِلْ|أَكْمِلِي} هَذِهِ الْمَرْحَلَةَ أَوَّلًا، ثُمَّ تُفْتَحُ الَّتِي بَعْدَهَا."

    const val ACTIVITY = "نَشَاطٌ بَعِيدًا عَنِ الشَّاشَةِ."

    // المرحلة الأولى
    const val COLORING = "{اِخْتَرْ|اِخْتَارِي} لَوْنًا ثُمَّ {الْمَسِ|الْمَسِي} الصُّورَةَ."
    const val COUNT = "كَمْ نَجْمَةً {تَرَى|تَرَيْنَ}؟"
    const val BUBBLES = "{فَرْقِعِ|فَرْقِعِي} الْفُقَّاعَاتِ الَّتِي لَهَا هَذَا اللَّوْنُ."
    const val SOUND_MATCH = "{اِسْمَعِ|اِسْمَعِي} الصَّوْتَ ثُمَّ {اخْتَرِ|اخْتَارِي} الصُّورَةَ."
    /**
     * A bare label with no braces, unlike the sentence-style prompts.
     */
    const val JOURNEY = "رِحْلَتِي"

    const val OFFLINE = "هَذَا يَحْتَاجُ إِلَى الْإِنْتَرْنِت. هَيَّا نَقْرَأْ قِصَّةً أَوْ نُلَوِّنْ!"
}
