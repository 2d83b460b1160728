/*
 * Copies an RGBA8 canvas from a SharedMemory region into a new ARGB_8888 Bitmap of the given size.
 * bitmap() checks the size, maps the region read-only, and rejects it if width × height × 4 bytes
 * exceed the mapping. It then copies the pixels and unmaps in every case, so the returned Bitmap
 * has its own pixel copy.
 */
package dev.ivo.aigateway;

import android.graphics.Bitmap;
import android.os.SharedMemory;
import android.system.ErrnoException;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Read-only bridge that exposes Android shared memory as a Bitmap. */
public final class SharedMemoryBitmap {
  public final SharedMemory memory;
  public final int width;
  public final int height;

  public SharedMemoryBitmap(SharedMemory memory, int width, int height) {
    this.memory = memory;
    this.width = width;
    this.height = height;
  }

  /** Copies the mapped RGBA canvas into a detached Bitmap. */
  public Bitmap bitmap() throws IOException {
    if (width <= 0 || height <= 0) {
      throw new IOException("invalid canvas size: " + width + "x" + height);
    }
    ByteBuffer map;
    long length;
    try {
      map = memory.mapReadOnly();
      // Computed in long so large sizes cannot overflow int; for example 1920×1080 needs 8,294,400
      // bytes.
      length = (long) width * (long) height * 4L;
    } catch (ErrnoException e) {
      throw new IOException("cannot map shared memory: " + e.getMessage());
    }
    try {
      if (length > map.capacity()) {
        throw new IOException("canvas " + width + "x" + height
            + " does not fit in shared memory of " + map.capacity() + " bytes");
      }
      // The limit is the exact canvas size, so a larger region's extra bytes are not offered to
      // the copy.
      map.limit((int) length);
      Bitmap source = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      source.copyPixelsFromBuffer(map);
      return source;
    } finally {
      // The mapping is released on success and on failure alike.
      SharedMemory.unmap(map);
    }
  }
}
