/*
 * Plays sound data once through the Mobile Media API as a lazily created singleton, keeping one
 * Player per account in a Hashtable sized from a setting. startPlayer reuses the account's cached
 * player or builds one from the bytes and MIME type, and each new player reports to playerUpdate,
 * which keeps the stopped flag. Errors while creating or starting a player are swallowed. run
 * plays the entry at index from UpdateChecker, or else fallbackData, with no account, so nothing
 * is cached.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import ts.im.ui.IM;

public final class SoundPlayer implements PlayerListener, Runnable {
	private static SoundPlayer instance = null;
	private Player player = null;
	public boolean stopped = true;
	private int index = -1;
	private ImageEntry fallbackData = null;
	private Hashtable playerCache = null;

	private SoundPlayer() {
		// A negative configured size falls back to 10.
		int capacity = AppController.settings.getInt(StatusCodes.playerCacheSize, 10);
		if (capacity < 0) {
			capacity = 10;
		}
		this.playerCache = new Hashtable(capacity);
	}

	public static SoundPlayer getInstance() {
		if (instance == null) {
			instance = new SoundPlayer();
		}

		return instance;
	}

	public final void play(ImageEntry soundEntry, Account account) {
		startPlayer(soundEntry.rawData, soundEntry.name, account);
	}

	private void startPlayer(byte[] data, String mimeType, Account account) {
		try {
			if (account != null) {
				// Calls without an account never reuse or cache a player.
				this.player = (Player) this.playerCache.get(account);
			} else {
				this.player = null;
			}

			if (this.player == null && data != null) {
				this.player = Manager.createPlayer(new DataInputStream(new ByteArrayInputStream(data)), mimeType);
				if (this.player != null) {
					if (account != null) {
						this.playerCache.put(account, this.player);
					}
					// registered once, when the player is made, as a cached player is played again
					this.player.addPlayerListener(this);

					VolumeControl volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
					if (volumeControl != null) {
						// 100 is the top of VolumeControl's 0 to 100 range.
						volumeControl.setLevel(100);
					}
				}
			}

			if (this.player != null) {
				this.player.realize();
				this.player.prefetch();
				this.player.setLoopCount(1);
				this.player.start();
			}
		} catch (Exception e) {
		}

	}

	public final void playerUpdate(Player sourcePlayer, String eventType, Object eventData) {
		if (eventType == "started") {
			this.stopped = false;
		} else if (eventType == "stopped" || eventType == "endOfMedia") {
			this.stopped = true;
		}

	}

	public final void run() {
		// A non-negative index takes priority over fallbackData.
		if (this.index > -1) {
			ImageEntry soundEntry = null;

			// wait until the entry has been loaded
			while (soundEntry == null) {
				soundEntry = UpdateChecker.getInstance().getItem(this.index);
			}

			this.play(soundEntry, null);
		} else if (this.fallbackData != null) {
			this.play(this.fallbackData, null);
		}

	}
}
