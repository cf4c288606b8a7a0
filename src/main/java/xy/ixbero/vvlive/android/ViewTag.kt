/*
 * Declares an empty marker interface with no members.
 */
package xy.ixbero.vvlive.android

interface ViewTag
