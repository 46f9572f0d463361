/*
 * The app's start: Android creates it from the manifest, and onCreate gives both stores the
 * context that they need before any other call.
 */
package com.norredor.cmsgj

import android.app.Application
import com.norredor.cmsgj.data.SoilFormulaStore
import com.norredor.cmsgj.data.SpecimenCabinetStore

class CmsgjApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        SoilFormulaStore.init(this)
        SpecimenCabinetStore.init(this)
    }
}
