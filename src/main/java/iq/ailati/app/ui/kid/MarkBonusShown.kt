/*
 * Suspends while Repo records, by child id, that the bonus was shown.
 */
package iq.ailati.app.ui.kid

import iq.ailati.app.data.Child
import iq.ailati.app.data.Repo

suspend fun markBonusShown(child: Child) { Repo.bonusShown(child.id) }
