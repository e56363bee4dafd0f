/*
 * EventBus message pairing an old and a new file name, both nullable.
 */
package net.galnotor.www.easysrteditor.eventbus

class SaveFileAsMessage (val oldFileName: String?, val newFileName: String?)
