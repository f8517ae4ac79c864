package com.calnovia.gigiprikol;

import java.util.concurrent.Future;
import java.util.function.BiConsumer;

/**
 * Cancels one registered preload task (url -> Future) when it is still running; used with
 * preloadTasks.forEach in MyApplication.clearPreloads.
 */
class PreloadCanceller implements BiConsumer<Object, Object>
{
    final MyApplication app;

    PreloadCanceller(MyApplication app)
    {
        this.app = app;
    }

    @Override
    public void accept(Object url, Object future)
    {
        // Both casts expect String keys and Future values. Any other type throws
        // ClassCastException.
        MyApplication.cancelPreloadTask(app, (String) url, (Future) future);
    }
}
