/*
 * A marker class with no fields, separate from SettingsEvent.
 */
package xy.ixbero.vvlive.android.model

class SettingsChangedEvent
