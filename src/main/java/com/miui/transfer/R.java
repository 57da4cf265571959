package com.miui.transfer;

public final class R {
    public static final class styleable {
        public static final int[] ArcImageView = new int[]{2130771968, 2130771969, 2130771970, 2130771971, 2130771972, 2130771973};
    }
}
