/*
 * Records the round's target word as answered with both flags false, then speaks the stage's retry
 * line followed by the prompt.
 */
package iq.ailati.app.ui.kid.english

import iq.ailati.app.child.Say
import iq.ailati.app.data.Child
import iq.ailati.app.data.En

internal suspend fun balloonsRetry(
    child: Child,
    template: String,
    round: Round,
    stage: String,
    prompt: () -> List<Say>,
) {
    En.answer(child.id, round.target.id, template, false, false)
    say(En.renderPlain("retry", stage) + prompt())
}
