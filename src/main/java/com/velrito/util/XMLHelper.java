/*
 * Converts saved app settings between a MyGlobal object and an XML document, reading with a DOM
 * parser and writing with a default Transformer. Loading walks a Settings root that holds CurUser
 * and a Users list. Each User element becomes a UserSettings through parseSetting, which hands
 * devices, icons and check points to smaller readers. Saving builds the same tree through
 * settings2xml and its printDevice, printIcon and check2xml helpers, so the element names written
 * here are the ones the reader looks for. All state lives in the objects passed in; nothing is
 * kept between calls.
 */
package com.velrito.util;

import android.util.Log;

import com.velrito.struct.AccountInfo;
import com.velrito.struct.CheckPointInfo;
import com.velrito.struct.DevWrgInfo;
import com.velrito.struct.DevWrgList;
import com.velrito.struct.DeviceIcon;
import com.velrito.struct.MyDevice;
import com.velrito.struct.MyDeviceList;
import com.velrito.struct.MyGlobal;
import com.velrito.struct.MyMapPosition;
import com.velrito.struct.UserSettings;
import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Has only static members, so it keeps no per-call state of its own.
 */
public class XMLHelper {
	/**
	 * Written as SettingsVersion on every save; loadSettings accepts that element but never
	 * compares its value, so a file with any version number loads the same way.
	 */
	private static final int CURRENT_SETTINGS_VERSION = 1;

	/**
	 * Returns the text of a node's first child, or "" when the node has no children: item(0) then
	 * returns null, the call on it throws NullPointerException, and that is logged. Callers never
	 * get null but must treat "" as missing. The numeric parses that follow throw
	 * NumberFormatException on "", and their surrounding try blocks catch it.
	 */
	private static String getValue( Node node ){
		try {
			return( node.getChildNodes().item(0).getNodeValue() );
			}
		catch ( NullPointerException e ){
			Log.e("DROIDFLEETRIWLOGTAG", "XMLHelper::GetValue : value is null" );
			}
		catch( Exception e ){
			Log.e("DROIDFLEETRIWLOGTAG", "XMLHelper error", e );
			}
		return( "" );
		}

	/**
	 * Builds a MyDevice by matching child element names. Whitespace text nodes and unknown
	 * children match no branch and are ignored, and a repeated child overwrites the earlier value.
	 * Fields whose element is absent keep whatever the MyDevice constructor set.
	 */
	private static MyDevice readDevice( Node node ){
		NodeList nl = node.getChildNodes();
		MyDevice dev = new MyDevice();
		
		
		for( int i = 0; i < nl.getLength(); i++ ){
			Node cNode = nl.item(i);
			if( cNode.getNodeName().equals( "IMEI" ))
				dev.imei = getValue( cNode );
			else if( cNode.getNodeName().equals( "account_id" ))
				dev.account_id = getValue( cNode );
			else if( cNode.getNodeName().equals( "icon" ))
				readIcon( dev, cNode );
			else if( cNode.getNodeName().equals( "password" )){
				// A password element alone marks the device protected, even when its text is
				// empty. printDevice writes the element back only when protectDevice is set, so
				// the flag survives a save and reload.
				dev.psw = getValue( cNode );
				dev.protectDevice = true;
				}
			else if( cNode.getNodeName().equals( "number" ))
				dev.number = getValue( cNode );
			else if( cNode.getNodeName().equals( "checkPointTag" ))
				dev.checkPointTag = getValue( cNode );
			}
		return( dev );
		}
	
