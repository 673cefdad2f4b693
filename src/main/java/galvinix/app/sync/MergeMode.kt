/*
 * Two-value enum naming merge modes; it carries no behavior of its own.
 */
package galvinix.app.sync

enum class MergeMode { SYNC, LOAD }
