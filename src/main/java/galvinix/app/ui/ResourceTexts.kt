package galvinix.app.ui

import java.util.Locale
import java.util.Properties

/**
 * The interface texts of one of [Languages.ALL], read from `texts/<lang>.properties` beside this
 * class (UTF-8). A key the language lacks falls back to English, then to the key itself.
 *
 * A plural key holds one entry per quantity (`key.one`, `key.few`, `key.many`, `key.other`), picked by
 * [Languages.quantity]; the arguments fill `%1$s`, `%2$s`… verbatim.
 */
class ResourceTexts(private val lang: String = Languages.of(Locale.getDefault().toLanguageTag())) : TextSource {
    private val table: Map<String, String> = load("en") + load(lang)

    override fun text(key: String, vararg args: Any): String = format(table[key] ?: key, args)

    override fun plural(key: String, n: Int, vararg args: Any): String =
        format(table["$key.${Languages.quantity(lang, n)}"] ?: table["$key.other"] ?: table[key] ?: key, args)

    private fun format(template: String, args: Array<out Any>): String =
        if (args.isEmpty()) template else String.format(Locale.forLanguageTag(lang), template, *args)

    private fun load(lang: String): Map<String, String> {
        val stream = ResourceTexts::class.java.getResourceAsStream("texts/$lang.properties") ?: return emptyMap()
        val props = Properties().apply { stream.reader(Charsets.UTF_8).use { load(it) } }
        return props.stringPropertyNames().associateWith { props.getProperty(it) }
    }
}
