/*
 * Wraps one Smack XMPP connection and a few HTTP JSON endpoints behind a lazily created singleton
 * for an Android app. The four-argument getInstance picks the production or staging host. connect
 * then builds a TCP connection, registers the custom IQ and extension parsers, and routes every
 * Message, Presence and IQ to the caller's listener; performLogin must follow once username and
 * password are set. Requests go out as hand-built IQ packets, while user listing, user creation
 * and profile loading run in AsyncTasks that fetch JSON and report to callbacks held in fields.
 * Smack lifecycle events and send failures are forwarded to an optional ConnectionErrorCallback.
 */
package com.cymetix.android_api;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.security.sasl.SaslException;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.AlreadyLoggedInException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Type;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Main class for the Cymetix API.
 * </p>
 * <p>
 * Implements the singleton pattern. To obtain an instance of this class, use
 * the <code>getInstance()</code> and
 * <code>getInstance(String api_key, String secret, boolean production)</code>.
 * </p>
 */
public class CymetixAPI  implements ConnectionListener {
	
	public static final String PRESENCE_STATUS_USER_UPDATED = "USER_UPDATED";
	public static final String PRESENCE_STATUS_LOGGED_OUT = "LOGGED_OUT";
	public static final String PRESENCE_STATUS_MOVE_IN_SIGHT = "MOVE_IN_SIGHT";
	public static final String PRESENCE_STATUS_USER_MOVE_OUT_OF_SIGHT = "MOVE_OUT_OF_SIGHT";
	public static final String COMPOSING_TYPE_TYPING = "TYPING";
	public static final String COMPOSING_TYPE_SPEAKING = "SPEAKING";
	
	private static final String AUDIO_PATH = "audiomessages";
	private static final String STAGE_SERVER = "stage.cymetix.com";
	private static final String PROD_SERVER = "www.cymetix.com";
	/**
	 * Client port passed to ConnectionConfiguration in connect; 5222 is the usual XMPP client
	 * port.
	 */
	private static final int PORT = 5222;
	
	/**
	 * Milliseconds; connect passes it to SmackConfiguration, a static default that applies to
	 * every connection made in the process, not just this one.
	 */
	private static final int packetReplyTimeout = 2500;
	/**
	 * Only returned by getServerUploadPort; no socket in this class uses it.
	 */
	private static final int PORT_UPLOAD = 50005;
	/**
	 * Overwritten by the constructor, so the initial value is never seen through the singleton.
	 */
	boolean production = true;
	String api_key = null;
    String secret = null;
    /**
     * Set once in the constructor; every JID suffix, HTTP URL host and the XMPP service name in
     * connect are built from it.
     */
    String server = "";
    /**
     * Sent as the clientid attribute of every set_location IQ; setClientId changes what later
     * updates report.
     */
    String clientId = "Cymetix Android API";
    /**
     * indicates if composing event was sent 
     */
    boolean composingSent = false;
    final String ALL_CYMETIX_USERS_URL = "/plugins/cymetixQuery/beamsterquery";
	/**
	 * Used as the login name in performLogin and as the username attribute and sender JID of most
	 * IQs, so it must be set before connect and login.
	 */
	private String username = "";
    private String password = "";
    /**
     * Only held for the getter and setter; no request built here reads it.
     */
    private Locale locale = Locale.ENGLISH;
    /**
     * Kept for performLogin, which reads the device ID through its content resolver.
     */
    private Context context = null;
    
    // callbacks
    LoadAllUsersCallback myLoadAllUsersCallback = null;
    CreateUserCallback myCreateUserCallback = null;
    GetProfileCallback myGetProfileCallback = null;
    /**
     * Optional; every use is null-checked, so leaving it unset silences send failures and
     * lifecycle events.
     */
    ConnectionErrorCallback myConnectionErrorCallback = null;
    
	/**
	 * Constructor of this singleton class
	 * 
	 * @param myContext
	 *            Android context of the application.
	 * @param api_key
	 *            API key of the application
	 * @param secret
	 *            Secret for the application
	 * @param production
	 *            Indicates if Cymetix is used for development/testing or
	 *            production.
	 * @throws CymetixSecurityException
	 *             security/authorization exception
	 */
    private CymetixAPI(Context myContext, String api_key, String secret, boolean production) throws CymetixSecurityException {
        context = myContext;
        this.api_key = api_key;
        this.secret = secret;
        this.production = production;
        // Only chooses the host; no network work happens until connect.
        if(this.production) {
            server = PROD_SERVER;
        }
        else {
            server = STAGE_SERVER;
        }
    }
	
	public void setStatus(boolean available, String status){
		// With no recipient set, the server handles the presence as a broadcast of the user's own
		// availability; connect must have run first because connection is dereferenced without a
		// check.
		Presence presence = new Presence(available ? Type.available : Type.unavailable);
	    presence.setStatus(status);
	    try {
			connection.sendPacket(presence);
		} catch (NotConnectedException e) {
			if(myConnectionErrorCallback != null) {
				myConnectionErrorCallback.connectionClosedOnError(e);
			}
		}
	}
	
	public void sendPresence(Type type) {
	    Presence presence = new Presence(type);
	    // Unlike setStatus, this presence is addressed to a fixed chat JID on a subdomain of the
	    // chosen host.
	    presence.setTo("chat@cymetix." + server);
	    try {
			connection.sendPacket(presence);
		} catch (NotConnectedException e) {
			if(myConnectionErrorCallback != null) {
				myConnectionErrorCallback.connectionClosedOnError(e);
			}
		}
	}
	
	public boolean isConnected() {
				
		// False both before connect has ever run and after the connection drops.
		if(connection != null) {
			if(connection.isConnected()) {
				return true;
			}
		}

		return false;
	}

