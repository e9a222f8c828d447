/*
 * Holds one preview image as a heap byte buffer, together with its size and rotation. Two flags
 * are guarded by the frame's own lock: inUse blocks refilling while a consumer reads the data, and
 * filled records that fresh bytes were copied in. The pool fills frames with fill, hands them out
 * after markInUse, and clears both flags with markFree.
 */
package com.cydalin.powerselfie.phototaker.capturemodule;

import com.cydalin.common.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Preview frame
 */
public class Frame {
    /**
     * Heap-backed, so array() exposes the bytes for copying; stays null when allocation failed.
     */
    public ByteBuffer	data		= null;
    public int 			width		= 0;
    public int 			height		= 0;
    public int			rotation	= 0;
    boolean 				filled 	= false;
    boolean				inUse 	= false;

    public final Logger logger = new Logger(getClass().getSimpleName() + "+" + hashCode());

    /**
     * Keeps data at exactly newCapacity bytes and reallocates on any size change; if allocation
     * runs out of memory, data is left null, which callers test before copying.
     */
    private void ensureCapacity(int newCapacity) {
        if (data != null && data.capacity() != newCapacity) {
            data = null;
        }
        if (data == null) {
            try {
                data = ByteBuffer.allocate(newCapacity);
            } catch (OutOfMemoryError e) {
                data = null;
            }
            if (data != null) {
                data.order(ByteOrder.nativeOrder());
            }
        }
    }

    /**
     * Shares the frame lock with fill, so once this returns, fill leaves the data alone until
     * markFree.
     */
    Frame markInUse() {
        synchronized (this) {
            inUse = true;
        }
        return this;
    }

    /**
     * Does nothing while the frame is marked in use or when the buffer can't be allocated;
     * otherwise the whole array replaces the buffer contents, and the buffer size now equals
     * bytes.length.
     */
    Frame fill(byte[] bytes) {
        synchronized (this) {
            if (!inUse) {
                // Not locked, fill
                ensureCapacity(bytes.length);
                if (data != null) {
                    System.arraycopy(bytes, 0, data.array(), 0, bytes.length);
                    filled = true;
                }
            }
        }
        return this;
    }

    /**
     * Does not lock this frame; the pool holds the target's lock around each call. A null source
     * buffer copies only the size and rotation.
     */
    protected void copyTo(Frame target) {
        if (target != null) {
            target.rotation = rotation;
            target.height = height;
            target.width = width;
            if (data != null) {
                int cap = data.capacity();
                if (target.data == null || cap != target.data.capacity()) {
                    target.ensureCapacity(cap);
                }
                if (target.data != null) {
                    System.arraycopy(data.array(), 0, target.data.array(), 0, cap);
                }
            }
        }
    }

    /**
     * Clears filled as well, so a returned frame counts as empty until the next fill.
     */
    Frame markFree() {
        synchronized (this) {
            inUse = false;
            filled = false;
        }
        return this;
    }
}
