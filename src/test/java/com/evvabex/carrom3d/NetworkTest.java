/*
 * Tests play over Wi-Fi, with the test acting as the remote device through loopback sockets. Ports
 * come from each test's startingPort: UDP announcements use the port itself, management messages
 * (single serialized strings, one TCP connection each) use port + 1, and the game connection uses
 * port + 2. Menu tests build GameSelectorActivity, install a Peer as the UnicastServer's listener
 * to capture what the app sends, and drive the network dialog, invitations and refusals. Game
 * tests build GameActivity and exchange numbered "n|..." messages with it through Link. Each test
 * stores its settings before launching, and close() destroys the activity and sends a packet so
 * the multicast client's loop can end.
 */
package com.evvabex.carrom3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ConfigurationInfo;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Playing over Wi-Fi against a peer that the test plays with its own sockets, all on 127.0.0.1
 * (surefire sets carrom.multicast.group to 127.0.0.1). Each test has its own starting port.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	/**
	 * Every stored config carries TOKEN; a token with another version prefix gets the answer "5"
	 * (see refusalsAndOtherVersions).
	 */
	static final String LO = "127.0.0.1", TOKEN = "v1.15|42";

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean waitFor(BooleanSupplier cond) throws Exception {
		// The condition is checked before the first idle; the deadline is 8 s, with a 20 ms sleep
		// and an idle before each recheck.
		for (long end = System.nanoTime() + 8000000000L; !cond.getAsBoolean(); Thread.sleep(20)) {
			if (System.nanoTime() > end) return false;
			idle();
		}
		return true;
	}

	/** Stores the settings: Asha (type 0) is player 0; host null means no network game. */
	static void store(int port, int p0, int p1, Boolean host) {
		CarromDbAdapter db = new CarromDbAdapter(RuntimeEnvironment.getApplication()).open();
		GameConfig c = new GameConfig(db);
		c.loadConfigs();
		c.addPlayer("Asha", 0);
		c.player[0] = p0;
		c.player[1] = p1;
		c.startingPort = port;
		c.veryFirstTime = false;
		c.isPlayingNetwok = host != null;
		// Autoboxed true is Boolean.TRUE, so the reference comparison is true only for host true;
		// false and null both give false.
		c.isNetwokHost = host == Boolean.TRUE;
		c.networkToken = TOKEN;
		c.remoteIp = LO;
		c.saveConfigs();
		db.close();
	}

	static String showing() {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog exists or it is hidden; a null message comes back as "null".
		return d != null && d.isShowing() ? shadowOf(d).getMessage() + "" : null;
	}

	/**
	 * The peer's management side. Both sides use startingPort + 1, so on one machine what the app
	 * sends the peer reaches the app's own UnicastServer: this listener keeps that for the peer.
	 */
	static class Peer extends NetworkMgtListener {
		/**
		 * Messages the peer sent itself. They arrive at the same server as the app's outgoing
		 * ones, and listen tells the two apart by this set.
		 */
		final Set<String> mine = ConcurrentHashMap.newKeySet();
		final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
		final int port;

		Peer(GameSelectorActivity a) {
			super(a, a.gameConfig);
			port = a.gameConfig.startingPort;
			a.unicastServer.listener = this;
		}

		@Override
		void listen(String msg, BluetoothDevice d) {
			// Anything the peer did not send was sent by the app and is queued for the test; the
			// peer's own messages go to the real handling, as incoming ones would.
			if (!mine.contains(msg)) heard.add(msg);
			else {
				super.listen(msg, d);
				mine.remove(msg);
			}
		}

		void tell(String msg) throws Exception {
			// Registered before sending, so listen cannot queue it as one of the app's messages.
			mine.add(msg);
			try (Socket s = new Socket(LO, port + 1)) {
				new ObjectOutputStream(s.getOutputStream()).writeObject(msg);
			}
			// Returns only after listen has handled the message, then idles so the UI work it
			// posted runs too.
			waitFor(() -> !mine.contains(msg));
			idle();
		}

		String next() throws Exception {
			// Null when nothing arrives within 5 s.
			return heard.poll(5, TimeUnit.SECONDS);
		}
	}

	static ActivityController<GameSelectorActivity> menu(int port) {
		assertEquals(LO, MulticastServer.GROUP_IP); // never announce to the real group
		store(port, 0, -1, null);
		return Robolectric.buildActivity(GameSelectorActivity.class).setup();
	}

	/**
	 * Picks "Network" (the last row) for black and returns the dialog it opens. Robolectric's
	 * Spinner reports the pick at once and again at the next idle, which opens the dialog anew: the
	 * idle here lets that happen, so the dialog returned is the one the menu shows and the replies
	 * reach.
	 */
	static NetworkDialog pickNetwork(GameSelectorActivity menu) throws Exception {
		Spinner black = menu.findViewById(R.id.player2_spinner);
		// The last row of the black spinner is the network entry.
		black.setSelection(black.getCount() - 1);
		idle();
		waitFor(() -> menu.networkDialog != null && menu.networkDialog.dialog.isShowing());
		return menu.networkDialog;
	}

	static void close(ActivityController<?> ctl, int port) throws Exception {
		ctl.pause().stop().destroy();
		// MulticastClient sees its done flag at the next packet
		try (DatagramSocket udp = new DatagramSocket()) {
			// One byte to the announcement port wakes the client so that it can check its flag.
			udp.send(new DatagramPacket(new byte[1], 1, InetAddress.getByName(LO), port));
		}
	}

	@Test
	public void discoveryListsPeersAndAnswersAnnouncements() throws Exception {
		ActivityController<GameSelectorActivity> ctl = menu(4560);
		GameSelectorActivity menu = ctl.get();
		Peer peer = new Peer(menu);
		NetworkDialog dlg = pickNetwork(menu);
		String ip = NetworkUtils.getLocalIpAddress();
		assertEquals(ip, ((TextView) dlg.customView.findViewById(R.id.ip_textview)).getText() + "");
		assertEquals(View.VISIBLE, dlg.emptyList.getVisibility());

		// the peer announces itself until the app answers with "1,ip,name,model"
		DatagramSocket udp = new DatagramSocket();
		// An announcement is PREFIX followed by the sender's address.
		byte[] ann = (MulticastServer.PREFIX + LO).getBytes();
		String reply = null;
		// Retried up to four times, each try waiting 2 s for the app's reply.
		for (int i = 0; i < 4 && reply == null; i++) {
			udp.send(new DatagramPacket(ann, ann.length, InetAddress.getByName(LO), 4560));
			reply = peer.heard.poll(2, TimeUnit.SECONDS);
		}
		udp.close();
		assertEquals("1," + ip + ",Asha," + Build.MODEL, reply);

		// the app's own announcements, every 2 seconds (the last socket bound on the port hears them)
		long[] at = new long[2];
		// A socket bound last on 4560 receives the app's announcements instead of the app's own
		// client.
		try (MulticastSocket ear = new MulticastSocket(4560)) {
			ear.setSoTimeout(5000);
			for (int i = 0; i < 2; i++) {
				DatagramPacket p = new DatagramPacket(new byte[64], 64);
				ear.receive(p);
				at[i] = System.nanoTime() / 1000000;
				assertEquals(MulticastServer.PREFIX + ip, new String(p.getData(), 0, p.getLength()).trim());
			}
		}
		long closed = System.nanoTime() / 1000000;
		// Two announcements 1.9 to 3 s apart; the message shows the measured gap.
		assertTrue("" + (at[1] - at[0]), at[1] - at[0] > 1900 && at[1] - at[0] < 3000);

		// replies fill the list, one row per address, and the first fills the address field
		peer.tell("1," + LO + ",Bob,Pixel");
		// The same reply twice still gives a single row, because rows are keyed by address.
		peer.tell("1," + LO + ",Bob,Pixel");
		assertSame(dlg, menu.networkDialog);
		assertSame(dlg, peer.dialog); // both replies reached the dialog read here
		assertEquals(View.VISIBLE, dlg.networkList.getVisibility());
		assertEquals(1, dlg.networkList.getCount());
		assertEquals(LO, dlg.editIP.getText() + "");
		// Cleared so that the item click below must refill the field.
		dlg.editIP.setText("");
		View row = dlg.listAdapter.getView(0, null, dlg.networkList);
		assertEquals("Bob", ((TextView) row.findViewById(R.id.row_player_name)).getText());
		dlg.networkList.performItemClick(row, 0, 0);
		assertEquals(LO, dlg.editIP.getText() + "");

		// a second address: its row comes with its notice, so the list may be laid out meanwhile
		NetworkDialog live = peer.dialog; // the dialog the replies go to
		String cy = "1,localhost,Cy,Tab";
		// Sent by hand instead of with tell, whose wait idles the looper; here the layout pass
		// below runs before any idle.
		peer.mine.add(cy);
		try (Socket s = new Socket(LO, 4561)) {
			new ObjectOutputStream(s.getOutputStream()).writeObject(cy);
		}
		// Waits up to 8 s, in 20 ms steps, for listen to take the message.
		for (int i = 0; i < 400 && peer.mine.contains(cy); i++) Thread.sleep(20);
		View list = live.networkList; // a layout pass that takes the measure it has
		list.layout(0, 0, list.getWidth() + 1, list.getHeight() + 1);
		idle();
		assertEquals(2, live.networkList.getCount());

		// an empty address is refused
		dlg.editIP.setText(" ");
		// A blank address is refused before any invitation is sent.
		dlg.inviteButton.performClick();
		idle();
		assertEquals("Select or entery valid IP to invite.", ShadowToast.getTextOfLatestToast());
		// (Robolectric's Spinner reports every setSelection: loadSpinners reopens the dialog)
		assertTrue(menu.networkDialog.dialog.isShowing());

		// the app's own announcements went on reaching its MulticastClient: none was answered
		Thread.sleep(Math.max(0, closed + 2300 - System.nanoTime() / 1000000));
		// The heard queue stays empty: the app sent no reply to its own announcements.
		assertNull(peer.heard.poll());

		// Cancel puts black back to a local player
		dlg = menu.networkDialog;
		dlg.customView.findViewById(R.id.button_cancel).performClick();
		idle();
		assertFalse(dlg.dialog.isShowing());
		// Cancel sets black back to the first local choice.
		assertEquals("CPU : Easy", menu.gameConfig.getPlayerName(1));
		assertEquals("CPU : Easy", ((Spinner) menu.findViewById(R.id.player2_spinner)).getSelectedItem());
		close(ctl, 4560);
	}

	/** Invites the peer to play black; returns the token sent. */
	static String invite(GameSelectorActivity menu, Peer peer) throws Exception {
		NetworkDialog dlg = pickNetwork(menu);
		dlg.editIP.setText(LO);
		dlg.inviteButton.performClick();
		idle();
		// Fields of an invitation: "2", the sender's address, name, a 1, the device model, and the
		// token.
		String[] f = peer.next().split(",");
		assertEquals("2", f[0]);
		assertEquals(NetworkUtils.getLocalIpAddress() + ",Asha,1," + Build.MODEL, f[1] + "," + f[2] + "," + f[3] + "," + f[4]);
		// The token must carry the version prefix followed by a whole number, which may be
		// negative.
		assertTrue(f[5], f[5].matches("v1\\.15\\|-?\\d+"));
		return f[5];
	}

	@Test
	public void invitationBothWays() throws Exception {
		ActivityController<GameSelectorActivity> ctl = menu(4570);
		GameSelectorActivity menu = ctl.get();
		Peer peer = new Peer(menu);
		String token = invite(menu, peer);
		TextView wait = menu.waitingDialog.findViewById(R.id.wating_message);
		// The countdown must be showing a value from 50 to 59 seconds.
		assertTrue(waitFor(() -> wait.getText().toString().matches("Waiting 5\\d more seconds for network player\\(@127.0.0.1\\)")));

		// a wrong token is ignored; the right one starts the game as host
		peer.tell("3,v1.15|1");
		assertTrue(menu.networkWaitingState);
		assertNull(shadowOf(menu).getNextStartedActivity());
		peer.tell("3," + token);
		// The matching token starts the game with the menu as host.
		assertEquals(GameActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertTrue(menu.gameConfig.isNetwokHost && menu.gameConfig.isPlayingNetwok);
		assertTrue(waitFor(() -> !menu.waitingDialog.isShowing()));

		// invited to play black: the user picks Human, accepts, and the game starts as client
		peer.tell("2," + LO + ",Bob,1,Pixel," + TOKEN);
		AlertDialog ask = menu.invitationDialog;
		assertEquals("Bob(@127.0.0.1-Pixel) is inviting you to play Carrom 3D. You will be playing for black.",
				((TextView) ask.findViewById(R.id.text_message)).getText());
		Spinner mine = ask.findViewById(R.id.playerx_spinner2);
		assertEquals("Asha", mine.getSelectedItem());
		// Per the comment above, index 1 is the Human entry.
		mine.setSelection(1);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Accepting sends "3," with the inviter's token back.
		assertEquals("3," + TOKEN, peer.next());
		assertEquals(GameActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		GameConfig c = menu.gameConfig;
		assertTrue(!c.isNetwokHost && c.isPlayingNetwok && LO.equals(c.remoteIp));
		// The inviter is white, so white is the network player and black the local human.
		assertEquals("Network/Human", c.getPlayerName(0) + "/" + c.getPlayerName(1));
		close(ctl, 4570);
	}

	@Test
	public void refusalsAndOtherVersions() throws Exception {
		ActivityController<GameSelectorActivity> ctl = menu(4580);
		GameSelectorActivity menu = ctl.get();
		Peer peer = new Peer(menu);

		invite(menu, peer);
		// "4" is a rejection: a toast appears and black goes back to the local default.
		peer.tell("4");
		assertEquals("Network player has rejected your invitation to play Carrom 3D.", ShadowToast.getTextOfLatestToast());
		assertEquals("CPU : Easy", menu.gameConfig.getPlayerName(1));
		assertTrue(waitFor(() -> !menu.waitingDialog.isShowing() && !menu.networkWaitingState));

		invite(menu, peer);
		// "5" marks another app version, reported in a dialog.
		peer.tell("5");
		assertTrue(showing().startsWith("Carrom 3D apps running in the two devices are not compatible."));
		assertEquals("CPU : Easy", menu.gameConfig.getPlayerName(1));

		// invited: Reject answers "4"; an invitation of another version is answered "5"
		peer.tell("2," + LO + ",Bob,0,Pixel," + TOKEN);
		menu.invitationDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("4", peer.next());
		// An invitation with a v1.14 token is answered "5" without any dialog being clicked.
		peer.tell("2," + LO + ",Bob,0,Pixel,v1.14|42");
		assertEquals("5", peer.next());

		// Cancel on a waiting dialog that outlived a pause and resume puts black back as well
		invite(menu, peer);
		AlertDialog waiting = menu.waitingDialog;
		// The dialog object is kept across pause and resume, and Cancel on it must still restore
		// black.
		ctl.pause().resume();
		waiting.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("CPU : Easy", menu.gameConfig.getPlayerName(1));
		close(ctl, 4580);
	}

	@Test
	public void invitationRightAfterTheFirstPlayerIsNamed() throws Exception {
		// No players are added, so the menu opens with the prompt for the first name.
		CarromDbAdapter db = new CarromDbAdapter(RuntimeEnvironment.getApplication()).open();
		GameConfig c = new GameConfig(db);
		c.loadConfigs();
		c.startingPort = 4630;
		c.saveConfigs();
		db.close();
		ActivityController<GameSelectorActivity> ctl = Robolectric.buildActivity(GameSelectorActivity.class).setup();
		GameSelectorActivity menu = ctl.get();
		Peer peer = new Peer(menu);
		// The most recent dialog is that name prompt.
		AlertDialog name = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((TextView) name.findViewById(R.id.username)).setText("Asha");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// invited to play black: white is the network player, black the new name
		peer.tell("2," + LO + ",Bob,1,Pixel," + TOKEN);
		menu.invitationDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("3," + TOKEN, peer.next());
		// The new name goes to black, because the invitation asked this side to play black.
		assertEquals("Network/Asha", menu.gameConfig.getPlayerName(0) + "/" + menu.gameConfig.getPlayerName(1));
		close(ctl, 4630);
	}

	@Test
	public void aPortInUseIsReportedAndItsServerEnds() throws Exception {
		// Holding 4641, which is startingPort + 1, keeps the UnicastServer from binding.
		try (ServerSocket taken = new ServerSocket(4641)) {
			ActivityController<GameSelectorActivity> ctl = menu(4640);
			assertEquals("Port 4641 is in use, so no invitation can reach this device. Choose another port in Settings.",
					ShadowToast.getTextOfLatestToast());
			UnicastServer server = ctl.get().unicastServer;
			// Waits up to 2 s for the server thread to end.
			server.join(2000);
			assertFalse(server.isAlive());
			close(ctl, 4640);
		}
	}

	static GameActivity game(ActivityController<GameActivity> ctl) {
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo gl = new ConfigurationInfo();
		// Same GL setup as GameTestSupport.giveGlEs2.
		gl.reqGlEsVersion = 0x20000;
		shadowOf(am).setDeviceConfigurationInfo(gl);
		GameActivity game = ctl.setup().get();
		game.gameRenderer.onSurfaceCreated(null, null);
		game.gameRenderer.onSurfaceChanged(null, 480, 800);
		return game;
	}

	/** The peer's end of a game connection. */
	static class Link {
		final Socket s;
		final ObjectOutputStream out;
		final ObjectInputStream in;

		Link(Socket s) throws Exception {
			this.s = s;
			// Reads fail after 8 s instead of blocking the test forever.
			s.setSoTimeout(8000);
			out = new ObjectOutputStream(s.getOutputStream());
			// Flushing writes the stream header at once; the other side's ObjectInputStream
			// constructor waits for that header.
			out.flush();
			in = new ObjectInputStream(s.getInputStream());
		}

		static Link to(int port) throws Exception {
			// Retries every 100 ms while nothing listens yet, and gives up after about 52
			// attempts.
			for (int i = 0; ; i++, Thread.sleep(100)) {
				try {
					return new Link(new Socket(LO, port));
				} catch (java.net.ConnectException e) {
					if (i > 50) throw e;
				}
			}
		}

		String read() throws Exception {
			// Every message is a single serialized String.
			return (String) in.readObject();
		}

		void send(String msg) throws Exception {
			out.writeObject(msg);
		}
	}

	@Test
	public void networkGameAsHost() throws Exception {
		store(4590, -5, 0, true); // the peer plays white and starts
		ActivityController<GameActivity> ctl = Robolectric.buildActivity(GameActivity.class);
		GameActivity game = game(ctl);

		// a wrong token is turned away
		Link p = Link.to(4592);
		p.send("token|v1.15|41");
		boolean refused = false;
		try {
			// An EOF means the app closed the connection without answering.
			p.read();
		} catch (java.io.EOFException e) {
			refused = true;
		}
		assertTrue(refused);
		p.s.close();

		p = Link.to(4592);
		p.send("token|" + TOKEN);
		String board = p.read();
		// The host's first message is its board dump, numbered 1.
		assertTrue(board, board.startsWith("1|0#0,1,0,0,0,3,0,0.0,-0.619,4,"));

		// the peer's moves are replayed: striker to x 0.3, an aim, then the shot
		p.send("2|2#0.30000000,-0.61900000");
		assertTrue(waitFor(() -> Math.abs(game.gameRenderer.xposPieces[0] - 0.3f) < 0.001f));
		p.send("3|3#0.00000000,-0.20000000");
		assertTrue(waitFor(() -> Math.abs(game.gameRenderer.shootingY + 0.2f) < 0.001f));
		// Dropping the "1|0#" prefix leaves the board fields; f[7] is the striker's x, "0.0" in
		// the fresh dump, set to 0.3.
		String[] f = board.substring(4).split(",");
		f[7] = "0.3";
		// Message number 4, kind 10, carries the striker position, the aim, and the board as the
		// peer has it.
		p.send("4|10#0.30000000,-0.61900000,0.00000000,-0.20000000#0#" + String.join(",", f));
		// The shot is replayed: shooting is in progress and the striker has left the baseline.
		assertTrue(waitFor(() -> game.engine.shootingProgress && game.gameRenderer.yposPieces[0] > -0.6f));

		// Next Game: the players swap on both boards
		game.findViewById(R.id.buttonNextGame).performClick();
		// The host numbers its own message 5, the next after the peer's 4.
		assertEquals("5|20#1", p.read());
		assertEquals("Asha", game.gameConfig.getPlayerName(0));
		p.send("6|20#1");
		// The peer's own Next Game confirmation completes the swap on the host.
		assertTrue(waitFor(() -> game.gameConfig.getPlayerType(0) == 4));

		// the peer's New shows that the player has left; New on the app tells the peer
		p.send("7|30#NULL");
		assertTrue(waitFor(() -> "The network player has left the board...".equals(showing())));
		game.findViewById(R.id.button_new).performClick();
		// The host tells the peer, with its next number, and the screen finishes.
		assertEquals("8|30#NULL", p.read());
		assertTrue(game.isFinishing());
		p.s.close();
		ctl.pause().stop().destroy();
	}

	/**
	 * The port counts as free if it can be bound; the probe socket is closed right away.
	 */
	static boolean free(int port) {
		try (ServerSocket s = new ServerSocket(port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void hostLeftBeforeTheClientCameFreesItsPort() throws Exception {
		store(4610, -5, 0, true);
		ActivityController<GameActivity> ctl = Robolectric.buildActivity(GameActivity.class);
		game(ctl);
		// Waits until the host's game server holds 4612, which is 4610 + 2.
		assertTrue(waitFor(() -> !free(4612)));
		ctl.pause().stop().destroy();
		// After destroy, the port can be bound again.
		assertTrue(waitFor(() -> free(4612)));
	}

	@Test
	public void hostKeepsReadingPingsThroughALongTurn() throws Exception {
		store(4620, 0, -5, true); // the host's own player starts, so no ping is replayed for a while
		ActivityController<GameActivity> ctl = Robolectric.buildActivity(GameActivity.class);
		GameActivity game = game(ctl);
		Link p = Link.to(4622);
		p.send("token|" + TOKEN);
		p.read();
		// Messages numbered 2 to 41; msgCounter must reach the last number.
		for (int n = 2; n <= 41; n++) p.send(n + "|ignore"); // about five minutes of pings
		assertTrue(waitFor(() -> game.msgCounter == 41));
		p.s.close();
		ctl.pause().stop().destroy();
	}

	@Test
	public void clientReconnectsAndPings() throws Exception {
		store(4600, 0, -5, false);
		// The test plays the host on 4602, which is 4600 + 2.
		ServerSocket host = new ServerSocket(4602);
		host.setSoTimeout(8000);
		ActivityController<GameActivity> ctl = Robolectric.buildActivity(GameActivity.class);
		GameActivity game = game(ctl);
		// Two rounds: after the test closes the socket, the client must connect again and repeat
		// the handshake.
		for (int round = 0; round < 2; round++) {
			Link p = new Link(host.accept());
			assertEquals("token|" + TOKEN, p.read());
			p.send("1|" + game.engine.remoteDump()); // the host's board (the same fresh one)
			// After the board dump, the client's first message is "2|ignore".
			assertEquals("2|ignore", p.read());
			p.s.close(); // the client reconnects
		}
		host.close();
		ctl.pause().stop().destroy();
	}
}
