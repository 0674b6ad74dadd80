/*
 * Decides whether the child may use the app now and how calm the interface should be, from the
 * lock flag, daily limit, weekly schedules and sleep times. inSchedule feeds activeSchedule, which
 * gate and isNight use; minutesToSleep feeds calmFactor.
 */
package iq.ailati.app.child

import iq.ailati.app.data.Child
import iq.ailati.app.data.Schedule
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDateTime
import java.time.LocalTime

object Rules {
    /**
     * Reads only the first five characters, so "21:30:00" parses as 21:30; unparseable text falls
     * back to midnight.
     */
    private fun parseTime(s: String): LocalTime =
        runCatching { LocalTime.parse(s.take(5)) }.getOrDefault(LocalTime.MIDNIGHT)

    /**
     * Sunday's value 7 maps to bit 0 (1), Monday to bit 1 (2), Saturday to bit 6 (64).
     */
    fun dayBit(d: DayOfWeek): Int = 1 shl (d.value % 7) // الأحد=0

    fun inSchedule(s: Schedule, now: LocalDateTime): Boolean {
        if (!s.active) return false
        val st = parseTime(s.start)
        val en = parseTime(s.end)
        val nowT = now.toLocalTime()
        fun bit(offset: Long): Boolean {
            val d = now.minusDays(offset)
            return (s.daysMask and dayBit(d.dayOfWeek)) != 0
        }
        val today = bit(0)
        // Used only for windows that cross midnight: with 20:00–07:00, 02:00 on Tuesday counts
        // when Monday's bit is set.
        val yesterday = bit(1)
        return if (st <= en) {
            today && !nowT.isBefore(st) && nowT.isBefore(en)
        } else {
            // يلتف منتصف الليل: الجزء بعد منتصف الليل يخص جدول الأمس
            (today && !nowT.isBefore(st)) || (yesterday && nowT.isBefore(en))
        }
    }

    /** أهم جدول فعال: النوم يتقدم على غيره. */
    fun activeSchedule(c: Child, now: LocalDateTime): Schedule? =
        c.schedules.filter { inSchedule(it, now) }
            .minByOrNull { if (it.kind == "sleep") 0 else 1 }

    fun gate(c: Child, now: LocalDateTime, usedSec: Int): Gate {
        if (c.settings.isLocked) return Gate.Locked
        activeSchedule(c, now)?.let { return Gate.Scheduled(it) }
        // Checked after lock and schedule; 30 minutes means 1800 used seconds, and 0 disables the
        // limit.
        if (c.settings.dailyLimitMin > 0 && usedSec >= c.settings.dailyLimitMin * 60)
            return Gate.LimitReached
        return Gate.Open
    }

    /** الدقائق حتى أقرب نوم قادم (اليوم أو الغد). */
    fun minutesToSleep(c: Child, now: LocalDateTime): Long? =
        c.schedules.filter { it.active && it.kind == "sleep" }.mapNotNull { s ->
            val st = parseTime(s.start)
            (0..1).map { offs -> now.toLocalDate().plusDays(offs.toLong()).atTime(st) }
                .filter { it.isAfter(now) && (s.daysMask and dayBit(it.dayOfWeek)) != 0 }
                .minOrNull()?.let { Duration.between(now, it).toMinutes() }
        }.minOrNull()

    /** عامل تهدئة 0..1 وفق وقت النوم. */
    fun calmFactor(c: Child, now: LocalDateTime): Float {
        val w = c.settings.windDownMin
        if (w <= 0) return 1f
        val mins = minutesToSleep(c, now) ?: return 1f
        if (mins > w) return 1f
        // Adds the unfinished part of the current minute: 5 minutes left at second 20 with a
        // 10-minute wind-down gives 340/600 ≈ 0.57.
        val remaining = (mins * 60 + (60 - now.second)).toFloat()
        return (remaining / (w * 60f)).coerceIn(0f, 1f)
    }

    fun isNight(c: Child, now: LocalDateTime): Boolean = when (c.settings.nightMode) {
        "on" -> true
        "off" -> false
        else -> (now.hour !in 6..18) || activeSchedule(c, now)?.kind == "sleep" || calmFactor(c, now) < 1f
    }
}
