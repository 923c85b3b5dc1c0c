/*
 * Holds the VIP service agreement page address as a mutable static string.
 */
package io.dcloud;

public class AppConfig {

    //vip服务协议
    public static String vip_service = "https://down.vendor.example/html/vest_pack/vip_service_new.html";

}
