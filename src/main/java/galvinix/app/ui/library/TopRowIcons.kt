package galvinix.app.ui.library

import galvinix.app.ui.TextSource

/**
 * The library's top-row icons, and which of them the user chose to show.
 *
 * The row shows the most wanted icons that fit, in a fixed order, and leaves
 * what does not fit hidden. The hidden ones stay wanted, so more room brings
 * them back.
 */
object TopRowIcons {
    /** Every icon. Also what a missing setting reads as. */
    val DEFAULT: Set<TopRowIcon> = TopRowIcon.entries.toSet()

    /**
     * How many icons fit on the space left over: the row, less the title, the
     * arrow and the fixed parts, divided by one icon's slot. Never above the
     * number of existing icons, never below nothing.
     */
    fun capacity(space: Space, existing: Set<TopRowIcon>): Int {
        // A zero or negative slot would divide by zero or flip the sign, so it fits nothing.
        if (space.icon <= 0) return 0
        // Widened to Long so that subtracting large or negative parts cannot overflow Int before
        // the result is clamped.
        val free = space.row.toLong() - space.title - space.arrow - space.fixed
        // A partial slot does not count. With row 400, title 120, arrow 24, fixed 16 and icon 48,
        // 240 / 48 gives 5, then capped at the number of existing icons.
        return Math.floorDiv(free, space.icon.toLong())
            .coerceIn(0L, existing.size.toLong())
            .toInt()
    }

    /**
     * The icons that actually appear: the wanted ones that exist, in the fixed
     * order, and no more than will fit.
     */
    fun shown(wanted: Set<TopRowIcon>, existing: Set<TopRowIcon>, capacity: Int): List<TopRowIcon> =
        TopRowIcon.entries.filter { it in wanted && it in existing }.take(capacity.coerceAtLeast(0))

    /**
     * Turns one icon on or off.
     *
     * Turning on does nothing if the icon does not exist, is already shown, or
     * the row is full. Turning off does nothing if the icon is not shown.
     */
    fun flip(
        wanted: Set<TopRowIcon>,
        existing: Set<TopRowIcon>,
        capacity: Int,
        icon: TopRowIcon,
        on: Boolean,
    ): Set<TopRowIcon> {
        val now = shown(wanted, existing, capacity).toSet()
        when {
            // A full row refuses new icons. Comparing against the shown set rather than the wanted
            // one means icons hidden for room do not count toward it.
            on && (icon !in existing || icon in now || now.size >= capacity) -> return wanted
            !on && icon !in now -> return wanted
        }
        val showing = if (on) now + icon else now - icon
        // Wanted icons not shown (hidden for room, or not here) are kept as they were.
        return showing + (wanted - now)
    }

    /**
     * One line of the Display tab: which icon, whether its square is on, and
     * whether it can be tapped — it is on, or there is still room for it.
     */
    data class Row(
        val icon: TopRowIcon,
        val on: Boolean,
        val enabled: Boolean,
    )

    /**
     * The squares for the existing icons, and which of them may be tapped. Never
     * more of them switched on than fit; once the row is full, only the ones
     * that are on can be tapped.
     */
    fun rows(wanted: Set<TopRowIcon>, existing: Set<TopRowIcon>, capacity: Int): List<Row> {
        val now = shown(wanted, existing, capacity)
        /**
         * Off squares stay tappable only while the shown count is under capacity.
         */
        return TopRowIcon.entries.filter { it in existing }.map { Row(it, it in now, it in now || now.size < capacity) }
    }

    /** Which kind of device the Display tab is drawing for. */
    enum class Device { PHONE, TABLET, WINDOW }

    /**
     * The line under one of the Display tab's sliders: whether all icons fit,
     * none fit, or how many fit.
     */
    fun fitText(t: TextSource, device: Device, capacity: Int, existing: Set<TopRowIcon>): String = when {
        // This is checked before the zero case, so with no existing icons the text says all fit,
        // not none.
        capacity >= existing.size -> when (device) {
            Device.PHONE -> t.text("display_fit_all_phone")
            Device.TABLET -> t.text("display_fit_all_tablet")
            Device.WINDOW -> t.text("display_fit_all_window")
        }
        capacity <= 0 -> when (device) {
            Device.PHONE -> t.text("display_fit_none_phone")
            Device.TABLET -> t.text("display_fit_none_tablet")
            Device.WINDOW -> t.text("display_fit_none_window")
        }
        else -> when (device) {
            Device.PHONE -> t.plural("display_fit_phone", capacity, capacity)
            Device.TABLET -> t.plural("display_fit_tablet", capacity, capacity)
            Device.WINDOW -> t.plural("display_fit_window", capacity, capacity)
        }
    }

    /** What the row has to fit its icons in, all in one unit. */
    data class Space(
        /** The whole row. */
        val row: Int,
        /** What the title takes. */
        val title: Int,
        /** What the arrow takes. */
        val arrow: Int,
        /** What else does not shrink. */
        val fixed: Int,
        /** One icon's slot. */
        val icon: Int,
    )

    /** The icons joined by name with commas, in the fixed order. */
    fun format(icons: Set<TopRowIcon>): String =
        TopRowIcon.entries.filter { it in icons }.joinToString(",") { it.name }

    /**
     * Reads a comma-separated list of icon names back in. A missing text reads
     * as [DEFAULT]; names that match no icon are skipped.
     */
    fun parse(text: String?): Set<TopRowIcon> {
        if (text == null) return DEFAULT
        // Names are trimmed and duplicates collapse, so text from format reads back to the same
        // set.
        return text.split(',')
            .mapNotNull { stem -> TopRowIcon.entries.firstOrNull { it.name == stem.trim() } }
            .toSet()
    }
}
