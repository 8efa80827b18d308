package com.brisato.common;

public class PmdasConfig {
    // 渠道号, 由游戏设置
    public static String STAT_CHANNEL = "default";
}
