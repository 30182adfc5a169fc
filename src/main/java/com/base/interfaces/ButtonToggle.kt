/*
 * Contract for enabling, disabling, hiding and showing a button.
 */
package com.base.interfaces

interface ButtonToggle {
    fun enableButton()
    fun disableButton()
    fun hideButton()
    fun showButton()
}
