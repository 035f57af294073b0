package com.melveto.rhinedroid

import android.app.Application
import java.io.File

/** Holds the process-wide library and metadata catalog, and gives RhineLog its directory. */
class RhineApplication : Application() {
    /**
     * Built on first use, so the process holds at most one of each.
     */
    val library: LibraryRepository by lazy { LibraryRepository(this) }
    val catalog: MetadataCatalog by lazy { MetadataCatalog(this) }

    override fun onCreate() {
        super.onCreate()
        RhineLog.init(File(filesDir, "logs"))
    }
}
