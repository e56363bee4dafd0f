/*
 * EventBus message carrying the id of a subtitle whose editing finished.
 */
package net.galnotor.www.easysrteditor.eventbus

class FinishSubtitleEditMessage (val subId: Int)
