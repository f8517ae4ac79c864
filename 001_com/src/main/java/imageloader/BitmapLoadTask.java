/*
 * Handles a finished download for one key and turns the file into an ImageResource passed to
 * deliver. handleResult forwards any error from the call or the result, and ignores results once
 * the client's task map holds another task for the key. Otherwise it moves to the HttpClient
 * executor. There it stores the file in the disk cache when one is set, reads the image bounds and
 * MIME type, and builds either a GIF resource around a GifParser or a bitmap decoded through a
 * BitmapRegionDecoder. Exceptions on the worker also go to deliver.
 */
package imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;

import async.ResultCallback;
import gif.GifHeader;
import gif.GifParser;
import image.ImageResource;
import util.DiskCache;
import util.IoUtils;

public class BitmapLoadTask extends LoadTask implements ResultCallback {



    DiskCache diskCache;

    public BitmapLoadTask(HttpClient client, String key, boolean isImage, DiskCache diskCache) {
        super(client, key, true, isImage);
        this.diskCache = diskCache;
    }

    public void handleResult(Exception error, LoadResult result) {
        // When error is set, result is not consulted at all; otherwise the result's own error
        // decides.
        Exception e = error != null ? error : result.getError();
        if (e != null) {
            deliver(e, null);
            return;
        }
        File cachedFile = (File) result.getResult();


        // abort, if we are not the active task
        if (client.tasks.get(key) != this) {
            return;
        }

        HttpClient.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                FileInputStream inputStream = null;
                try {
                    File file = cachedFile;
                    // After storing, decoding uses the cache's copy of the file rather than the
                    // downloaded one.
                    if(diskCache!=null) {
                        diskCache.store(key, cachedFile);
                        file = diskCache.getFile(key);
                    }
                    //do actual image processing
                    BitmapFactory.Options opts = client.getBitmapCache().prepareOptions(file, 0,0);
                    // The bounds read here set the size reported on the resource and the full
                    // rectangle decoded below.
                    Point size = new Point(opts.outWidth, opts.outHeight);
                    BitmapRegionDecoder decoder = null;


                    if(allowGif && TextUtils.equals("image/gif",opts.outMimeType)) {
                        inputStream = new FileInputStream(file);
                        // The whole GIF is read into memory, and only its header is parsed here;
                        // the parser is attached to the resource.
                        byte []gifBuffer = IoUtils.readBytes(inputStream);
                        GifParser gifParser = new GifParser(ByteBuffer.wrap(gifBuffer));
                        GifHeader header = gifParser.parseHeader();
                         ImageResource imageResource = new ImageResource(key, opts.outMimeType, header.frame, size);
                         imageResource.gifParser=gifParser;
                        deliver(null, imageResource);
                        return;

                    } else {
                        decoder = BitmapRegionDecoder.newInstance(file.toString(), false);
                        // Decoding the rectangle from (0,0) to the full bounds yields the whole
                        // image, with any settings prepareOptions put in opts.
                        Bitmap bitmap = decoder.decodeRegion(new Rect(0, 0, size.x, size.y), opts);

                        if (bitmap == null) {
                            throw new Exception("unable to load decoder");
                        }

                        ImageResource imageResource = new ImageResource(key, opts.outMimeType, bitmap, size);
                        // The decoder, file and origin stay with the resource, so the decoder is
                        // not recycled here.
                        imageResource.decoder=decoder;
                        imageResource.file=file;
                        imageResource.origin= result.getOrigin();



                        deliver(null, imageResource);
                        return;
                    }
                } catch (Exception ex) {
                    deliver(ex, null);
                } finally {
                    // Only the GIF branch opens inputStream, so this runs with null on the bitmap
                    // path.
                    IoUtils.closeQuietly(inputStream);
                }
            }
        });
    }

    @Override
    public void onCompleted(Exception e, Object o) {
        // The result object is expected to be a LoadResult; any other type fails this cast.
        handleResult(e, (LoadResult) o);
    }
}
