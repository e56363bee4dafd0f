/*
 * EventBus message carrying a selected file name, possibly null.
 */
package net.galnotor.www.easysrteditor.eventbus

class FileSelectMessage (val fileName: String?)
