/*
 * Robolectric tests of the Bluetooth invitation and game flows. saveConfig writes the stored
 * settings that each screen reads when created, and device and pair build shadow devices and the
 * bonded set. send plays an incoming connection to the menu's invitation server, and received
 * reads the one shared outgoing socket. The game test builds a host and a client GameActivity,
 * joins their sockets with two carry threads, and checks that a striker move reaches the client.
 * Each test ends by pausing its screens and joining the threads they started.
 */
package com.evvabex.carrom3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/**
 * Playing over Bluetooth. The test plays the other device: it connects to this device's
 * invitation service through the shadow server socket, and reads what this device sends from the
 * one socket that the shadow hands to every outgoing connection.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
	/**
	 * The two device addresses used in every test: Asha's phone and Ravi's phone.
	 */
	static final String ASHA = "00:11:22:33:44:55", RAVI = "66:77:88:99:AA:BB";
	/**
	 * The default adapter; the tests enable it through its shadow and give it bonded devices.
	 */
	final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	@Test
	public void bluetoothChosenThenNetworkTurnsItOnListsPairedDevicesAndInvites() throws Exception {
		saveConfig(c -> { c.addPlayer("Asha", 0); c.player[0] = 0; });
		// Two bonded devices, kept in this order by the LinkedHashSet, so Ravi's phone is row 0 of
		// the list.
		pair(device(RAVI, "Ravi's phone"), device("12:34:56:78:9A:BC", "Car kit"));

		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		// Opens the connection-type dialog; radioButton2 picks Bluetooth and the positive button
		// saves it.
		settings.get().findViewById(R.id.button2).performClick();
		AlertDialog ports = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((RadioButton) ports.findViewById(R.id.radioButton2)).setChecked(true);
		ports.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		settings.pause().stop().destroy();

		ActivityController<GameSelectorActivity> controller = Robolectric.buildActivity(GameSelectorActivity.class).setup();
		GameSelectorActivity menu = controller.get();
		((Spinner) menu.findViewById(R.id.player2_spinner)).setSelection(5); // "Network"
		idle();
		Intent ask = shadowOf(menu).getNextStartedActivityForResult().intent;
		// Bluetooth is still off, so picking Network asks Android to enable it, and no device
		// dialog opens yet.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		assertNull(menu.btnetworkDialog);

		shadowOf(adapter).setEnabled(true); // the user lets Android turn Bluetooth on
		// Returning RESULT_OK with the adapter now on lets the menu start its server and show the
		// device list.
		shadowOf(menu).receiveResult(ask, Activity.RESULT_OK, null);
		idle();
		assertNotNull(menu.btunicastServer.serverSocket); // a new server, now listening
		BTNetworkDialog dialog = menu.btnetworkDialog;
		assertTrue(dialog.dialog.isShowing());
		// The empty-list notice is hidden because two devices are bonded.
		assertEquals(View.INVISIBLE, dialog.emptyList.getVisibility());
		assertEquals(2, dialog.deviceList.getAdapter().getCount());
		View row = dialog.deviceList.getAdapter().getView(0, null, dialog.deviceList);
		assertEquals("Ravi's phone", text(row, R.id.row_player_name));
		assertEquals(RAVI, text(row, R.id.row_player_ip));

		// Inviting with no row picked only shows a toast; after the item click the invitation is
		// sent.
		dialog.inviteButton.performClick();
		assertEquals("Select a paired device to invite.", ShadowToast.getTextOfLatestToast());
		dialog.deviceList.performItemClick(row, 0, 0);
		dialog.inviteButton.performClick();
		// Comma-separated fields: 0 is the message type, 2 the inviter's name, 3 the seat offered
		// (1 here, the black seat chosen as Network) and 5 the token.
		String[] invitation = received().split(",");
		assertEquals(Arrays.asList("2", "Asha", "1"), Arrays.asList(invitation[0], invitation[2], invitation[3]));
		assertEquals(menu.gameConfig.networkToken, invitation[5]);
		assertTrue(invitation[5].startsWith(NetworkUtils.NETWORK_APP_VERSION + "|"));
		idle();
		String waiting = text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.wating_message);
		// The waiting dialog names the invited device together with its address.
		assertTrue(waiting, waiting.contains("for Ravi's phone(@" + RAVI + ")"));
		System.out.println("Sent: " + String.join(",", invitation) + " / " + waiting);
		close(controller);
	}

	@Test
	public void invitationOverBluetoothIsAcceptedOrRejectedAndAnAcceptMakesTheInviterHost() throws Exception {
		saveConfig(c -> { c.addPlayer("Ravi", 0); c.player[0] = 0; c.useBluetooth = true; });
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice asha = device(ASHA, "Asha's phone");
		pair(asha);
		ActivityController<GameSelectorActivity> controller = Robolectric.buildActivity(GameSelectorActivity.class).setup();
		GameSelectorActivity menu = controller.get();

		// Offers seat 0, so this device would play white, as the dialog text confirms.
		send(menu, asha, "2,ignored,Asha,0,Pixel 7,v1.15|77");
		idleUntil(() -> menu.invitationDialog != null);
		AlertDialog invitation = menu.invitationDialog;
		assertEquals("Asha(@" + ASHA + "-Pixel 7) is inviting you to play Carrom 3D. You will be playing for white.",
				text(invitation.getWindow().getDecorView(), R.id.text_message));
		invitation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Accepting replies 3 with the inviter's token echoed back; the invitee joins as a client
		// pointed at Asha's address.
		assertEquals("3,v1.15|77", received());
		assertStarted(menu, GameActivity.class);
		assertTrue(menu.gameConfig.isPlayingNetwok);
		assertFalse(menu.gameConfig.isNetwokHost);
		assertEquals(ASHA, menu.gameConfig.remoteIp);

		ShadowBluetoothDevice.reset(); // a fresh shared socket for the next outgoing connection
		// A second invitation with a new token; declining it replies "4".
		send(menu, asha, "2,ignored,Asha,1,Pixel 7,v1.15|78");
		// Waits for a new dialog object, not the one already answered.
		idleUntil(() -> menu.invitationDialog != invitation);
		menu.invitationDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("4", received());

		// Now Ravi invites Asha for his black seat, and her "3" with his token makes him the host.
		ShadowBluetoothDevice.reset();
		// Reset after the first accept, before Ravi sends his own invitation.
		menu.gameConfig.isPlayingNetwok = false;
		((Spinner) menu.findViewById(R.id.player2_spinner)).setSelection(5);
		idle();
		// Row 0 is Asha's phone, the only bonded device.
		menu.btnetworkDialog.deviceList.performItemClick(null, 0, 0);
		menu.btnetworkDialog.inviteButton.performClick();
		String token = received().split(",")[5];
		send(menu, asha, "3,v1.15|1"); // an accept for somebody else's invitation is ignored
		send(menu, asha, "3," + token);
		// Waits for the start of the game activity, which is posted on the main looper.
		idleUntil(() -> shadowOf(menu).peekNextStartedActivity() != null);
		assertStarted(menu, GameActivity.class);
		assertTrue(menu.gameConfig.isNetwokHost);
		assertTrue(menu.gameConfig.isPlayingNetwok);
		close(controller);
	}

	@Test
	public void noPairedDeviceCancelRestoresTheSeatAndTheServiceDropsObjectsAndOldVersions() throws Exception {
		saveConfig(c -> { c.addPlayer("Ravi", 0); c.player[0] = 0; c.useBluetooth = true; });
		shadowOf(adapter).setEnabled(true);
		ActivityController<GameSelectorActivity> controller = Robolectric.buildActivity(GameSelectorActivity.class).setup();
		GameSelectorActivity menu = controller.get();
		Spinner black = menu.findViewById(R.id.player2_spinner);
		black.setSelection(5);
		idle();
		BTNetworkDialog dialog = menu.btnetworkDialog;
		assertEquals(View.VISIBLE, dialog.emptyList.getVisibility()); // pair the devices first
		dialog.customView.findViewById(R.id.button_cancel).performClick();
		idle();
		assertFalse(dialog.dialog.isShowing());
		// Cancel puts the black seat back on its earlier choice.
		assertEquals("CPU : Easy", black.getSelectedItem());

		BluetoothDevice asha = device(ASHA, "Asha's phone");
		send(menu, asha, Integer.valueOf(77)); // not text: dropped, and the service goes on
		// v1.14 differs from the v1.15 tokens accepted above, so the service answers "5" and shows
		// no invitation.
		send(menu, asha, "2,ignored,Asha,0,Pixel 7,v1.14|77");
		assertEquals("5", received());
		idle();
		assertNull(menu.invitationDialog);
		// The shared socket is closed now, so the next reply fails as if Asha were out of range.
		send(menu, asha, "2,ignored,Asha,0,Pixel 7,v1.14|78");
		// The failed reply surfaces only as a toast that begins with the unreachable address.
		idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Failed to reach the bluetooth device " + ASHA));
		close(controller);
	}

	@Test
	public void bluetoothGameHostAndClientPlayThroughTheGameSockets() throws Exception {
		// Reports GLES 2.0 so both game screens build their GL views.
		ConfigurationInfo gles2 = new ConfigurationInfo();
		gles2.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setDeviceConfigurationInfo(gles2);
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice ashasPhone = device(ASHA, "Asha's phone"), ravisPhone = device(RAVI, "Ravi's phone");
		pair(ashasPhone);
		// What an accepted invitation leaves on each device: Asha hosts with white, Ravi joins with black.
		saveConfig(c -> { c.addPlayer("Asha", 0); c.addPlayer("Ravi", 0); c.veryFirstTime = false;
			c.useBluetooth = true; c.isPlayingNetwok = true; c.networkToken = "v1.15|42";
			c.player[0] = 0; c.player[1] = -5; c.isNetwokHost = true; c.remoteIp = RAVI; });
		ActivityController<GameActivity> hostController = Robolectric.buildActivity(GameActivity.class).setup();
		GameActivity host = hostController.get();
		surface(host);
		// Rewritten after the host has started, so only the client reads these seats and Asha's
		// address.
		saveConfig(c -> { c.player[0] = -5; c.player[1] = 1; c.isNetwokHost = false; c.remoteIp = ASHA; });

		// The host creates its server socket from another thread, so the test waits for it before
		// connecting.
		idleUntil(() -> host.btserverSocket != null);
		// Makes the host's accept return a socket for Ravi's phone; this is the host's end.
		BluetoothSocket hostEnd = shadowOf(host.btserverSocket).deviceConnected(ravisPhone);
		// Any UUID yields the same shared socket the client gets when it connects to Asha.
		BluetoothSocket ravisEnd = ashasPhone.createRfcommSocketToServiceRecord(UUID.randomUUID()); // the shadow's shared one
		// The two threads join the ends crosswise: each end's output sink feeds the other end's
		// input.
		Thread[] air = { carry(shadowOf(ravisEnd).getOutputStreamSink(), shadowOf(hostEnd).getInputStreamFeeder()),
				carry(shadowOf(hostEnd).getOutputStreamSink(), shadowOf(ravisEnd).getInputStreamFeeder()) };
		ActivityController<GameActivity> clientController = Robolectric.buildActivity(GameActivity.class).setup();
		GameActivity client = clientController.get();
		surface(client);
		// Connected once the host sent its board and heard the client's first ping.
		idleUntil(() -> host.msgCounter >= 2);

		// Asha taps her baseline: the striker goes there, and Ravi's board shows her move.
		float[] tap = screenPointOf(host.engine, 0.3f, -0.62f);
		View frame = host.findViewById(R.id.frameLayout);
		// A down and an up 50 ms apart at the same point make a single tap.
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, tap[0], tap[1], 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, tap[0], tap[1], 0));
		// The host striker must reach the tapped x within 0.02, then the client's copy must match
		// it within 0.001.
		idleUntil(() -> Math.abs(host.gameRenderer.xposPieces[0] - 0.3f) < 0.02f);
		idleUntil(() -> Math.abs(client.gameRenderer.xposPieces[0] - host.gameRenderer.xposPieces[0]) < 0.001f);
		System.out.println("Striker x: host " + host.gameRenderer.xposPieces[0] + ", client " + client.gameRenderer.xposPieces[0]);

		hostController.pause();
		clientController.pause();
		// Interrupting the carry threads ends their loops. Pausing the activities must end both
		// socket threads, and each of the four threads gets 5 s to finish.
		for (Thread t : air)
			t.interrupt();
		for (Thread t : new Thread[] { air[0], air[1], host.socketThread, client.socketThread }) {
			t.join(5000);
			assertFalse(t.getName(), t.isAlive());
		}
	}

	// ---- the other device's part

	BluetoothDevice device(String address, String name) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		return device;
	}

	void pair(BluetoothDevice... devices) {
		shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(devices)));
	}

	/** Connects to the menu's invitation service as device "from" and writes one message. */
	static void send(GameSelectorActivity menu, BluetoothDevice from, Object msg) throws Exception {
		// deviceConnected makes the shadow server's accept return a socket for that device; bytes
		// written to its input feeder are what the server reads.
		BluetoothSocket socket = shadowOf(menu.btunicastServer.serverSocket).deviceConnected(from);
		// An ObjectOutputStream, so the server reads one whole object, whether a String or not.
		ObjectOutputStream out = new ObjectOutputStream(shadowOf(socket).getInputStreamFeeder());
		out.writeObject(msg);
		// The flush pushes the stream header and the object into the pipe, where the reader can
		// see them.
		out.flush();
	}

	/** The one message written to the shared outgoing socket. */
	String received() throws Exception {
		// The shadow returns the same socket for every outgoing connection, so this reads whatever
		// this device last sent, to any address.
		BluetoothSocket socket = adapter.getRemoteDevice(ASHA)
				.createRfcommSocketToServiceRecord(UUID.fromString(BTUnicastServer.SERVICE_UUID));
		PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
		// Polls up to 300 times at 10 ms, about 3 s, for bytes before reading.
		for (int i = 0; i < 300 && sink.available() == 0; i++)
			Thread.sleep(10);
		assertTrue("nothing was sent", sink.available() > 0);
		return (String) new ObjectInputStream(sink).readObject();
	}

	// ---- helpers

	/** Plays the GL thread's part. */
	static void surface(GameActivity game) {
		game.gameRenderer.onSurfaceCreated(null, null);
		game.gameRenderer.onSurfaceChanged(null, 480, 800);
	}

	/** The screen point whose touch lands nearest to (x, y) on the board. */
	static float[] screenPointOf(GameEngine engine, float x, float y) {
		// best holds x, y and distance; the distance starts at the float maximum, so the first
		// sample always replaces it.
		float[] best = { 0, 0, Float.MAX_VALUE };
		// Steps 4 pixels across a 480 by 800 surface, 120 by 200 samples, and keeps the point
		// whose ray lands closest in summed x and y distance; the result lies on that grid.
		for (int sx = 0; sx < 480; sx += 4)
			for (int sy = 0; sy < 800; sy += 4) {
				// getWorldCoords writes the hit point into rayX and rayY, which are read next.
				engine.getWorldCoords(sx, sy);
				float d = Math.abs(engine.rayX - x) + Math.abs(engine.rayY - y);
				if (d < best[2])
					best = new float[] { sx, sy, d };
			}
		return best;
	}

	/**
	 * The air between two devices: copies what one end sends to the other's input. It polls, as a
	 * pipe wakes its reader only on flush and fails once its last writer thread ended.
	 */
	static Thread carry(PipedInputStream from, OutputStream to) {
		Thread t = new Thread(() -> {
			byte[] buffer = new byte[1024];
			// Loops until interrupted or until a pipe fails; either exception ends the thread
			// silently, which the game test relies on when it interrupts these threads.
			try {
				while (true) {
					// Copies no more than is available, at most 1024 bytes, so the read never
					// waits.
					int n = Math.min(from.available(), buffer.length);
					if (n > 0) {
						to.write(buffer, 0, from.read(buffer, 0, n));
						to.flush();
					} else {
						Thread.sleep(2);
					}
				}
			} catch (IOException | InterruptedException e) {
			}
		});
		t.start();
		return t;
	}

	/**
	 * Loads, changes and saves the stored config, then closes the database, so any screen built
	 * afterwards reads the change.
	 */
	static void saveConfig(Consumer<GameConfig> change) {
		CarromDbAdapter db = new CarromDbAdapter(RuntimeEnvironment.getApplication()).open();
		GameConfig config = new GameConfig(db);
		config.loadConfigs();
		change.accept(config);
		config.saveConfigs();
		db.close();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static void assertStarted(Activity from, Class<?> activity) {
		// Takes the next started intent off the queue, so successive calls check successive
		// starts.
		assertEquals(activity.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Sleeps 10 ms and runs the main looper, up to 1000 rounds or about 10 s, so background
		// threads can post work and the main thread can run it.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Pauses the menu, which stops its threads, and waits for them to end. */
	static void close(ActivityController<GameSelectorActivity> controller) throws InterruptedException {
		// Read before teardown so the threads can still be joined afterwards.
		BTUnicastServer server = controller.get().btunicastServer;
		WaitingThread waiting = controller.get().waitingThread;
		controller.pause().stop().destroy();
		// A real server socket's close wakes its accept; the shadow's needs an interrupt.
		server.interrupt();
		server.join(2000);
		assertFalse(server.isAlive());
		// Joined only when the menu has a waiting thread.
		if (waiting != null) {
			waiting.join(3000);
			assertFalse(waiting.isAlive());
		}
	}
}
