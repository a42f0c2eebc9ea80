package org.apache.cordova.camera;

public class FileHelper {

    /** 去掉 file:// 前缀，得到文件路径 */
    public static String stripFileProtocol(String uriString) {
        return org.apache.cordova.FileHelper.stripFileProtocol(uriString);
    }
}
