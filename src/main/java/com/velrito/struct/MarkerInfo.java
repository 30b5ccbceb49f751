/*
 * Display strings for a marker; netStat starts as "???" and needShow starts as false.
 */
package com.velrito.struct;

public class MarkerInfo
{
    public String time = "";
    public String speed = "";
    public String netStat = "???";
    public String lastAddress = "";
    public boolean needShow = false;
}
