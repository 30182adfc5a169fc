/*
 * Makes every resume, after the platform's own, call the subclass's loadInitialData hook.
 */
package com.base.views.activities

import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {

    override fun onResume() {
        super.onResume()

        loadInitialData()
    }

    protected abstract fun loadInitialData()
}
