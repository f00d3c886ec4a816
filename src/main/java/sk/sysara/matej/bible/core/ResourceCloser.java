package sk.sysara.matej.bible.core;

import android.content.ContentProviderClient;
import android.content.res.TypedArray;
import android.drm.DrmManagerClient;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

/**
 * Class provides cross-API closing of resources and running threads. Use with caution.
 * In case of threads, it does not stop them, just asks the termination, but blocks
 * the caller thread until threads finish themselves IF threads react to the termination
 * request, of course. No go if not.
 */
public final class ResourceCloser {

  public static void close(final Object resource) throws Exception {
    if (resource instanceof AutoCloseable) {
      ((AutoCloseable) resource).close();
    } else if (resource instanceof ExecutorService) {
      close((ExecutorService) resource);
    } else if (resource instanceof TypedArray) {
      ((TypedArray) resource).recycle();
    } else if (resource instanceof MediaMetadataRetriever) {
      ((MediaMetadataRetriever) resource).release();
    } else if (resource instanceof MediaDrm) {
      ((MediaDrm) resource).release();
    } else if (resource instanceof DrmManagerClient) {
      ((DrmManagerClient) resource).release();
    } else if (resource instanceof ContentProviderClient) {
      ((ContentProviderClient) resource).release();
    } else {
      throwIllegalArgument(resource);
    }
  }

  public static void close(final ExecutorService executorService) {
    // the common pool is never shut down on newer APIs
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M
      || executorService != ForkJoinPool.commonPool()) {
      boolean terminated = executorService.isTerminated();
      if (!terminated) {
        executorService.shutdown();
        boolean interrupted = false;
        while (!terminated) {
          try {
            terminated = executorService.awaitTermination(1L, TimeUnit.DAYS);
          } catch (final InterruptedException e) {
            if (!interrupted) {
              executorService.shutdownNow();
              interrupted = true;
            }
          }
        }
        if (interrupted) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  public static void throwIllegalArgument(final Object resource) {
    throw new IllegalArgumentException();
  }

}
