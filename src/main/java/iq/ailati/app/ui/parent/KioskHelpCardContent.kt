/*
 * Supplies a composable lambda with a ColumnScope receiver that lays out six small Arabic text
 * lines in a column with 12 dp padding and 4 dp between lines.
 */
package iq.ailati.app.ui.parent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Card body with the steps for keeping the child inside the app (screen pinning).
internal val KioskHelpCardContent: @Composable ColumnScope.() -> Unit = {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The steps carry Arabic-Indic numbers inside the strings themselves, so adding or
        // reordering a step means renumbering the text by hand.
        Text("١. فعّل «البقاء داخل التطبيق» أعلاه واحفظ.", style = MaterialTheme.typography.bodySmall)
        Text("٢. عند دخول عالم الطفل يسأل الهاتف مرة: «تثبيت التطبيق؟» اضغط «حسناً». بعدها تختفي أزرار الرجوع والرئيسية.", style = MaterialTheme.typography.bodySmall)
        // Fallback path through the phone's settings when the pinning prompt does not appear.
        Text("٣. إن لم يظهر السؤال: الإعدادات ← الأمان ← «تثبيت التطبيقات/App pinning» وفعّله (الاسم يختلف حسب نوع الهاتف).", style = MaterialTheme.typography.bodySmall)
        Text("٤. لهاتف خاص بالطفل: فعّل أيضاً «العودة لعائلتي عند تشغيل الهاتف»، واختر «عائلتي» تطبيقاً للرئيسية حين يسألك الهاتف.", style = MaterialTheme.typography.bodySmall)
        // Only this step is bold, because its text warns that without the lock-code setting the
        // child can exit pinning.
        Text("٥. مهم: في إعدادات تثبيت التطبيقات نفسها فعّل «طلب رمز القفل قبل إلغاء التثبيت»، وإلا يستطيع الطفل الخروج بالضغط على زرّي الرجوع والتطبيقات معاً.", style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
        // Exit instructions are left unnumbered, outside the step sequence.
        Text("للخروج: زر ولي الأمر في التطبيق ثم رمزك، أو «أخرج الطفل» من هاتفك.", style = MaterialTheme.typography.bodySmall)
    }
}
