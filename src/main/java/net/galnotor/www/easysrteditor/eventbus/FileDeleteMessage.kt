/*
 * EventBus message carrying a file name to delete, possibly null.
 */
package net.galnotor.www.easysrteditor.eventbus

class FileDeleteMessage (val fileName: String?)
