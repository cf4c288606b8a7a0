// Stand-in for RxGalleryFinal's BaseResultEvent (cn.finalteam.rxgalleryfinal.rxbus.event; RxGalleryFinal is not
// served by any registry): common type of the picker's results. Written from the callers.
package cn.finalteam.rxgalleryfinal.rxbus.event;

public class BaseResultEvent {
}
