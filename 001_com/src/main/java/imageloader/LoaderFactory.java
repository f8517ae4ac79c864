/*
 * Declares four builders for async.Loader and DecodeLoader instances, each taking the HttpClient
 * and request Options or a path. Three of them return an async.Loader, for a context, a
 * ResultCallback, or a key and path with a width and height; the fourth returns a DecodeLoader for
 * a Type. LoadParams bundles one request's source, target, options, callback and timestamp.
 */
package imageloader;

import android.content.Context;

import java.lang.reflect.Type;

import async.ResultCallback;
import data.DataSource;
import decode.DecodeLoader;
import http.Options;

public interface LoaderFactory {

    async.Loader buildContextLoader(final Context context, HttpClient client, Options opts);

    async.Loader buildLoader(HttpClient client, Options opts, ResultCallback callback);

    async.Loader buildSizedLoader(Context context, HttpClient client, String key, String path, int width, int height, boolean isImage);

    DecodeLoader buildDecodeLoader(HttpClient client, Options opts, Type type);


    /**
     * All fields are set only by the constructor and exposed through getters; nothing here changes
     * them later.
     */
    class LoadParams {
        DataSource source;
        Target target;
        Options options;
        Callback callback;
        long timestamp;
        /**
         * The constructor's parameter order differs from the field order, so callers must pass
         * timestamp second and callback third.
         */
        public LoadParams(DataSource source, long timestamp, Callback callback, Target target, Options options) {
            this.timestamp =timestamp;
            this.source =source;
            this.callback=callback;
            this.target = target;
            this.options = options;
        }

        public DataSource getSource() {
            return source;
        }
        public Target getTarget() {
            return target;
        }
        public Options getOptions() {
            return options;
        }
        public Callback getCallback() {
            return callback;
        }
        public long getTimestamp() {
            return timestamp;
        }
    }
}
