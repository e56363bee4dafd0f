/*
 * Empty EventBus message posted when a row's play icon is tapped.
 */
package net.galnotor.www.easysrteditor.eventbus

class PlayButtonClickMessage
