/*
 * Enumerates the two program kinds a device can report: Android or desktop.
 */
package galvinix.app.sync

enum class SettingsProgram {
  ANDROID,
  DESKTOP,
}
