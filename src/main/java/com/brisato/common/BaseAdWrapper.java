package com.brisato.common;

public class BaseAdWrapper {
    public static boolean isFirstEnter = false;
}
