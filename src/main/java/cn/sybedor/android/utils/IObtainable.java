package cn.sybedor.android.utils;

/**
 * A container that can be emptied for reuse once read.
 */
public interface IObtainable {
    void recycle();
}
