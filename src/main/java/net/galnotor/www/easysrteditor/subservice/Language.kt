/*
 * Holds one language's optional codes and name; OSProvider matches on iso2.
 */
package net.galnotor.www.easysrteditor.subservice

class Language(val iso3: String? = null, val iso2: String? = null, val name: String? = null)
