/*
 * Holds one temperature entry as an integer name and a double value.
 */
package com.zalretro.little_elephant.helper

data class Temperature(val name: Int, val value: Double) {

}
