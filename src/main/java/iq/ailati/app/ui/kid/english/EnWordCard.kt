/*
 * Builds one English vocabulary card for a child: a tappable picture and the English word both
 * call tapWord, and the stage string decides whether the Arabic meaning and an example sentence
 * appear. Stages are compared as plain strings, so their order is lexicographic. The Arabic-reveal
 * flag is kept per card index.
 */
package iq.ailati.app.ui.kid.english

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.QuestionMark
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iq.ailati.app.child.Sfx
import iq.ailati.app.data.En
import iq.ailati.app.data.EnWord
import iq.ailati.app.ui.common.fitHeight
import iq.ailati.app.ui.common.Gap
import iq.ailati.app.ui.common.HGap
import iq.ailati.app.ui.common.kidClick
import iq.ailati.app.ui.kid.SoftIconButton
import iq.ailati.app.ui.theme.KidColors

@Composable
internal fun EnWordCard(word: EnWord, i: Int, stage: String, colors: KidColors) {
    Column(Modifier.padding(18.dp), verticalArrangement=Arrangement.Top, horizontalAlignment=Alignment.CenterHorizontally) {
        // The picture's kidClick passes Sfx.S.TAP, while the word row below uses kidClick without
        // a sound argument.
        WordPicture(word, Modifier.fillMaxWidth().height(fitHeight(300.dp, 0.36f)).kidClick(Sfx.S.TAP){ tapWord(word) })
        Gap(14.dp)
        Row(Modifier.kidClick { tapWord(word) }, verticalAlignment=Alignment.CenterVertically) {
            Text(word.en, color=ink(), fontSize=52.sp, fontWeight=FontWeight.ExtraBold)
            HGap(10.dp); Icon(Icons.AutoMirrored.Rounded.VolumeUp, "اسمع", tint=colors.primary, modifier=Modifier.size(34.dp))
        }
        // A thin divider, 60% of the card width, drawn in translucent black.
        Box(Modifier.padding(horizontal=0.dp, vertical=8.dp).fillMaxWidth(0.6f).height(2.dp).background(Color(0x22000000)))
        // Above stage C the Arabic translation is shown only on request.
        val askedArabic = remember(i) { mutableStateOf(false) }
        // String comparison: "A", "B" and "C" show Arabic at once, "D" does not, and "C2" also
        // counts as above "C".
        if (stage<="C" || askedArabic.value) {
            Text(word.ar, color=colors.onBackground, fontSize=28.sp, fontWeight=FontWeight.SemiBold)
        } else {
            // Setting the flag recomposes the card to show word.ar, and the word is spoken through
            // the "word_intro" template rendered at stage "A".
            SoftIconButton(Icons.Rounded.QuestionMark, "بالعربي", 48.dp){ askedArabic.value=true; say(En.render("word_intro","A",word)) }
        }
        // At exactly stage "C" both the Arabic line and the sentence are shown.
        if (stage>="C") { Gap(6.dp); Text(word.sentence, color=ink().copy(alpha=0.75f), fontSize=20.sp, textAlign=TextAlign.Center) }
    }
}
