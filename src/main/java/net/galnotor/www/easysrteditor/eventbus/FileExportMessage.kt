/*
 * EventBus message carrying a file name to export, possibly null.
 */
package net.galnotor.www.easysrteditor.eventbus

class FileExportMessage (val fileName: String?)
