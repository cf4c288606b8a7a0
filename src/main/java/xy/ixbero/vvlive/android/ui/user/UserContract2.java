/*
 * Adds no members of its own; it only inherits what Startable declares.
 */
package xy.ixbero.vvlive.android.ui.user;

import xy.ixbero.android.lifecycle.Startable;

public interface UserContract2 extends Startable {

}
