/*
 * EventBus message with the id of the row tapped for editing.
 */
package net.galnotor.www.easysrteditor.eventbus

class EditButtonClickMessage (val id: Int)