	/**
	 * Fills the device icon from successive item children by position. The first item goes to slot
	 * 1 and the second to slot 0, matching printIcon, which writes slot 1 before slot 0. A third
	 * or later item is logged and dropped, though setCustom has already run for it.
	 */
	private static void readIcon( MyDevice dev, Node node ){
		NodeList nl = node.getChildNodes();
		int idx = 0;
		for( int i = 0; i < nl.getLength(); i++ ){
			Node cNode = nl.item( i );
			if( cNode.getNodeName().equalsIgnoreCase( "item" )){
				String id = getValue( cNode );
				// Any item, even one with empty text, switches the icon to custom before its slot
				// is chosen.
				dev.icon.setCustom();
				switch( idx ){
					case 0:
						dev.icon.setIcon( 1, id );
						break;
					case 1:
						dev.icon.setIcon( 0, id );
						break;
					default:
						Log.e("DROIDFLEETRIWLOGTAG", "XMLHelper::Undefined icon item " + id );
						break;
					}
				idx++;
				}
			}
		}
	
	/**
	 * Always writes exactly two item children, in slot order 1 then 0, which is the positional
	 * order readIcon expects when reading them back.
	 */
	private static Element printIcon( Document doc, DeviceIcon icon ){
		Element rc = doc.createElement( "icon" );
		Element item1 = doc.createElement( "item" );
		Element item2 = doc.createElement( "item" );
		
		item1.appendChild( doc.createTextNode( icon.getIconId( 1 )));
		item2.appendChild( doc.createTextNode( icon.getIconId( 0 )));
		
		rc.appendChild( item1 );
		rc.appendChild( item2 );
		return( rc );
		}
	
	/**
	 * Only IMEI is written unconditionally; the other children appear only when they carry data,
	 * so readDevice leaves the absent ones at their defaults on reload. An empty IMEI is still
	 * written here, but parseSetting drops such devices when loading.
	 */
	private static Element printDevice( Document doc, MyDevice dev ) {
		// create device element
		Element rc = doc.createElement( "device" );
		addElement( rc, doc, "IMEI", dev.imei );
        if( dev.account_id != null && dev.account_id.length() > 0 )
    		addElement( rc, doc, "account_id", dev.account_id );
        if( !dev.icon.isDefault())
        	rc.appendChild( printIcon( doc, dev.icon ));
		if( dev.protectDevice )
			addElement( rc, doc, "password", dev.psw );
		if( dev.number.length() > 0 )
			addElement( rc, doc, "number", dev.number );
		if( dev.checkPointTag != null && dev.checkPointTag.length() > 0 )
			addElement( rc, doc, "checkPointTag", dev.checkPointTag );
		return rc;
		}
	
	/**
	 * Parses a whole settings stream into a new MyGlobal. Returns null when the root element is
	 * not Settings or when any step throws, including a non-numeric CurUser. A User element that
	 * fails to parse is skipped without failing the whole load.
	 */
	public static MyGlobal loadSettings(InputStream in){
		MyGlobal rc = new MyGlobal();
		rc.clearUsers();
		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// Asks the parser to reject any document that contains a DOCTYPE declaration. A
				// parser that does not know this feature throws ParserConfigurationException; that
				// is ignored, so parsing goes ahead with default settings.
				dbf.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
				}
			catch( ParserConfigurationException e ){
				// feature not supported by this parser
				}
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse( in );
			// Merges adjacent text nodes, so getValue, which reads only the first child, sees a
			// value split across several text nodes as one string.
			doc.getDocumentElement().normalize();
			Node rootNode = doc.getFirstChild();
			if( rootNode == null || !rootNode.getNodeName().equals( "Settings" ))
				return( null );
			NodeList nl = rootNode.getChildNodes();
			
