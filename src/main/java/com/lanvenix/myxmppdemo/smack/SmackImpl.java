/*
 * Keeps one Smack XMPP TCP connection and passes incoming traffic to ZenviVioService. Chat
 * messages that carry a body go to onMessage, together with the image extension's attributes when
 * present. Presence stanzas go to onPresence, and a stream that closes on error goes to
 * connectionClosedOnError. login always tears down any previous connection, registers the
 * listeners, publishes the new connection in the volatile field, and only then connects and
 * authenticates. isAuthenticated and sendMessage are not synchronized, so they read that field
 * once into a local; login and logout are synchronized on this instance.
 */
package com.lanvenix.myxmppdemo.smack;

import android.content.Context;

import com.lanvenix.myxmppdemo.service.ZenviVioService;
import com.lanvenix.myxmppdemo.util.PreferenceConstants;
import com.lanvenix.myxmppdemo.util.PreferenceUtils;

import java.net.InetAddress;
import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.stringencoder.Base64;
import org.jxmpp.jid.impl.JidCreate;

/**
 * XMPP 连接(Smack)。收到的消息和状态交给 ZenviVioService 保存。
 */
public class SmackImpl implements ConnectionListener {
	/** 固定的 resource：同一账号在另一台设备登录时，旧连接收到 conflict */
	private static final String RESOURCE = "zenvivio";
	/** 图片消息的扩展元素 */
	private static final String IMAGE_ELEMENT = "image";
	/**
	 * Reading incoming messages and building outgoing ones in sendMessage both use this element
	 * and namespace, so changing either stops this client from recognising images sent with the
	 * previous pair.
	 */
	private static final String IMAGE_NAMESPACE = "zenvivio:image";

	static {
		// smack-android 不可用，由 android.util.Base64 提供 Smack 的 Base64 编码
		Base64.setEncoder(new Base64.Encoder() {
			public byte[] decode(String string) {
				return android.util.Base64.decode(string, android.util.Base64.DEFAULT);
			}

			public String encodeToString(byte[] input) {
				// NO_WRAP keeps the output on one line, whereas Android's DEFAULT flag inserts
				// line breaks.
				return android.util.Base64.encodeToString(input, android.util.Base64.NO_WRAP);
			}

			public String encodeToStringWithoutPadding(byte[] input) {
				// Same as encodeToString, but without the trailing '=' characters, for callers
				// that need the unpadded form.
				return android.util.Base64.encodeToString(input,
						android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
			}

			public byte[] encode(byte[] input) {
				return android.util.Base64.encode(input, android.util.Base64.NO_WRAP);
			}
		});
	}

	private final ZenviVioService mService;
	/**
	 * Volatile so that the unsynchronized readers see a connection set or cleared by login or
	 * logout on another thread.
	 */
	private volatile XMPPTCPConnection mConnection;

	public SmackImpl(ZenviVioService service) {
		mService = service;
	}

	public static String getMyJid(Context context) {
		return PreferenceUtils.getPrefString(context, "my_jabberID", "");
	}

	public static String getAccount(Context context) {
		return PreferenceUtils.getPrefString(context, "account", "");
	}

	public synchronized void login(String account, String password) throws Exception {
		// Closing first means a second login never leaves the previous connection open and still
		// delivering stanzas to mService.
		logout();
		String server = PreferenceUtils.getPrefString(mService, "server", PreferenceConstants.XMPP_SERVER);
		// The server preference is both the XMPP domain and the host to resolve. The port is fixed
		// at 5222. The DNS lookup and the later connect block on the network, which Android
		// forbids on the main thread.
		XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setXmppDomain(server).setHostAddress(InetAddress.getByName(server)).setPort(5222)
				.setResource(RESOURCE).setSecurityMode(SecurityMode.disabled).build());
		connection.addConnectionListener(this);
		// A sync listener runs on Smack's stanza-processing thread, so onMessage calls arrive in
		// the order the messages were read.
		connection.addSyncStanzaListener(new StanzaListener() {
			@Override
			public void processStanza(Stanza stanza) {
				Message message = (Message) stanza;
				StandardExtensionElement image = (StandardExtensionElement) message.getExtension(IMAGE_ELEMENT,
						IMAGE_NAMESPACE);
				// The sender is reduced to its bare JID, dropping the resource. The attribute map
				// is null for plain text messages.
				mService.onMessage(message.getFrom().asBareJid().toString(), message.getBody(), message.getStanzaId(),
						image == null ? null : image.getAttributes());
			}
		}, MessageWithBodiesFilter.INSTANCE);
		connection.addSyncStanzaListener(new StanzaListener() {
			@Override
			public void processStanza(Stanza stanza) {
				Presence presence = (Presence) stanza;
				if (presence.getFrom() != null) {
					// An available presence is reported as the ordinal of its Mode, so reordering
					// that enum changes the codes the service sees; an unavailable presence is
					// reported as -1.
					mService.onPresence(presence.getFrom().asBareJid().toString(),
							presence.isAvailable() ? presence.getMode().ordinal() : -1, presence.getStatus());
				}
			}
		}, StanzaTypeFilter.PRESENCE);
		// Assigned before connecting so that the logout in the catch finds and disconnects this
		// connection. Until login succeeds, the unsynchronized readers see it as not
		// authenticated.
		mConnection = connection;
		try {
			connection.connect();
			connection.login(account, password);
		} catch (Exception e) {
			// A failed connect or login clears the field and disconnects before rethrowing, so the
			// caller is left with no connection.
			logout();
			throw e;
		}
	}

	public boolean isAuthenticated() {
		XMPPTCPConnection connection = mConnection;
		return connection != null && connection.isAuthenticated();
	}

	/**
	 * 发送一条消息，image 为图片消息的属性(url、thumbnail、burn)，文本消息为 null。
	 * @return 所发消息的 id，未连接或发送失败时为 null
	 */
	public String sendMessage(String to, String body, Map<String, String> image) {
		XMPPTCPConnection connection = mConnection;
		// Returns null when not logged in, and nothing is sent.
		if (connection == null || !connection.isAuthenticated()) {
			return null;
		}
		try {
			// A malformed recipient makes JidCreate.from throw; the catch below turns that into a
			// null return.
			MessageBuilder builder = connection.getStanzaFactory().buildMessageStanza().to(JidCreate.from(to))
					.ofType(Message.Type.chat).setBody(body);
			if (image != null) {
				builder.addExtension(StandardExtensionElement.builder(IMAGE_ELEMENT, IMAGE_NAMESPACE)
						.addAttributes(image).build());
			}
			Message message = builder.build();
			connection.sendStanza(message);
			// The id comes from the stanza factory and lets the caller match this message later.
			return message.getStanzaId();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public synchronized void logout() {
		XMPPTCPConnection connection = mConnection;
		// The field is cleared first. This listener is removed before disconnect, so a deliberate
		// logout calls nothing back on this object.
		mConnection = null;
		if (connection != null) {
			connection.removeConnectionListener(this);
			connection.disconnect();
		}
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		// True only for a stream error with condition conflict, for example when the same account
		// logs in elsewhere with the same resource. A socket failure gives false.
		boolean conflict = e instanceof XMPPException.StreamErrorException
				&& ((XMPPException.StreamErrorException) e).getStreamError()
						.getCondition() == StreamError.Condition.conflict;
		// String.valueOf turns a null exception message into the text "null".
		mService.connectionClosedOnError(conflict, String.valueOf(e.getMessage()));
	}
}
