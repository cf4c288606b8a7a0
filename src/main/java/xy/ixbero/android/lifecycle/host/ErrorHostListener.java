/*
 * Joins ConsumerHost and ErrorHandler into one type and adds no members.
 */
package xy.ixbero.android.lifecycle.host;

public interface ErrorHostListener extends ConsumerHost, ErrorHandler {

}