			// Stays -1 when the file has no CurUser element, and -1 is then what setCurUser
			// receives.
			int curUser = -1;
			for( int i = 0; i < nl.getLength(); i++ ){
				Node cNode = nl.item( i );
				if( cNode.getNodeName().equals( "CurUser" ))
					curUser = Integer.parseInt( getValue( cNode ));
				else if( cNode.getNodeName().equals( "Users" )){
					NodeList nl2 = cNode.getChildNodes();
					for( int i2 = 0; i2 < nl2.getLength(); i2++ ){
						// Reusing cNode here does not disturb the outer loop, which fetches
						// nl.item(i) afresh on each pass.
						cNode = nl2.item( i2 );
						if( cNode.getNodeName().equals( "User" )){
							UserSettings us = parseSetting( cNode );
							if( us != null )
								rc.addUser( us );
							}
						}
					}
				else if( cNode.getNodeName().equals( "SettingsVersion" )){
					}
				}
			// The has-settings flag is set when the saved current user can be selected, or failing
			// that when resetUser succeeds. If both return false, the MyGlobal is still returned,
			// without the flag.
			if( rc.setCurUser( curUser ))
				rc.setHasSettingsFlag( true );
			else if( rc.resetUser())
				rc.setHasSettingsFlag( true );
			return( rc );
			}
		catch ( Exception e ){
			Log.e("DROIDFLEETRIWLOGTAG", "XMLHelper::loadSettings error", e );
			}
		return( null );
		}
	
	/**
	 * Reads one User element into a UserSettings. Each numeric child is parsed in its own try
	 * block, so a malformed value is logged and leaves only that field at its default while the
	 * rest still load. Only an exception outside those blocks returns null. Flags use
	 * Boolean.parseBoolean, which gives false for any text other than true in any letter case
	 * instead of throwing.
	 */
	private static UserSettings parseSetting(Node node) {
		UserSettings us = new UserSettings();
		try {
			NodeList nl = node.getChildNodes();
			for( int i = 0; i < nl.getLength(); i++ ){
				Node cNode = nl.item( i );
				if( cNode.getNodeName().equals( "login" ))
					us.setLogin( getValue( cNode ));
				else if( cNode.getNodeName().equals( "password" ))
					us.setPassword( getValue( cNode ));
				else if( cNode.getNodeName().equals( "refreshToken" ))
					us.setRefreshToken( getValue( cNode ));
				else if( cNode.getNodeName().equals( "maxSpeed" )){
					try {
						us.setMaxSpeed( Integer.parseInt( getValue( cNode )));
						}
					catch( Exception e ){
						Log.e("DROIDFLEETRIWLOGTAG", "XMLHelper error", e );
						}
					}
				else if( cNode.getNodeName().equals( "map" )){
					try {
						us.setMapType( Integer.parseInt( getValue( cNode )));
						}
					catch ( Exception e ){
						Log.e("DROIDFLEETRIWLOGTAG", "XMLHelper error", e );
						}
					}
				else if( cNode.getNodeName().equals( "params" )){
					// Missing or unparsable latitude, longitude or zoom fall back to 0, 0 and 1.0,
					// so a params element with no children gives position 0,0 at zoom 1.
					float lat = 0;
					float lon = 0;
					float zoom = 1.0f;
					NodeList nl2 = cNode.getChildNodes();
					for( int i2 = 0; i2 < nl2.getLength(); i2++ ){
						Node cNode2 = nl2.item( i2 );
						if( cNode2.getNodeName().equals( "latitude" )){
							try {
								lat = Float.parseFloat( getValue( cNode2 ));
								}
							catch( Exception e ){
								Log.e("DROIDFLEETRIWLOGTAG", "XMLHelper error", e );
								}
							}
						if( cNode2.getNodeName().equals( "longitude" )){
							try {
								lon = Float.parseFloat( getValue( cNode2 ));
								}
							catch( Exception e ){
								Log.e("DROIDFLEETRIWLOGTAG", "XMLHelper error", e );
								}
							}
						if( cNode2.getNodeName().equals( "zoom" )){
							try {
								zoom = Float.parseFloat( getValue( cNode2 ));
								}
							catch( Exception e ){
								Log.e("DROIDFLEETRIWLOGTAG", "XMLHelper error", e );
								}
							}
						}
					LatLng pos = new LatLng( lat, lon );
					us.setMapPosition( new MyMapPosition( pos, zoom ));
					}
				else if( cNode.getNodeName().equals( "LocarusID" )){
					try {
						us.setFlag( UserSettings.FLAG_LOCARUS_ID, Boolean.parseBoolean( getValue( cNode )));
						}
					catch( Exception e ){
						Log.e("DROIDFLEETRIWLOGTAG", "XMLHelper error", e );
						}
					}
				else if( cNode.getNodeName().equals( "ShowDeviceTitle" )){
					try {
						us.setFlag( UserSettings.FLAG_SHOW_DEV_TITLE, Boolean.parseBoolean( getValue( cNode )));
						}
					catch( Exception e ){
						Log.e("DROIDFLEETRIWLOGTAG", "XMLHelper error", e );
						}
					}
				else if( cNode.getNodeName().equals( "TrackShowStop" )){
					try {
						us.setFlag( UserSettings.FLAG_TRACK_SHOW_STOP, Boolean.parseBoolean( getValue( cNode )));
						}
					catch( Exception e ){
						Log.e("DROIDFLEETRIWLOGTAG", "XMLHelper error", e );
						}
					}
				else if( cNode.getNodeName().equals( "DisableDisplayDev" )){
					try {
						us.setFlag( UserSettings.FLAG_SHOW_DEVICES_ON_TRACK, Boolean.parseBoolean( getValue( cNode )));
						}
					catch( Exception e ){
						Log.e("DROIDFLEETRIWLOGTAG", "XMLHelper error", e );
						}
					}
				else if( cNode.getNodeName().equals( "StartStopPoint" )){
					try {
						us.setFlag( UserSettings.FLAG_START_STOP_POINTS_SHOW, Boolean.parseBoolean( getValue( cNode )));
						}
					catch( Exception e ){
						Log.e("DROIDFLEETRIWLOGTAG", "XMLHelper error", e );
						}
					}
				else if( cNode.getNodeName().equals( "TrackShowWrg" )){
					try {
						us.setFlag( UserSettings.FLAG_TRACK_SHOW_WRG, Boolean.parseBoolean( getValue( cNode )));
						}
					catch( Exception e ){
						Log.e("DROIDFLEETRIWLOGTAG", "XMLHelper error", e );
						}
					}
				else if( cNode.getNodeName().equals( "TrackShowCheck" )){
					try {
						us.setFlag( UserSettings.FLAG_TRACK_SHOW_CHECK, Boolean.parseBoolean( getValue( cNode )));
						}
					catch( Exception e ){
						Log.e("DROIDFLEETRIWLOGTAG", "XMLHelper error", e );
						}
					}
				else if( cNode.getNodeName().equals( "TrackShowPanel" )){
					try {
						us.setFlag( UserSettings.FLAG_TRACK_SHOW_PANEL, Boolean.parseBoolean( getValue( cNode )));
						}
					catch( Exception e ){
						Log.e("DROIDFLEETRIWLOGTAG", "XMLHelper error", e );
						}
					}
				else if( cNode.getNodeName().equals( "DisableSleepMode" )){
					try {
						us.setFlag( UserSettings.FLAG_SLEEPMODE, Boolean.parseBoolean( getValue( cNode )));
						}
					catch( Exception e ){
						Log.e("DROIDFLEETRIWLOGTAG", "XMLHelper error", e );
						}
					}
				else if( cNode.getNodeName().equals( "DevWrgMonitorEnable" )){
					try {
						us.setFlag( UserSettings.FLAG_DEV_WRG_MONITOR_ENABLE, Boolean.parseBoolean( getValue( cNode )));
						}
					catch( Exception e ){
						Log.e("DROIDFLEETRIWLOGTAG", "XMLHelper error", e );
						}
					}
				else if( cNode.getNodeName().equals( "DevWrgLastCheck" )){
					try {
						us.setWrgLastCheck( Long.parseLong( getValue( cNode )));
						}
					catch( Exception e ){
						Log.e("DROIDFLEETRIWLOGTAG", "XMLHelper error", e );
						}
					}
				else if( cNode.getNodeName().equals( "DevWrgCheckPeriod" )){
					try {
						us.setWrgCheckPeriod( Long.parseLong( getValue( cNode )));
						}
					catch( Exception e ){
						Log.e("DROIDFLEETRIWLOGTAG", "XMLHelper error", e );
						}
					}
				else if( cNode.getNodeName().equals( "DevWrgCheckFilter" )){
					try {
						us.setWrgCheckFilters( Integer.parseInt( getValue( cNode )));
						}
					catch( Exception e ){
						Log.e("DROIDFLEETRIWLOGTAG", "XMLHelper error", e );
						}
					}
				else if( cNode.getNodeName().equals( "autorefresh" )){
					// Accepts three forms. The text true gives a 1000 ms interval, false turns the
					// flag off, and a number is a level code written by settings2xml: for example
					// 3 maps to 30000 ms, while 1 or 7 map to 5000 ms. Any other non-numeric text
					// is logged and turns the flag off.
					String t = getValue( cNode );
					if( t.equals( "true" )){
						us.setFlag( UserSettings.FLAG_AUTOREFRESH, true );
						us.setAutoRefreshTime( 1000 );
						}
					else if( t.equals( "false" )){
						us.setFlag( UserSettings.FLAG_AUTOREFRESH, false );
						}
					else {
						try {
							int v = Integer.parseInt( t );
							us.setFlag( UserSettings.FLAG_AUTOREFRESH, true );
							int interval;
							switch( v ){
								case 5:
									interval = 60000;
									break;
								case 4:
									interval = 45000;
									break;
								case 3:
									interval = 30000;
									break;
								case 2:
									interval = 15000;
									break;
								default:
									interval = 5000;
									break;
								}
							us.setAutoRefreshTime( interval );
							}
						catch (Exception  e ){
							Log.e("DROIDFLEETRIWLOGTAG", "XMLHelper error", e );
							us.setFlag( UserSettings.FLAG_AUTOREFRESH, false );
							}
						}
					}
				else if( cNode.getNodeName().equals( "devices" )){
					NodeList nl2 = cNode.getChildNodes();
					for( int i2 = 0; i2 < nl2.getLength(); i2++ ){
						Node cNode2 = nl2.item( i2 );
						if( !cNode2.getNodeName().equals( "device" ))
							continue;
						// Devices without an IMEI are dropped; makeName runs on each kept device
						// before it is added to the list.
						MyDeviceList dl = us.getDeviceList();
						MyDevice dev = readDevice( cNode2 );
						if( dev.imei.length() > 0 ){
							dev.makeName();
							dl.add( dev );	// add object to List
							}
						}
					}
				else if( cNode.getNodeName().equals( "checkPoints" )){
					NodeList nl2 = cNode.getChildNodes();
					for( int i2 = 0; i2 < nl2.getLength(); i2++ ){
						Node cNode2 = nl2.item( i2 );
						if( !cNode2.getNodeName().equals( "checks" ))
							continue;
						// parse checks
						String tag = null;
						List<CheckPointInfo> checks = null;
						NodeList nl3 = cNode2.getChildNodes();
						for( int i3 = 0; i3 < nl3.getLength(); i3++ ){
							Node cNode3 = nl3.item( i3 );
							// If a checks element has several data or check children, the last one
							// wins. readCheckList collects the check children of whichever node it
							// is given.
							if( cNode3.getNodeName().equals( "data" ) || cNode3.getNodeName().equals( "check" ))
								checks = readCheckList( cNode3 );
							if( cNode3.getNodeName().equals( "tag" ))
								tag = getValue( cNode3 );
							}
						// Needs both a tag and a list. readCheckList returns an empty list, never
						// null, so a tag with an empty data element still stores an empty set for
						// that tag.
						if( tag != null && checks != null )
							us.setCheckPoints( tag, checks );
						}
					}
				else if( cNode.getNodeName().equals( "DeviceWarnings" )) {
					NodeList nl2 = cNode.getChildNodes();
					DevWrgList dwl = us.getDevWarnings();
					for( int i2 = 0; i2 < nl2.getLength(); i2++ ){
						Node cNode2 = nl2.item( i2 );
						if( !cNode2.getNodeName().equals( "warning" ))
							continue;
						// Warnings that DevWrgInfo cannot build come back as null and are skipped.
						DevWrgInfo info = DevWrgInfo.makeFromXml( cNode2 );
						if( info != null )
								dwl.add( info );
						}
					} else if (cNode.getNodeName().equals("ExtraFunctions")) {
					try {
						// Splits comma-separated names and skips the empty pieces left by leading
						// or doubled commas or by empty text, so an empty element adds nothing.
						String[] efn = getValue(cNode).split(",");
						for (String fn : efn) {
							if (fn.length() > 0)
								us.addExtraFunction(fn);
							}
						} catch (Exception e ){
						Log.e("DROIDFLEETRIWLOGTAG", "XMLHelper error", e );
						}
					}
				}
			// Runs after the loop so the warnings are filtered against the full device list,
			// whichever order devices and DeviceWarnings appear in the file.
			us.getDevWarnings().filter( us.getDeviceList());
			us.normalize();
			}
		catch( Exception e ){
			// Any failure here drops the whole user: the null return makes loadSettings skip this
			// User element.
			e.printStackTrace();
			return( null );
			}
		return( us );
		}

	/**
	 * Returns a list, possibly empty, of every check child that readCheck could parse; failed
	 * entries are skipped and never stored as nulls. The parameter is reused as the loop variable
	 * once its children have been taken.
	 */
	private static List<CheckPointInfo> readCheckList(Node cNode) {
		NodeList nl = cNode.getChildNodes();
		List<CheckPointInfo> rc = new ArrayList<CheckPointInfo>();
		for( int i = 0; i < nl.getLength(); i++ ){
			cNode = nl.item( i );
			if( cNode.getNodeName().equals( "check" )){
				CheckPointInfo info = readCheck( cNode );
				if( info != null )
					rc.add( info );
				}
			}
		return( rc );
		}

	/**
	 * Coordinates go through the double overload of addElement, and readCheck parses them back
	 * with Double.parseDouble.
	 */
	private static Element check2xml( Document doc, CheckPointInfo cp ) {
		Element rc = doc.createElement( "check" );
		addElement( rc, doc, "name", cp.name );
		addElement( rc, doc, "addr", cp.addr );
		addElement( rc, doc, "lat", cp.coords.latitude );
		addElement( rc, doc, "lon", cp.coords.longitude );
		return( rc );
		}
	
	/**
	 * Returns null when a lat or lon text cannot be parsed, so one bad number drops the whole
	 * check point. coords is set only when both lat and lon were present; with just one of them
	 * the check keeps the coords CheckPointInfo starts with. Name and address are trimmed.
	 */
	private static CheckPointInfo readCheck(Node cNode) {
		CheckPointInfo rc = new CheckPointInfo();
		
		double lat = 0;
		double lon = 0;
		boolean haveLat = false;
		boolean haveLon = false;
		NodeList nl = cNode.getChildNodes();
		try {
			for( int i = 0; i < nl.getLength(); i++ ){
				Node cNode2 = nl.item(i);
				if( cNode2.getNodeName().equals( "lat" )){
					lat = Double.parseDouble( getValue( cNode2 ));
					haveLat = true;
					}
				else if( cNode2.getNodeName().equals( "lon" )){
					lon = Double.parseDouble( getValue( cNode2 ));
					haveLon = true;
					}
				else if( cNode2.getNodeName().equals( "name" )){
					rc.name = getValue( cNode2 ).trim();
					}
				else if( cNode2.getNodeName().equals( "addr" )){
					rc.addr = getValue( cNode2 ).trim();
					}
				}
			if( haveLat && haveLon )
				rc.coords = new LatLng( lat, lon );
			}
		catch ( Exception e ){
			Log.e("DROIDFLEETRIWLOGTAG", "XMLHelper error", e );
			rc = null;
			}
		return( rc );
		}

	/**
	 * Builds a fresh document with SettingsVersion, CurUser and one User per entry of the settings
	 * iterator, then serializes it to out with a default Transformer. Returns false on parser
	 * configuration errors and on transformer or output errors; other runtime exceptions from
	 * settings2xml propagate. The stream is not closed here, so the caller owns it.
	 */
	public static boolean saveSettings(OutputStream out, MyGlobal mg) {
		Iterator<UserSettings> uit = mg.getSettingsIterator();
		Document doc;
		try {
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// root elements
			doc = docBuilder.newDocument();
			Element rootElement = doc.createElement( "Settings" );
			doc.appendChild( rootElement );
			addElement( rootElement, doc, "SettingsVersion", CURRENT_SETTINGS_VERSION );
			addElement( rootElement, doc, "CurUser", mg.getCurUser());
			Element usersRoot = doc.createElement( "Users" );
			rootElement.appendChild(usersRoot);
			while( uit.hasNext()){
				Element user = settings2xml( uit.next(), doc );
				usersRoot.appendChild( user );
				}
			// write the content into xml file
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult( out );

			transformer.transform(source, result);
			}
		catch( ParserConfigurationException pce ){
			pce.printStackTrace();
			return( false );
			}
		catch( TransformerException tfe ){
			tfe.printStackTrace();
			return( false );
			}
		return( true );
		}
	
	/**
	 * Serializes one UserSettings using the element names and value forms parseSetting reads:
	 * flags as true or false, numbers in decimal, the auto-refresh interval as a level code and
	 * extra functions joined by commas.
	 */
	private static Element settings2xml( UserSettings us, Document doc ){
		// create User element
		Element rc = doc.createElement( "User" );
		AccountInfo ai = us.getAccauntInfo();
		MyMapPosition mp = us.getMapPosition();
		addElement( rc, doc, "login", ai.login );
		addElement( rc, doc, "password", ai.psw );
		// The refresh token is written only when FLAG_LOCARUS_ID is set and a token exists, so clearing
		// that flag drops the token on the next save.
		if( us.getFlag( UserSettings.FLAG_LOCARUS_ID ) && us.getRefreshToken() != null )
			addElement( rc, doc, "refreshToken", us.getRefreshToken());
		addElement( rc, doc, "map", us.getMapType());
		addElement( rc, doc, "maxSpeed", us.getMaxSpeed());
		// position elements
		Element ps = doc.createElement( "params" );
		rc.appendChild( ps );
		addElement( ps, doc, "latitude", mp.pos.latitude );
		addElement( ps, doc, "longitude", mp.pos.longitude );
		addElement( ps, doc, "zoom", mp.zoom );
		// flags
		// auto refresh
		Element arf = doc.createElement( "autorefresh" );
		// Only a level code or the text false is ever written here. An interval of 1000 ms falls
		// to the default level 1, so a value loaded from true is saved as 1 and reads back as 5000
		// ms.
		if( us.getFlag( UserSettings.FLAG_AUTOREFRESH )){
			int ini = us.getAutoRefreshTime();
			switch( ini ){
				case 60000:
					ini = 5;
					break;
				case 45000:
					ini = 4;
					break;
				case 30000:
					ini = 3;
					break;
				case 15000:
					ini = 2;
					break;
				default:
					ini = 1;
					break;
				}
			arf.appendChild( doc.createTextNode( ini + "" ));
			}
		else {
			// not activated
			arf.appendChild( doc.createTextNode( "false" ));
			}
		rc.appendChild( arf );
		// other flags
		addElement( rc, doc, "DisableSleepMode", us.getFlag( UserSettings.FLAG_SLEEPMODE ));
		addElement( rc, doc, "ShowDeviceTitle", us.getFlag( UserSettings.FLAG_SHOW_DEV_TITLE ));
		addElement( rc, doc, "TrackShowStop", us.getFlag( UserSettings.FLAG_TRACK_SHOW_STOP ));
		addElement( rc, doc, "DisableDisplayDev", us.getFlag( UserSettings.FLAG_SHOW_DEVICES_ON_TRACK ));
		addElement( rc, doc, "StartStopPoint", us.getFlag( UserSettings.FLAG_START_STOP_POINTS_SHOW ));
		addElement( rc, doc, "TrackShowWrg", us.getFlag( UserSettings.FLAG_TRACK_SHOW_WRG ));
		addElement( rc, doc, "TrackShowCheck", us.getFlag( UserSettings.FLAG_TRACK_SHOW_CHECK ));
		addElement( rc, doc, "TrackShowPanel", us.getFlag( UserSettings.FLAG_TRACK_SHOW_PANEL ));
		addElement( rc, doc, "LocarusID", us.getFlag( UserSettings.FLAG_LOCARUS_ID ));
		addElement( rc, doc, "DevWrgMonitorEnable", us.getFlag( UserSettings.FLAG_DEV_WRG_MONITOR_ENABLE ));
		addElement( rc, doc, "DevWrgLastCheck", us.getWrgLastCheck());
		addElement( rc, doc, "DevWrgCheckPeriod", us.getWrgCheckPeriod());
		addElement( rc, doc, "DevWrgCheckFilter", us.getWrgCheckFilters());
		// Joins names with commas and no trailing separator, so a and b give a,b. An empty set
		// writes an element with empty text, which the reader turns into no functions.
		String sEfl = "";
		for (String fn : us.getExtraFunctions()) {
			if (sEfl.length() > 0) sEfl += ",";
			sEfl += fn;
			}
		addElement( rc, doc, "ExtraFunctions", sEfl);
		
		Element devices = doc.createElement( "devices" );
		rc.appendChild( devices );
		MyDeviceList dl = us.getDeviceList();
		for( int i = 0; i < dl.size(); i++ ){
			Element dev = printDevice( doc, dl.get( i ));
			devices.appendChild( dev );
			}
		Element checkPointsElement = doc.createElement( "checkPoints" );
		rc.appendChild( checkPointsElement );
		// Each tag becomes a checks element with a tag child and a data child holding its check
		// elements, the data form parseSetting accepts.
		for( String tag : us.getCheckTags()){
			Element checks = doc.createElement( "checks" );
			addElement( checks, doc, "tag", tag );
			Element data = doc.createElement( "data" );
			for( int i = 0, sz = us.getCheckSize(tag); i < sz; i++ ){
				data.appendChild( check2xml( doc, us.getCheck( tag, i)));
			}
			checks.appendChild( data );
			checkPointsElement.appendChild( checks );
			}
		DevWrgList wrgl = us.getDevWarnings();
		Element warnings = doc.createElement( "DeviceWarnings" );
		// Adds one child per entry returned by copy(); the warning elements themselves come from
		// DevWrgInfo.toXml.
		for( DevWrgInfo info : wrgl.copy())
			warnings.appendChild( info.toXml(doc));
		rc.appendChild( warnings );
		
		return( rc );
		}

	/**
	 * Base form behind the other overloads: creates the child with one text node and appends it to
	 * the parent, so the order of calls sets the element order in the file.
	 */
	private static void addElement( Element xmlParent, Document doc, String subElement, String value ){
		Element element = doc.createElement( subElement );
		element.appendChild( doc.createTextNode( value ));
		xmlParent.appendChild( element );
		}

	/**
	 * Numbers and booleans become text by string concatenation, giving decimal digits or
	 * true/false, the forms parseSetting reads back with Integer, Long and Boolean parsing.
	 */
	private static void addElement( Element xmlParent, Document doc, String subElement, int value ){
		addElement( xmlParent, doc, subElement, value + "" );
		}

	private static void addElement( Element xmlParent, Document doc, String subElement, long value ){
		addElement( xmlParent, doc, subElement, value + "" );
		}
	
	private static void addElement( Element xmlParent, Document doc, String subElement, boolean value ){
		addElement( xmlParent, doc, subElement, value + "" );
		}
	
	/**
	 * A double such as 55.75 becomes 55.75, while very small or large values use Java's exponent
	 * form, such as 1.0E-4, which Float.parseFloat and Double.parseDouble also accept.
	 */
	private static void addElement( Element xmlParent, Document doc, String subElement, double value ){
		addElement( xmlParent, doc, subElement, value + "" );
		}
}
