package com.brisato.common;

public class Global {
    // 更新服务器地址, 默认指向本机的 stubs/UpdateServer; 游戏或测试可改
    public static String AD_CONFIG_HOST = "http://localhost:8080";
    public static final String NET_API_UPDATE = "/api/update";
}
