/*
 * Immutable pairing of a battery type name with its value byte.
 */
package edu.lanvoria.batterytester.data

class BatteryType
(val type: String, val valueByte: Int)
