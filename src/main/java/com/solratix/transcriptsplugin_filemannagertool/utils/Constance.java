package com.solratix.transcriptsplugin_filemannagertool.utils;

public class Constance {
    // the share server's root folder: the handlers serve nothing outside it
    public static String fileDirectory;
    public static String locale;
}
