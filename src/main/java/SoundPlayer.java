/*
 * Plays short sounds selected by trigger number, using a sound map read once from the /s.map
 * resource and behaviour switches packed into the static options bits. The constructor reads, for
 * the current soundCount, the resource ids, the trigger-to-sound table and the per-resource type
 * codes, and then either builds one player per sound or leaves players to be made on demand (bit
 * 0x80). play validates a trigger, tidies up the previous sound according to the option bits, and
 * calls startPlayback directly or through PlayThread. currentPlayer, currentIndex and lastIndex
 * record the sound in use, and the stop, deallocate and close methods reset them.
 */
import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer
{
	public Player players[];
	public Player currentPlayer;
	/**
	 * Resource ids for each sound slot; -1 marks an empty slot.
	 */
	byte soundIds[] = new byte[8];
	byte soundTypes[];
	/**
	 * Overwritten by setMimeType, which leaves it unchanged for an unlisted type code.
	 */
	String mimeType = "0";
	public int currentIndex = -1;
	public int lastIndex = -1;
	public static int soundCount;
	public static int playCounter;
	public static int loopCount = 1;
	public static int options;
	public static int volume = 100;
	/**
	 * While set, play ignores every request; startPlayback clears it.
	 */
	public static boolean busy = false;
	/**
	 * Maps a trigger number to a sound slot; a value outside 0 to soundCount-1 makes play do
	 * nothing.
	 */
	public byte triggerIds[] = new byte[8];

	public SoundPlayer()
	{
		int triggerSkip;
		int typeSkip;
		// Each of the four supported counts owns a 16-byte block of the map, and the two skips
		// always add up to 48, so the type table is always read from byte 64. For example, a count
		// of 2 skips 16, reads 16 and skips 32.
		switch (soundCount)
		{
			case 1:
				triggerSkip = 0;
				typeSkip = 48;
				break;
			case 2:
				triggerSkip = 16;
				typeSkip = 32;
				break;
			case 4:
				triggerSkip = 32;
				typeSkip = 16;
				break;
			case 8:
				triggerSkip = 48;
				typeSkip = 0;
				break;
			default:
				return;
		}

		try
		{
			InputStream stream = GameBase.openResource("/s.map");
			stream.skip(triggerSkip);
			for (int i = 0; i < 8; i++)
			{
				soundIds[i] = (byte)stream.read();
			}

			for (int i = 0; i < 8; i++)
			{
				triggerIds[i] = (byte)stream.read();
			}

			stream.skip(typeSkip);
			byte typeCount = (byte)stream.read();
			soundTypes = new byte[typeCount];
			for (int i = 0; i < typeCount; i++)
			{
				soundTypes[i] = (byte)stream.read();
			}

			stream.close();
		}
		catch (Exception e)
		{
			// A failed read leaves players null and skips setVolume.
			return;
		}

		// Bit 0x80 creates players on demand instead of preloading them
		if ((options & 128) == 0)
		{
			players = new Player[soundCount];
			for (int i = 0; i < soundCount; i++)
			{
				byte soundId = soundIds[i];
				// Empty slots keep a null player, which play later treats as nothing to play.
				if (soundId == -1)
				{
					continue;
				}

				setMimeType(i);
				try
				{
					InputStream stream = GameBase.openResource("/" + soundId);
					players[i] = Manager.createPlayer(stream, mimeType);
					players[i].realize();
					if ((options & 2) != 0)
					{
						players[i].prefetch();
					}
				}
				catch (Exception e)
				{
					return;
				}
			}
		}

		setVolume(100);
	}

	private void setMimeType(int index)
	{
		// The type table is indexed by resource id, not by slot, so ids must be smaller than the
		// type count read from the map.
		switch (soundTypes[soundIds[index]])
		{
			case 3:
				mimeType = "audio/x-tone";
				break;
			case 6:
				mimeType = "audio/midi";
				break;
			case 7:
				mimeType = "audio/x-wav";
				break;
			case 8:
				mimeType = "audio/mpeg";
				break;
			case 9:
				mimeType = "audio/amr";
				break;
		}
	}

	public void play(int triggerIndex)
	{
		if (soundCount == 0)
		{
			return;
		}

		if (busy)
		{
			return;
		}

		// A negative trigger is a request to stop the sound in use.
		if (triggerIndex < 0)
		{
			if (currentIndex >= 0)
			{
				stopCurrent(1);
			}

			return;
		}

		byte soundIndex = triggerIds[triggerIndex];
		if (soundIndex < 0 || soundIndex >= soundCount)
		{
			return;
		}

		if ((options & 128) == 0 && (players == null || players[soundIndex] == null))
		{
			return;
		}

		if (currentPlayer != null || currentIndex >= 0)
		{
			// Bit 0x08 keeps a running sound from being interrupted.
			if ((options & 8) != 0 && currentPlayer.getState() == Player.STARTED)
			{
				return;
			}

			if ((options & 128) != 0)
			{
				closeCurrent(soundIndex);
			}
			else if (options >= 32)
			{
				if ((options & 64) != 0)
				{
					stopCurrent(1);
				}

				if ((options & 32) != 0 && lastIndex != soundIndex)
				{
					deallocateCurrent(1);
				}
			}
		}

		// Bit 0x04 starts playback on a separate thread
		if ((options & 4) == 0)
		{
			startPlayback(soundIndex);
		}
		else
		{
			busy = true;
			new PlayThread(soundIndex, this).start();
		}
	}

	public void startPlayback(int soundIndex)
	{
		try
		{
			// closeCurrent keeps the player of a replayed sound, which is started again.
			if ((options & 128) != 0 && currentPlayer == null)
			{
				setMimeType(soundIndex);
				InputStream stream = GameBase.openResource("/" + soundIds[soundIndex]);
				currentPlayer = Manager.createPlayer(stream, mimeType);
				currentPlayer.realize();
			}
			else if ((options & 128) == 0)
			{
				currentPlayer = players[soundIndex];
			}

			// volume and loopCount are applied on every start, so a setVolume call only reaches
			// the next sound played.
			currentPlayer.prefetch();
			lastIndex = soundIndex;
			VolumeControl volumeControl = (VolumeControl)currentPlayer.getControl("VolumeControl");
			if (volumeControl != null)
			{
				volumeControl.setLevel(volume);
			}
			currentPlayer.setLoopCount(loopCount);
			try
			{
				// Rewinding may fail on some players; the error is ignored so that start still
				// runs.
				currentPlayer.setMediaTime(0L);
			}
			catch (Exception unused) { }
			currentPlayer.start();
			currentIndex = soundIndex;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Reached after a failure too, because the catch does not return.
		busy = false;
	}

	public void stopCurrent(int mode)
	{
		try
		{
			// Only mode 1 does anything; any other value leaves all state unchanged.
			switch (mode)
			{
				case 1:
					if (currentPlayer != null)
					{
						try
						{
							// Muting before stop keeps the sound from being heard while the player
							// winds down.
							Control control = currentPlayer.getControl("VolumeControl");
							if (control instanceof VolumeControl)
							{
								((VolumeControl)control).setLevel(0);
							}

							currentPlayer.stop();
							currentPlayer.setMediaTime(0L);
						}
						catch (Exception unused) { }
					}

					// currentPlayer is kept, so a later start can reuse it.
					currentIndex = -1;
					break;
			}
		}
		catch (Exception unused) { }
	}

	public void deallocateCurrent(int mode)
	{
		try
		{
			switch (mode)
			{
				case 1:
					if (currentPlayer != null)
					{
						currentPlayer.deallocate();
					}

					currentIndex = -1;
					break;
			}
		}
		catch (Exception unused) { }
	}

	public void closeCurrent(int soundIndex)
	{
		try
		{
			// The player is closed only when a different sound is requested.
			if (soundIndex != currentIndex)
			{
				currentPlayer.close();
				currentPlayer = null;
				currentIndex = -1;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void stopAll()
	{
		try
		{
			for (int i = 0; i < soundCount; i++)
			{
				if (players[i] != null)
				{
					players[i].stop();
				}
			}
		}
		catch (Exception unused) { }
	}

	public void setVolume(int level)
	{
		volume = level;
		// Clamps to 0 to 100; for example 150 becomes 100 and -5 becomes 0.
		if (volume > 100)
		{
			volume = 100;
		}
		else if (volume < 0)
		{
			volume = 0;
		}
	}

	public void closeAll()
	{
		// On-demand players (bit 0x80) leave players null.
		for (int i = 0; players != null && i < soundCount; i++)
		{
			if (players[i] != null)
			{
				players[i].close();
				players[i] = null;
			}
		}
	}
}