	public boolean isAuthenticated() {
		
		if(connection != null) {
			if(connection.isAuthenticated()) {
				return true;
			}
		}

		return false;
	}
	
	public void destroy(){
		// Only disconnects; the singleton and its fields stay, and a later connect builds a new
		// connection object.
		if(connection != null){
			if(connection.isConnected()){
				try {
					connection.disconnect();
				} catch (NotConnectedException e) {
					Log.e("CYMETIX", "destroy: " + e.getMessage());
				}
			}
		}
	}
	
	public void sendMessage(String toJid, String name, String pictureUrl, String fbFriends, String body, double lat, double lon, boolean composing, String composingType) throws XMPPException, IllegalStateException {
		// Requires a live, authenticated connection; otherwise nothing is sent and the error
		// callback gets a plain Exception.
		if(connection != null && connection.isConnected() && connection.isAuthenticated()) {
			if(composing) {
				// Example: the first composing call sends a composing notice and sets the flag;
				// further composing calls return here until a real message clears it.
				if(composingSent) {
					// composing is sent once
					return;
				}
			}
			// toJid is only the local part; the host is appended here, so "bob" becomes
			// bob@<server>.
			Message message = new Message(toJid + "@" + server, Message.Type.chat);
			// Sender details travel as Jive properties on every message, composing notices
			// included; lat and lon are added as doubles, not strings.
			JivePropertiesManager.addProperty(message, "username", username);
			JivePropertiesManager.addProperty(message, "name", name);
			JivePropertiesManager.addProperty(message, "pictureUrl", pictureUrl);
			JivePropertiesManager.addProperty(message, "fbfriends", fbFriends);
			JivePropertiesManager.addProperty(message, "lat", lat);
			JivePropertiesManager.addProperty(message, "lon", lon);
			JivePropertiesManager.addProperty(message, "composingType", composingType);
			if(composing) {
				// the composing state is sent only once until the next message
	            message.addExtension(new ChatStateExtension(ChatState.composing));
	            composingSent = true;
			}
			else {
				// Only real messages carry a body, paired with the active chat state; composing
				// notices have none.
				message.setBody(body);
				message.addExtension(new ChatStateExtension(ChatState.active));
				composingSent = false;
			}
			try {
				connection.sendPacket(message);
			} catch (NotConnectedException e) {
				if(myConnectionErrorCallback != null) {
					myConnectionErrorCallback.connectionClosedOnError(e);
				}
			}
			Log.i("CYMETIX", "Message sent!");
		}
		else {
			if(myConnectionErrorCallback != null) {
				myConnectionErrorCallback.connectionClosedOnError(new Exception("Not connected or authenticated"));
			}
		}
	}

	public void createEntry( String user, String name ) throws Exception{
		// Adds the contact to the server roster with no groups (null); needs a connected,
		// logged-in connection.
		System.out.println(String.format("Creating entry for buddy '%1$s' with name %2$s", user, name ));
	    Roster roster = connection.getRoster();
	    roster.createEntry(user, name, null);
	}
	/**
	 * Rebuilt by every connect call.
	 */
	private ConnectionConfiguration config;
    private XMPPConnection connection;
    /**
     * Created by the first call of the four-argument getInstance; later calls ignore their
     * arguments and return the same object.
     */
    private static CymetixAPI instance;
    /**
     * Static; set in connected() and cleared by the close and failure handlers so the next connect
     * installs a fresh one.
     */
    private static PingManager mPingManager = null;
    
    /**
     * Loads Smack classes up front.
     */
    static {
        try {
            // Class.forName runs each class's static initialiser now, before connect creates a
            // connection, so anything those initialisers register is in place for it; failures are
            // only logged.
            Class.forName("org.jivesoftware.smack.ReconnectionManager");
        } catch (ClassNotFoundException ex) {
            Log.i("CYMETIX", "Class not initialized!");
        }

        try {
            Class.forName(ReconnectionManager.class.getName());
        } catch (ClassNotFoundException ex) {
            Log.i("CYMETIX", "Class not initialized!");
        }

        try {
            Class.forName(ServiceDiscoveryManager.class.getName());
        } catch (ClassNotFoundException ex) {
            Log.i("CYMETIX", "Class not initialized!");
        }
        instance = null;
    }
    
    public static CymetixAPI getInstance()  {
        // Returns null, not an exception, before the four-argument overload has run, so callers
        // must check.
        if (instance == null) {
        	Log.e("CYMETIX", "You have to call getInstance(String api_key, String secret, boolean production) first.");
            return null;
        }
        return instance;
    }

    /**
     * Gets the singleton instance of this class.
     * 
     * @param myContext
     *            Android context of the application.
     * @param api_key
     *            API key of the application
     * @param secret
     *            Secret for the application
     * @param production
     *            Indicates if Cymetix is used for development/testing or
     *            production.
     * @return the singleton instance
     * @throws CymetixSecurityException
     *             security/authorization exception
     */
    public static CymetixAPI getInstance(Context myContext, String api_key, String secret, boolean production) throws CymetixSecurityException {
        // Example: a first call with production=false fixes the staging host for the process; a
        // later call with true still returns the staging instance.
        if (instance == null) {
        	instance = new CymetixAPI(myContext, api_key, secret, production);
        }
        return instance;
    }
  
