/*
 * Holds one warning for one device, identified by imei, on top of the fields inherited from
 * WarningInfo, and converts it to and from a DOM "warning" element. merge widens the time interval
 * of a matching warning, and DevWrgList.add relies on it to fold repeated warnings together. toXml
 * writes each field as a text child and makeFromXml reads the same child names back through
 * getValue, so the element names in the two methods must stay in step. Coordinates are stored as
 * raw double bit patterns, so a round trip returns exactly the same LatLng.
 */
package com.velrito.struct;

import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DevWrgInfo extends WarningInfo {

    /**
     * A new warning starts as not cleared; makeFromXml sets clear afterwards from the stored
     * value.
     */
    public DevWrgInfo(String imei, WarningInfo wbase) {
        super(wbase);
        this.imei = imei;
        clear = false;
    }

    /**
     * Exact equality on type, both times, position and imei. msg and clear are not compared, so
     * two warnings that differ only in those count as equal.
     */
    public boolean cmp(DevWrgInfo rhs) {
        return type == rhs.type && timeBegin == rhs.timeBegin && timeEnd == rhs.timeEnd && pos.equals(rhs.pos) && imei.equals(rhs.imei);
    }

    /**
     * Widens this interval to cover rhs when imei and type match and times overlap, e.g. [10,20]
     * and [15,30] give [10,30]. rhs is left unchanged.
     */
    public boolean merge(DevWrgInfo rhs) {
        if(type != rhs.type || !imei.equals(rhs.imei))
            return false;
        // Endpoints are inclusive, so [10,20] and [20,25] count as overlapping and merge into
        // [10,25].
        if(!timeCheck(this.timeBegin, this.timeEnd, rhs.timeBegin, rhs.timeEnd))
            return false;
        this.timeBegin = Math.min(this.timeBegin, rhs.timeBegin);
        this.timeEnd = Math.max(this.timeEnd, rhs.timeEnd);
        return true;
    }

    // true if the two time intervals overlap
    private static boolean timeCheck(long lbt, long let, long rbt, long ret) {
        // Each clause puts one endpoint inside the other interval. The last two catch containment:
        // left [10,30] and right [15,20] fail the first two clauses but pass the third, because 15
        // lies in [10,30].
        return (lbt >= rbt && lbt <= ret) ||
               (let >= rbt && let <= ret) ||
               (rbt >= lbt && rbt <= let) ||
               (ret >= lbt && ret <= let);
    }

    public final String imei;
    /**
     * When true, the warning is left out of DevWrgList.copyActual but is still kept by copy and
     * written by toXml.
     */
    public boolean clear;

    /**
     * Builds the element in doc without attaching it, so the caller must append the returned node.
     * makeFromXml matches children by name, so their order here does not matter when reading.
     */
    public Node toXml(Document doc) {
        final Element w = doc.createElement("warning");

        {
            final Element clear = doc.createElement("clear");
            clear.appendChild(doc.createTextNode(this.clear + ""));
            w.appendChild(clear);
        }

        {
            final Element imei = doc.createElement("imei");
            imei.appendChild(doc.createTextNode(this.imei + ""));
            w.appendChild(imei);
        }

        {
            final Element timeBegin = doc.createElement("timeBegin");
            timeBegin.appendChild(doc.createTextNode(this.timeBegin + ""));
            w.appendChild(timeBegin);
        }
        {
            final Element timeEnd = doc.createElement("timeEnd");
            timeEnd.appendChild(doc.createTextNode(this.timeEnd + ""));
            w.appendChild(timeEnd);
        }
        {
            final Element type = doc.createElement("type");
            type.appendChild(doc.createTextNode(this.type + ""));
            w.appendChild(type);
        }
        {
            // Text comes from string concatenation, so a null msg is written as the text "null".
            final Element msg = doc.createElement("msg");
            msg.appendChild(doc.createTextNode(this.msg + ""));
            w.appendChild(msg);
        }
        {
            final Element lat = doc.createElement("lat");
            // Writes the long from Double.doubleToLongBits instead of a decimal, and makeFromXml
            // restores the identical double with longBitsToDouble.
            lat.appendChild(doc.createTextNode(Double.doubleToLongBits(this.pos.latitude) + ""));
            w.appendChild(lat);
        }
        {
            final Element lon = doc.createElement("lon");
            lon.appendChild(doc.createTextNode(Double.doubleToLongBits(this.pos.longitude) + ""));
            w.appendChild(lon);
        }

        return w;
    }

    /**
     * Scans only the direct children by name and ignores unknown ones; a missing element keeps its
     * default (false, 0 or empty msg). A numeric element with no text makes getValue return "",
     * and the parse then throws NumberFormatException to the caller.
     */
    public static DevWrgInfo makeFromXml(Node n) {
        final NodeList nl = n.getChildNodes();

        boolean clear = false;
        String imei = null;
        long timeBegin = 0;
        long timeEnd = 0;
        int type = 0;
        String msg = "";
        long latBl = 0;
        long lonBl = 0;
        for(int i = 0; i < nl.getLength(); i++) {
            final Node c = nl.item(i);

            if(c.getNodeName().equals("clear")) {
                clear = Boolean.parseBoolean(getValue(c));
            } else if(c.getNodeName().equals("imei")) {
                imei = getValue(c);

            } else if(c.getNodeName().equals("timeBegin")) {
                timeBegin = Long.parseLong(getValue(c));
            } else if(c.getNodeName().equals("timeEnd")) {
                timeEnd = Long.parseLong(getValue(c));
            } else if(c.getNodeName().equals("type")) {
                type = Integer.parseInt(getValue(c));
            } else if(c.getNodeName().equals("msg")) {
                msg = getValue(c);
            } else if(c.getNodeName().equals("lat")) {
                latBl = Long.parseLong(getValue(c));
            } else if(c.getNodeName().equals("lon")) {
                lonBl = Long.parseLong(getValue(c));
            }
        }
        // A missing or empty imei yields null instead of a warning, so callers must check the
        // result.
        if(!TextUtils.isEmpty(imei)) {
            DevWrgInfo wrg = new DevWrgInfo(imei, new WarningInfo(type, timeBegin, timeEnd, new LatLng(Double.longBitsToDouble(latBl), Double.longBitsToDouble(lonBl)), msg));
            wrg.clear = clear;
            return wrg;
        }

        return null;
    }

    public static String getValue(Node child) {
        try {
            // Reads the text of the first child. For an element with no children, item(0) returns
            // null and the NullPointerException is caught below.
            return child.getChildNodes().item(0).getNodeValue();
        } catch(NullPointerException e) {
            Log.e("DROIDFLEETRIWLOGTAG", "DevWrgInfo::GetValue : value is null");
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Every failure path ends here with an empty string, never null.
        return "";
    }

}
