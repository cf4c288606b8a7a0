package xy.ixbero.vvlive.android.model

/**
 * The signed-in user's data changed on the server (e.g. after a top-up or a withdrawal): the wallet reloads the user.
 */
class UserInfoChangedEvent