	public void connect(final CymetixPacketListener packetListener) throws CymetixSecurityException {
        try {
            // The order matters: timeout and providers are set before the connection exists, and
            // the packet listener is added only after connect succeeds.
            SmackConfiguration.setDefaultPacketReplyTimeout(packetReplyTimeout);
            config = new ConnectionConfiguration(server, PORT);
            // With SecurityMode.enabled, Smack uses TLS when the server offers it but does not
            // insist on it.
            config.setSecurityMode(SecurityMode.enabled);
            config.setReconnectionAllowed(true);
                     
            // ProviderManager is static, so these parsers are process-wide; each connect registers
            // them again under the same element and namespace keys, replacing the earlier
            // instances.
            ProviderManager.addIQProvider("items", "cymetix:iq:get_roster", new CymetixGetRosterIQProvider());
            ProviderManager.addIQProvider("items", "cymetix:iq:get_messages", new CymetixGetMessagesIQProvider());
            ProviderManager.addIQProvider("items", "cymetix:iq:set_location", new CymetixSetLocationIQProvider());
            // Registered as an extension provider, so this element is parsed when it appears
            // inside other stanzas rather than as an IQ child.
            ProviderManager.addExtensionProvider("items", "cymetix:iq:update_roster", new CymetixRosterPresenceProvider());
        	connection = new XMPPTCPConnection(config);
            try {
            	// Added before connect() so the connected() callback fires for this connection and
            	// installs the ping manager.
            	connection.addConnectionListener(this);
            	connection.connect();
            } catch (SmackException e) {
            	Log.e("CYMETIX", e.getMessage());
            	throw new CymetixSecurityException(e.getMessage());
    		} catch (IOException e) {
    			Log.e("CYMETIX", e.getMessage());
    			throw new CymetixSecurityException(e.getMessage());
            } 
            System.out.println("Connected: " + connection.isConnected());
            
            // The listener sees every stanza of these three kinds, including replies to the IQs
            // this class sends, and must sort them out itself.
            OrFilter filter = new OrFilter(new PacketTypeFilter(Message.class));
            filter.addFilter(new PacketTypeFilter(Presence.class));
            filter.addFilter(new PacketTypeFilter(IQ.class)); 
    		connection.addPacketListener(packetListener, filter);
        } catch (Exception xe) {
        	Log.e("CYMETIX", xe.getMessage());
        	throw new CymetixSecurityException(xe.getMessage());
        }
	}
	
		
	public void performLogin() throws CymetixSecurityException {
		// Does nothing and throws nothing when not connected, so a call before connect silently
		// skips login.
		if(connection != null && connection.isConnected()) {
			try {
				String resource = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
				// random suffix makes the resource differ on each login
				resource = username + "_" + (int)(Math.random()*1000);
				// Example: username "alice" yields a resource such as "alice_417"; the suffix
				// ranges over 0 to 999.
				connection.login(username, password, resource);
			} catch (XMPPException e) {
				throw new CymetixSecurityException(e);
			} catch (SaslException e) {
				throw new CymetixSecurityException(e);
			} catch (SmackException e) {
				// A repeated login returns normally; any other Smack failure becomes
				// CymetixSecurityException.
				if(e instanceof AlreadyLoggedInException) {
					// User is already logged in
				}
				else {
					throw new CymetixSecurityException(e);
				}
			} catch (IOException e) {
				throw new CymetixSecurityException(e);
			} 
		}
	}

	public boolean isProduction() {
		return production;
	}
	
	public XMPPConnection getConnection() {
		return connection;
	}

