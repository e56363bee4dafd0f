/*
 * Mutable, all-nullable record of one movie search hit; OSProvider sets provider.
 */
package net.galnotor.www.easysrteditor.subservice

class MovieInfo(var id: String? = null,
                var movieLink: String? = null,
                var imdbLink: String? = null,
                var name: String? = null,
                var provider: String? = null)
