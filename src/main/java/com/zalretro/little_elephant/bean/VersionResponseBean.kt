/*
 * Holds a list of VersionResponseBeanItem entries, and each override only calls the ArrayList
 * version, so it behaves exactly like ArrayList. As a named subclass, it gives the whole array one
 * concrete type with no type argument where it is used.
 */
package com.zalretro.little_elephant.bean

class VersionResponseBean : ArrayList<VersionResponseBeanItem>(){
    override fun contains(element: VersionResponseBeanItem): Boolean {
        return super.contains(element)
    }

    override fun indexOf(element: VersionResponseBeanItem): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: VersionResponseBeanItem): Int {
        return super.lastIndexOf(element)
    }

    override fun remove(element: VersionResponseBeanItem): Boolean {
        return super.remove(element)
    }

    override fun removeAt(index: Int): VersionResponseBeanItem {
        return super.removeAt(index)
    }
}
