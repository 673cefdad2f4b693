/*
 * Three display styles; no behavior is attached to them here.
 */
package galvinix.app.share

enum class SelectorLook { PLAIN, ACCENT, WARNING }
