package cn.sybedor.android.utils;

/**
 * 事件分发接口，用于处理{@link ComponentCallbacks#onLowMemory()}事件
 * 
 */
public interface ILowMemoryListener {
    /**
     * 发生低内存时，被调用
     * 
     * @param dispatcher
     *            此方法由哪个事件分发实体实际调用
     */
    void onLowMemory(ILowMemoryListener dispatcher);
}
