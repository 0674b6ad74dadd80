package iq.ailati.app

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import iq.ailati.app.child.Sfx
import iq.ailati.app.child.Speaker
import iq.ailati.app.data.CrashLog
import iq.ailati.app.data.Repo
import iq.ailati.app.data.SyncWorker
import iq.ailati.app.push.Push
import okhttp3.Dispatcher

/**
 * Implementing ImageLoaderFactory makes Coil build its app-wide loader from newImageLoader on
 * first use.
 */
class AilatiApp : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        CrashLog.install(this)
        // Repo must be initialized before any image load, since newImageLoader builds on
        // Repo.api.http.
        Repo.init(this)
        Sfx.init(this)
        Speaker.init(this)
        SyncWorker.schedule(this)
        Push.createChannel(this)
        // Register this device for update pushes.
        Push.refresh()
    }

    /** Bounded image loading: app-level memory (LRU) + disk caps, on the API's HTTP client
     *  with at most 4 concurrent requests per host. */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .okHttpClient(Repo.api.http.newBuilder()
            .dispatcher(Dispatcher().apply { maxRequestsPerHost = 4 }).build())
        .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.2).build() }
        .diskCache {
            // Capped at 150 × 1024 × 1024 = 157,286,400 bytes, inside cacheDir, which the system
            // may clear.
            DiskCache.Builder().directory(cacheDir.resolve("images"))
                .maxSizeBytes(150L * 1024 * 1024).build()
        }
        // Ignore server cache headers so the disk cache is always used.
        .respectCacheHeaders(false)
        // Gentle 180 ms fade as images arrive instead of an instant pop.
        .crossfade(180)
        .build()
}
