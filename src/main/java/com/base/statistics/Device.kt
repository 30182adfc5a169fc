/*
 * Device details for events; type is "ANDROID" unless another value is passed.
 */
package com.base.statistics

data class Device(val name: String, var type: String = "ANDROID")
