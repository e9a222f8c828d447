package com.cydalin.powerselfie.phototaker.capturemodule;

import com.cydalin.common.Logger;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 配置事件分发器。
 */
public class EventDispatcher {
    /** 记录类的名称和对象唯一编号（哈希码）。 */
    public final Logger log = new Logger(getClass().getSimpleName() + "+"
            + hashCode());
    /** 监听器引用列表。 */
    final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();

    /**
     * Every notification starts its own thread, so listeners run off the caller's thread. Two
     * notifications have no guaranteed order; each walks a snapshot of the listeners, so adding
     * or removing one meanwhile is safe.
     */
    protected void notifyConfigUpdated(final String type, final Object data) {
        new Thread("onConfigUpdated thread") {
            @Override
            public void run() {
                for (Iterator it = listeners.iterator(); it.hasNext();) {
                    ((ConfigListener) it.next()).onConfigUpdated(type, data);
                }
            }
        }.start();
    }

    /**
     * Returns false when the listener is already registered; duplicates are not added.
     */
    public boolean addListener(ConfigListener l) {
        return listeners.add(l);
    }

    public boolean removeListener(ConfigListener l) {
        return listeners.remove(l);
    }
}
