/*
 * Error predicate whose test returns true for every Throwable.
 */
package net.galnotor.www.easysrteditor

import io.reactivex.functions.Predicate

object DownloadClickErrorPredicate : Predicate<Throwable> {
    override fun test(t: Throwable): Boolean {
        return true
     }
}
