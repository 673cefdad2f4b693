/*
 * Pairs a row's before and after values of any type R; either may be null.
 */
package galvinix.app.backup

data class RowChange<R>(val before: R?, val after: R?)
