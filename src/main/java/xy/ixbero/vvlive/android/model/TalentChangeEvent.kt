package xy.ixbero.vvlive.android.model

/**
 * The user's talents changed (e.g. a talent application was sent): talent lists reload.
 */
class TalentChangeEvent
