/*
 * EventBus message carrying a single number to jump to.
 */
package net.galnotor.www.easysrteditor.eventbus

class JumpToMessage (val number: Int)
