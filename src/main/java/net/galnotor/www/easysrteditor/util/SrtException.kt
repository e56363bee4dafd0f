/*
 * Builds a plain Exception whose message is the CRYING_FACE constant.
 */
package net.galnotor.www.easysrteditor.util

object SrtException {

	fun get() = Exception(Constants.CRYING_FACE)

}
