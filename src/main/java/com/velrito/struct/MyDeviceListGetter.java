/*
 * Filters the devices of a MyDeviceList by a search string and returns their display names in list
 * order.
 */
package com.velrito.struct;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyDeviceListGetter implements MyDeviceGetter {
    private MyDeviceList mData;

    public MyDeviceListGetter(final MyDeviceList data){
        mData=data;
    }

    @Override
    public List<String> filter(String constraint) {
        List<String> ret=new ArrayList<String>();
        String upper=constraint.toUpperCase();
        // Upper-casing both sides makes the match ignore case, and quoting makes regex characters
        // literal, so this is a plain substring test; an empty constraint matches every device.
        Pattern searchPattern=Pattern.compile(Pattern.quote(upper));//убираем спецсимволы

        for(int i=0;i<mData.size();++i) {
            MyDevice dev=mData.get(i);
            Matcher szMatch = searchPattern.matcher(dev.number.toUpperCase());
            if (szMatch.find()) {
                ret.add(dev.usingName);
            } else {
                // The IMEI is tested only when the number fails to match, so each device is listed
                // at most once.
                szMatch = searchPattern.matcher(dev.imei.toUpperCase());
                if (szMatch.find()) {
                    ret.add(dev.usingName);
                }
            }
        }

        return ret;
    }
}