	/**
	 * The replacement gets none of the listeners connect adds and the old connection is not
	 * closed.
	 */
	public void setConnection(XMPPConnection connection) {
		this.connection = connection;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public String getServer() {
		return server;
	}
	
	public int getServerUploadPort() {
		return PORT_UPLOAD;
	}

	public String getAudioPath() {
		// Goes through the singleton rather than this; the result is the same object's host once
		// the instance exists.
		return "http://" + CymetixAPI.getInstance().getServer() + "/" + AUDIO_PATH + "/";
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}
	
	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	
	public void loadAllUsers(LoadAllUsersCallback callback) {
		// Stored before the task starts because DownloadUsersTask reports to the field, not to
		// this parameter.
		myLoadAllUsersCallback = callback;
		try {
			// The key and secret are sent in the query string; the task fetches on a background
			// thread and its result reaches the callback on the main thread.
			new DownloadUsersTask().execute(new URL("http://" + server + ALL_CYMETIX_USERS_URL + "?api_key=" + api_key+ "&secret=" + secret + "&format=json"));
		} catch (MalformedURLException e) {
			Log.e("CYMETIX", e.getMessage());
			// A malformed URL is reported synchronously, before this method returns.
			callback.onError("loadAllUsers: " + e.getMessage());
		}
	}
	
	/**
	 * The username and password parameters shadow the fields; creating a user does not change the
	 * credentials performLogin uses.
	 */
	public void createUser(String username, String password, CreateUserCallback callback) {
		myCreateUserCallback = callback;
		try {
			// Example: username "a b&c" is sent as "a+b%26c"; type=add selects account creation.
			new CreateUserTask().execute(new URL("http://" + server + "/plugins/cymetixUserService/beamsteruserservice?"
					+ "format=json&api_key=" + api_key+ "&secret=" + secret 
					+ "&username=" + urlEncode(username) + "&password=" + urlEncode(password) 
					+ "&type=add" ));
		} catch (UnsupportedEncodingException e) {
			Log.e("CYMETIX", e.getMessage());
			myCreateUserCallback.onError("createUser: " + e.getMessage());
		} catch (MalformedURLException e) {
			Log.e("CYMETIX", e.getMessage());
			myCreateUserCallback.onError("createUser: " + e.getMessage());
		}
	}
	
	public void getRoster(final double latitude, final double longitude) {
		// The query carries the field username and the coordinates; nothing waits for the reply,
		// which arrives through the listener from connect.
		IQ iqPacket = new IQ() {  
	    	@Override
	    	public String getChildElementXML() {  
	    		StringBuilder buf = new StringBuilder();  
	    		buf.append("<query xmlns=\"").append("cymetix:iq:beamroster").append("\" ");
	    		buf.append("username=\"").append(username).append("\" ");
	    		buf.append("iqtype=\"").append("get_roster").append("\" ");
	    		// Doubles are written with Double.toString, e.g. 48.1 as "48.1" but 0.0001 as
	    		// "1.0E-4".
	    		buf.append("latitude=\"").append(latitude).append("\" ");
	    		buf.append("longitude=\"").append(longitude).append("\">");
	    		buf.append("</query>");  
	    		return buf.toString();  
	    	}  
		};  		
		iqPacket.setFrom(username+"@"+server);
		iqPacket.setType(IQ.Type.GET);
		// A fixed ID, so concurrent get_roster requests share one ID and their replies cannot be
		// told apart by it.
		iqPacket.setPacketID("get_roster");
		try {
			connection.sendPacket(iqPacket);
		} catch (NotConnectedException e) {
			if(myConnectionErrorCallback != null) {
				myConnectionErrorCallback.connectionClosedOnError(e);
			}
		}		
	}
	
	public void getLastMessages(final double latitude, final double longitude) {	
		// Same request shape as getRoster; only iqtype and the fixed packet ID differ.
		IQ iqPacket = new IQ() {  
			@Override
			public String getChildElementXML() {  
				StringBuilder buf = new StringBuilder();  
				buf.append("<query xmlns=\"").append("cymetix:iq:beamroster").append("\" ");
				buf.append("username=\"").append(username).append("\" ");
				buf.append("iqtype=\"").append("get_messages").append("\" ");
				buf.append("latitude=\"").append(latitude).append("\" ");
				buf.append("longitude=\"").append(longitude).append("\">");
				buf.append("</query>");  
				return buf.toString();  
			}  
		};  		
		iqPacket.setFrom(username+"@"+server);
		iqPacket.setType(IQ.Type.GET);
		iqPacket.setPacketID("get_messages");
		try {
			connection.sendPacket(iqPacket);
		} catch (NotConnectedException e) {
			if(myConnectionErrorCallback != null) {
				myConnectionErrorCallback.connectionClosedOnError(e);
			}
		}
	}
	
	public void getProfile(final String idType, final String origId, final String fullName, final String gender, final String link, final String locale, 
			final String pictureUrl, final int privacy, final boolean showFbFriendsOnly, final boolean blockAllanonymousUsers,
			final boolean blockBeamedUsers, final boolean hideOnMap, final float locationBlurring, final String statusMessage, final String fbFriends) {
		// When not connected, the request is dropped after a log line and no callback is called.
		if(connection == null || !connection.isConnected()) {
			Log.e("CYMETIX", "getProfile - location is null");
		}
		else  {	
			IQ iqPacket = new IQ() {  
				@Override
				public String getChildElementXML() {  
					StringBuilder buf = new StringBuilder();  
					buf.append("<query xmlns=\"").append("cymetix:iq:beamroster").append("\" ");
					buf.append("username=\"").append(username).append("\" ");
					buf.append("iqtype=\"").append("get_profile").append("\" ");
					// Free-text values are escaped, e.g. Tom & "Jo" becomes Tom &amp;
					// &quot;Jo&quot;; a null value makes escapeXml return null, which
					// StringBuilder writes as the text "null".
					buf.append("idtype=\"").append(escapeXml(idType)).append("\" ");
					buf.append("origid=\"").append(escapeXml(origId)).append("\" ");
					buf.append("fullname=\"").append(escapeXml(fullName)).append("\" ");
					buf.append("gender=\"").append(escapeXml(gender)).append("\" ");
					buf.append("link=\"").append(escapeXml(link)).append("\" ");
					buf.append("locale=\"").append(escapeXml(locale)).append("\" ");
					buf.append("pictureurl=\"").append(escapeXml(pictureUrl)).append("\" ");
					buf.append("privacy=\"").append(privacy).append("\" ");
					// Booleans go out as "1" or "0", while privacy and locationBlurring are
					// written as numbers.
					buf.append("showfbfriendsonly=\"").append(showFbFriendsOnly ? "1" : "0").append("\" ");
					buf.append("blockallanonymoususers=\"").append(blockAllanonymousUsers ? "1" : "0").append("\" ");
					buf.append("blockbeamedusers=\"").append(blockBeamedUsers ? "1" : "0").append("\" ");
					buf.append("hideonmap=\"").append(hideOnMap ? "1" : "0").append("\" ");
					buf.append("locationblurring=\"").append(locationBlurring).append("\" ");
					buf.append("statusmessage=\"").append(escapeXml(statusMessage)).append("\" ");
					buf.append("fbfriends=\"").append(escapeXml(fbFriends)).append("\">");
					buf.append("</query>");  
					return buf.toString();  
				}  
			};  		
			iqPacket.setFrom(username+"@"+server);
			iqPacket.setType(IQ.Type.GET);
			// Logs the full request, friend list included, at debug level.
			Log.d("CYMETIX", "get_profile xml sent to server: " + iqPacket.toXML());
			try {
				connection.sendPacket(iqPacket);
			} catch (NotConnectedException e) {
				if(myConnectionErrorCallback != null) {
					myConnectionErrorCallback.connectionClosedOnError(e);
				}
			}
		}
	}

	/**
	 * Parameter order differs from the IQ overload: locale comes before link here. The request
	 * uses the username field rather than a parameter, and reports through GetProfileTask.
	 */
	public void getProfile(final String idType, final String origId, final String fullName, final String gender, final String locale,
			final String link, final String pictureurl, int privacy, boolean showFbFriendsOnly, boolean blockAllanonymousUsers,
			final boolean blockBeamedUsers, final boolean hideOnMap, final float locationBlurring, final String statusMessage, final String fbFriends, String token, GetProfileCallback callback) {
		myGetProfileCallback = callback;
		try {
			// fullName and fbFriends go straight to URLEncoder and must not be null; the others go
			// through urlEncode, where null turns into the text "null". radius=-1, an empty
			// nickname and update=true are fixed.
			new GetProfileTask().execute(new URL( "http://" + server + 
					"/plugins/cymetixBroadcast/createorloadprofile?format=json&username=" 
					+ urlEncode(username) + "&origid=" + urlEncode(origId) + "&fullname=" + URLEncoder.encode(fullName, "UTF-8") 
					+ "&gender=" + urlEncode(gender) + "&locale=" + urlEncode(locale)+ "&link=" + urlEncode(link) + 
					"&pictureurl=" + urlEncode(pictureurl) + 
					"&idtype=" + urlEncode(idType) + "&showfbfriendsonly=" + (showFbFriendsOnly ? "1" : "0") + "&blockallanonymoususers=" + (blockAllanonymousUsers ? "1" : "0") + "&blockbeamedusers=" + (blockBeamedUsers ? "1" : "0") + "&hideonmap=" + (hideOnMap ? "1" : "0") + "&privacy=" + privacy + 
					"&radius=-1&nickname=&locationblurring=" + locationBlurring + 
					"&update=true&statusmessage=" + urlEncode(statusMessage) + "&fbfriends=" + URLEncoder.encode(fbFriends, "UTF-8") + 
					"&token=" + urlEncode(token)));
		} catch (UnsupportedEncodingException e) {
			Log.e("CYMETIX", e.getMessage());
			myGetProfileCallback.onError("getProfile: " + e.getMessage());
		} catch (MalformedURLException e) {
			Log.e("CYMETIX", e.getMessage());
			myGetProfileCallback.onError("getProfile: " + e.getMessage());
		}
	}
	
	public void setProfile(final String userName, final String statusMessage, final String nickName, final int radius, 
			final String radiusUnit, final int privacy, final int showFbFriendsOnly, final int blockAllanonymousUsers, final int blockBeamedUsers,
			final int hideOnMap, final double locationBlurring, final String fbFriends, final boolean update) {
		IQ iqPacket = new IQ() {  
			@Override
			public String getChildElementXML() {  
				StringBuilder buf = new StringBuilder();  
				buf.append("<query xmlns=\"").append("cymetix:iq:beamroster").append("\" ");
				// Unlike the other IQs, this one takes the user name as a parameter and uses it
				// for both the attribute and the sender JID.
				buf.append("username=\"").append(escapeXml(userName)).append("\" ");
				buf.append("iqtype=\"").append("set_profile").append("\" ");
				buf.append("statusmessage=\"").append(escapeXml(statusMessage)).append("\" ");
				buf.append("nickname=\"").append(escapeXml(nickName)).append("\" ");
				buf.append("radius=\"").append(radius).append("\" ");
				buf.append("radiusunit=\"").append(escapeXml(radiusUnit)).append("\" ");
				buf.append("privacy=\"").append(privacy).append("\" ");
				// The flag ints are written as given, so the caller must pass the server's
				// expected values, e.g. 0 or 1; update is written as "true" or "false".
				buf.append("showfbfriendsonly=\"").append(showFbFriendsOnly).append("\" ");
				buf.append("blockallanonymoususers=\"").append(blockAllanonymousUsers).append("\" ");
				buf.append("blockbeamedusers=\"").append(blockBeamedUsers).append("\" ");
				buf.append("hideonmap=\"").append(hideOnMap).append("\" ");
				buf.append("locationblurring=\"").append(locationBlurring).append("\" ");
				buf.append("update=\"").append(update).append("\" ");
				buf.append("fbfriends=\"").append(escapeXml(fbFriends)).append("\">");
				buf.append("</query>");  
				return buf.toString();  
			}  
		};  
		iqPacket.setFrom(userName+"@"+server);
		iqPacket.setType(IQ.Type.SET);
		iqPacket.setPacketID("set_profile");
		// The collector is keyed to the fixed set_profile ID and must be created before sending to
		// see the reply.
		PacketCollector collector = connection.createPacketCollector( new PacketIDFilter(iqPacket.getPacketID()));
		try {
			connection.sendPacket(iqPacket);
		} catch (NotConnectedException e) {
			if(myConnectionErrorCallback != null) {
				myConnectionErrorCallback.connectionClosedOnError(e);
			}
		}
		// Cancelling right after the send removes the collector, so this method never waits and
		// the reply goes only to the listener from connect.
		collector.cancel();
	}

	public void setLocation(final double latitude, final double longitude, final double speed, final double bearing, final boolean beamed) {
		try {
			// This check sits inside the try, so a null connection ends in the generic catch below
			// and is only logged.
			Log.i("CYMETIX", "CymetixAPI.setLocation: connection.isAuthenticated(): " + connection.isAuthenticated() + " connection.isConnected(): " + connection.isConnected());
			// Updates before login are dropped without a callback.
			if(!connection.isAuthenticated()) {
				return;
			}		
			IQ iqPacket = new IQ() {  
		    	@Override
		    	public String getChildElementXML() {  
		    		StringBuilder buf = new StringBuilder();  
		    		buf.append("<query xmlns=\"").append("cymetix:iq:beamroster").append("\" ");
		    		buf.append("username=\"").append(username).append("\" ");
		    		buf.append("iqtype=\"").append("set_location").append("\" ");
		    		buf.append("latitude=\"").append(latitude).append("\" ");
		    		buf.append("longitude=\"").append(longitude).append("\" ");
		    		buf.append("speed=\"").append(speed).append("\" ");
		    		buf.append("bearing=\"").append(bearing).append("\" ");
		    		// beamed is sent as 1 or 0; clientid comes from the clientId field at the time
		    		// the XML is built.
		    		buf.append("beamed=\"").append(beamed?1:0).append("\" ");
		    		buf.append("clientid=\"").append(clientId).append("\">");
		    		buf.append("</query>");  
		    		return buf.toString();  
		    	}  
			};  
			iqPacket.setFrom(username+"@"+server);
			iqPacket.setType(IQ.Type.SET);
			iqPacket.setPacketID("set_location");
			connection.sendPacket(iqPacket);	
		} catch (NotConnectedException e) {
			if(myConnectionErrorCallback != null) {
				myConnectionErrorCallback.connectionClosedOnError(e);
			}
		} catch (Exception e) {
			Log.e("CYMETIX", "CymetixAPI.setLocation: Error when saving location: " + e.getMessage());
		} 
	}
	
	 public boolean clientLibraryNeedsUpgrade() {
		 // Always false.
		 return false;
	 }
    
    /**
     * Fetches each URL, keeping only the last JSON, and reports through myCreateUserCallback on
     * the main thread.
     */
    private class CreateUserTask extends AsyncTask<URL, Integer, Long> {
    	JSONObject json;
    	
        protected Long doInBackground(URL... urls)  {
            int count = urls.length;
            long totalSize = 0;
            
            for (int i = 0; i < count; i++) {
                try {
					json = readJsonFromUrl(urls[i]);
				} catch (IOException e) {
					Log.e("CYMETIX", "CreateUserTask: " + e.getMessage());
					// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so any
					// fetch failure is reported only as the generic cancel message.
					cancel(true);
				} catch (JSONException e) {
					Log.e("CYMETIX", "CreateUserTask: " + e.getMessage());
					cancel(true);
				}
                // Escape early if cancel() is called
                if (isCancelled()) break;
            }
            // Always 0; nothing reads the size.
            return totalSize;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onCancelled() {
            super.onCancelled();
            myCreateUserCallback.onError("CreateUserTask cancelled due to error");
        }
        
        protected void onPostExecute(Long result) {
        	// With the single URL from createUser, json is null only after a failure, which
        	// onCancelled has already reported.
        	if(json == null) {
        		return;
        	}
        	try {
        		Log.i("CYMETIX", "onPostExecute: " + json);
				String resultStr = (String)json.get("result");
				String token = (String)json.get("token");
				
				Log.i("CYMETIX", "Result after user creation: " + resultStr);
				// An existing account also counts as success, so the caller gets the server's
				// token either way; a missing result or token key ends in onError.
				if(resultStr.equals("ok") || resultStr.equals("UserAlreadyExistsException")) {
					myCreateUserCallback.onSuccess(resultStr, token);
				}
				else {
					myCreateUserCallback.onError(resultStr);
				}
			} catch (JSONException e) {
				Log.v("CYMETIX", "CreateUserTask: " + e.getMessage());
				myCreateUserCallback.onError(e.getMessage());
			}
        }
    }
    
    
    /**
     * Asynchronous worker that handles the download of user list
     * @see              android.os.AsyncTask
     */
    private class DownloadUsersTask extends AsyncTask<URL, Integer, Long> {
    	JSONArray jsonArray = null;
    	String error;
    	
        protected Long doInBackground(URL... urls)  {
            int count = urls.length;
            long totalSize = 0;
            for (int i = 0; i < count; i++) {
                try {
		            JSONObject json = readJsonFromUrl(urls[i]);
		            // The user list is read from the "array" key; the sum of array lengths is only
		            // logged.
		            jsonArray = json.getJSONArray("array");
		        	totalSize += jsonArray.length();
		        }
		        catch (IOException e) {
		        	Log.e("CYMETIX", "DownloadUsersTask: " + e.getMessage());
		        	error = "DownloadUsersTask: " + e.getMessage();
		        }
		        catch (JSONException e) {
		        	Log.e("CYMETIX", "DownloadUsersTask: " + e.getMessage());
		        	error = "DownloadUsersTask: " + e.getMessage();
		        }
                // Escape early if cancel() is called
                if (isCancelled()) break;
            }
            return totalSize;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Long result) {
        	Log.v("CYMETIX", "Downloaded "+result+" users.");
        	// error holds the last failure message when no array was read.
        	if(jsonArray == null) {
        		myLoadAllUsersCallback.onError(error);
        		return;
        	}
        	try {
        		JSONObject user;
            	List<CymetixUser> myList = new ArrayList<CymetixUser>();
        		for(int i = 0; i < jsonArray.length(); i++) {
	        		user = jsonArray.getJSONObject(i);
	                String username = (String) user.get("jid");
	                // Numbers arrive as strings, e.g. "48.13" becomes 48.13; a missing key,
	                // non-string value or unparsable number throws, and the generic catch below
	                // fails the whole list.
	                double lat = Double.parseDouble((String) user.get("lat"));
	                double lon = Double.parseDouble((String) user.get("lon"));
	                double radius = Double.parseDouble((String) user.get("radius"));
	                String radiusUnit = (String) user.get("radiusUnit");
	                double bearing = Double.parseDouble((String) user.get("bearing"));
	                Calendar lastUpdate = null;
	                try {
	                	// A bad timestamp only logs and leaves the field null; the user is still
	                	// added.
	                	lastUpdate = ISO8601.toCalendar((String) user.get("lastUpdate"));
	                }
	                catch(ParseException pe) {
	                	Log.e("CYMETIX", "ParseException lastUpdate: " + user.get("lastUpdate"));
	                }
	                double speed = Double.parseDouble((String) user.get("speed"));
	                String name = (String) user.get("name");
	                String statusMessage = (String) user.get("statusMessage");
	                String clientId = (String) user.get("clientId");
	                Calendar lastLoginTime = null;
	                try {
	                	lastLoginTime = ISO8601.toCalendar((String) user.get("loginTime"));
	                }
	                catch(ParseException pe) {
	                	Log.e("CYMETIX", "ParseException loginTime: " + user.get("loginTime"));
	                }
	                String pictureUrl = (String) user.get("pictureurl");
	                CymetixUser myCymetixUser = new CymetixUser(username);
	                myCymetixUser.setBearing(bearing);
	                myCymetixUser.setClientId(clientId);
	                myCymetixUser.setLastLoginTime(lastLoginTime);
	                myCymetixUser.setLastUpdate(lastUpdate);
	                myCymetixUser.setLat(lat);
	                myCymetixUser.setLon(lon);
	                myCymetixUser.setName(name);
	                myCymetixUser.setPictureUrl(pictureUrl);
	                myCymetixUser.setSpeed(speed);
	                myCymetixUser.setStatusMessage(statusMessage);
	                myCymetixUser.setRadius(radius);
	                myCymetixUser.setRadiusUnit(radiusUnit);
	            	myCymetixUser.setUsername(username);		                	        
	            	myList.add(myCymetixUser);
	 	            Log.v("CYMETIX", "DownloadUsersTask User retrieved: "+user);
                }
        		myLoadAllUsersCallback.onSuccess(myList);	
        	} catch (JSONException e) {
        		myLoadAllUsersCallback.onError("loadAllUsers: " + e.getMessage());
			}	catch (Exception e) {
        		myLoadAllUsersCallback.onError("loadAllUsers: " + e.getMessage());
			}

            
        }
    }
    
    /**
     * Records fetch errors in error and lets onPostExecute report them through
     * myGetProfileCallback.
     */
    private class GetProfileTask extends AsyncTask<URL, Integer, Long> {
    	JSONObject json;
    	String error;
    	
        protected Long doInBackground(URL... urls) {
            int count = urls.length;
            long totalSize = 0;
            for (int i = 0; i < count; i++) {
                try {
		            json = readJsonFromUrl(urls[i]);
		        }
		        catch (IOException e) {
		        	Log.e("CYMETIX", "GetProfileTask: " + e.getMessage());
		            error = "GetProfileTask: "  + e.getMessage();
		        }
		        catch (JSONException e) {
		        	Log.e("CYMETIX", "GetProfileTask: " + e.getMessage());
		            error = "GetProfileTask: "  + e.getMessage();
		        }
                // Escape early if cancel() is called
                if (isCancelled()) break;
            }
            return totalSize;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Long size) {
        	if(json == null) {
        		myGetProfileCallback.onError(error);
        		return;
        	}
        	try {           
             	Log.d("CYMETIX", "GetProfileTask onPostExecute: " + json);
				String result = json.getString("result");  	
	            // Any result containing "error" is a failure, e.g. "error_not_found"; anything
	            // else builds a profile from the whole JSON object.
	            if(result != null && result.indexOf("error") > -1) {
	            	myGetProfileCallback.onError(result);
	            }
	            else {
	            	myGetProfileCallback.onSuccess(new CymetixUserProfile(json));
	            }
			} catch (JSONException e) {
				Log.e("CYMETIX", "GetProfileTask: " + e.getMessage());
				myGetProfileCallback.onError(e.getMessage());
			} catch (ParseException e) {
				Log.e("CYMETIX", "GetProfileTask: " + e.getMessage());
				myGetProfileCallback.onError(e.getMessage());
			}
        }
    }
	
	/**
	 * Reads one char at a time until read() returns -1 at end of stream; the BufferedReader
	 * wrapper keeps these single reads cheap.
	 */
	private static String readAll(Reader rd) throws IOException {
		StringBuilder sb = new StringBuilder();
		int cp;
		while ((cp = rd.read()) != -1) {
			sb.append((char) cp);
		}
		return sb.toString();
	}

	/**
	 * Escapes a value for use inside an XML attribute; null stays null.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// & must be replaced first; otherwise the entities produced by later replacements, e.g.
		// "&lt;", would become "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * URL-encodes a query parameter value; null stays null.
	 */
	private static String urlEncode(String value) throws UnsupportedEncodingException {
		// Uses UTF-8 form encoding, so "a b&c" becomes "a+b%26c".
		return value == null ? null : URLEncoder.encode(value, "UTF-8");
	}

	/**
	 * Same as the URL overload but takes a string; closing the raw stream in finally also covers
	 * the readers built on it.
	 */
	public JSONObject readJsonFromUrl(String url) throws IOException,
			JSONException {
		InputStream is = new URL(url).openStream();
		try {
			BufferedReader rd = new BufferedReader(new InputStreamReader(is,
					Charset.forName("UTF-8")));
			String jsonText = readAll(rd);
			return new JSONObject(jsonText);
		} finally {
			is.close();
		}
	}

	public static JSONObject readJsonFromUrl(URL url) throws IOException, JSONException {
		// the query string carries credentials, so only the path is logged
		Log.d("CYMETIX", "readJsonFromUrl: " + url.getPath());
		InputStream is = url.openStream();
		try {
			BufferedReader rd = new BufferedReader(new InputStreamReader(is,
					Charset.forName("UTF-8")));
			String jsonText = readAll(rd);
			// Logs the whole response body at debug level.
			Log.d("CYMETIX", "readJsonFromUrl: " + jsonText);
			return new JSONObject(jsonText);
		} finally {
			is.close();
		}
	}
	
	/**
	 * Called from DownloadUsersTask on the main thread with either the full user list or one
	 * message.
	 */
	public interface LoadAllUsersCallback {
		void onSuccess(List<CymetixUser> list);
		void onError(String errorMessage);
	}
	
	/**
	 * onSuccess also receives "UserAlreadyExistsException" as its result, along with the token.
	 */
	public interface CreateUserCallback {
		void onSuccess(String result, String token);
		void onError(String errorMessage);
	}
	
	/**
	 * Adds no methods; connect takes this type so only listeners written for this API are
	 * attached.
	 */
	public interface CymetixPacketListener extends PacketListener {
    }
	/**
	 * onSuccess gets a profile built from the whole response JSON.
	 */
	public interface GetProfileCallback {
		void onSuccess(CymetixUserProfile cymetixUserProfile);
		void onError(String errorMessage);
	}
	
	public interface LocationUpdatedCallback {
		void onSuccess(Location loc);
		void onError(String errorMessage);
	}
	
	public interface ProfileUpdatedCallback {
		void onSuccess();
		void onError(String errorMessage);
	}
	
	/**
	 * Exposes the flag sendMessage uses to send only one composing notice per message.
	 */
	public boolean isComposingSent() {
		return composingSent;
	}

	/**
	 * Setting false lets the next composing notice go out even without a real message in between.
	 */
	public void setComposingSent(boolean composingSent) {
		this.composingSent = composingSent;
	}

	/**
	 * Passing null stops all forwarding, since every use is null-checked.
	 */
	public void setConnectionErrorCallback(ConnectionErrorCallback myConnectionErrorCallback) {
		this.myConnectionErrorCallback = myConnectionErrorCallback;
	}
	
	/**
	 * Always returns an empty string.
	 */
	public String clientLibraryCheckVersion() {
		return "";
	}
	
	/**
	 * Mirrors Smack's ConnectionListener; connectionClosedOnError also receives send failures,
	 * including the plain Exception from sendMessage when the connection is up but not
	 * authenticated.
	 */
	public interface ConnectionErrorCallback {
		void authenticated(XMPPConnection con);

		void connectionClosed();

		void connectionClosedOnError(Exception error);

		void reconnectingIn(int seconds);

		void reconnectionFailed(Exception error);

		void reconnectionSuccessful();
		
		void connected(XMPPConnection con);
	}

	/**
	 * Only forwards the event.
	 */
	@Override
	public void authenticated(XMPPConnection con) {
		Log.i("CYMETIX", "authenticated XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
		if(myConnectionErrorCallback != null) {
			myConnectionErrorCallback.authenticated(con);
		}
		
	}

	/**
	 * Installs the ping manager for each new connection; 10*60 is 600 seconds between pings, and
	 * the listener is added before the event is forwarded.
	 */
	@Override
	public void connected(final XMPPConnection con) {
		Log.i("CYMETIX", "connected XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
		mPingManager = PingManager.getInstanceFor(con);
		if(mPingManager != null){
			mPingManager.setPingInterval(10*60);
			mPingManager.registerPingFailedListener(pingFailedListener);
		}
		if(myConnectionErrorCallback != null) {
			myConnectionErrorCallback.connected(con);
		}
	}
	
	/**
	 * Only logs; nothing else in this class reacts to a failed ping.
	 */
	private PingFailedListener pingFailedListener = new PingFailedListener(){
		@Override
		public void pingFailed() {
			Log.i("CYMETIX", "pingFailed XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
		}
	};
	
	/**
	 * Forwards first, then detaches the ping listener and clears the static field; failures while
	 * detaching are only logged.
	 */
	@Override
	public void connectionClosed() {
		Log.i("CYMETIX", "connectionClosed XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
		if(myConnectionErrorCallback != null) {
			myConnectionErrorCallback.connectionClosed();
		}
		try{if(mPingManager != null){
			mPingManager.unregisterPingFailedListener(pingFailedListener);
			mPingManager = null;
		}
		}catch(Exception e){
			Log.e("CYMETIX","Exception unregistering pingManager");
		}
	}

	/**
	 * Same cleanup as connectionClosed, after forwarding the error.
	 */
	@Override
	public void connectionClosedOnError(Exception error) {
		Log.i("CYMETIX", "connectionClosedOnError XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
		if(myConnectionErrorCallback != null) {
			myConnectionErrorCallback.connectionClosedOnError(error);
		}
		try{if(mPingManager != null){
			mPingManager.unregisterPingFailedListener(pingFailedListener);
			mPingManager = null;
		}
		}catch(Exception e){
			Log.e("CYMETIX","Exception unregistering pingManager");
		}
	}

	/**
	 * Only forwards the delay, in seconds.
	 */
	@Override
	public void reconnectingIn(int seconds) {
		Log.i("CYMETIX", "reconnectingIn XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
		if(myConnectionErrorCallback != null) {
			myConnectionErrorCallback.reconnectingIn(seconds);
		}
	}

	/**
	 * Also detaches the ping listener, so a later connected event installs a new one.
	 */
	@Override
	public void reconnectionFailed(Exception error) {
		Log.i("CYMETIX", "reconnectionFailed XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
		if(myConnectionErrorCallback != null) {
			myConnectionErrorCallback.reconnectionFailed(error);
		}
		try {
			if (mPingManager != null) {
				mPingManager.unregisterPingFailedListener(pingFailedListener);
				mPingManager = null;
			}
		} catch (Exception ex) {
			Log.e("CYMETIX","Exception unregistering pingManager: " + ex.getMessage());
		}
	}

	/**
	 * Only forwards; the ping manager is left as it is.
	 */
	@Override
	public void reconnectionSuccessful() {
		Log.i("CYMETIX", "reconnectionSuccessful XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
		if(myConnectionErrorCallback != null) {
			myConnectionErrorCallback.reconnectionSuccessful();
		}
	}
}
