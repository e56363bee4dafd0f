/*
 * EventBus message carrying a file name to preview, possibly null.
 */
package net.galnotor.www.easysrteditor.eventbus

class FilePreviewMessage (val fileName: String?)
