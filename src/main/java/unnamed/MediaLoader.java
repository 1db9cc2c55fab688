/*
 * Downloads an MP3 stream on its own thread and turns it into a series of media players for its
 * SoundPlayer owner. run reads frames through Mp3FrameReader from an HttpStreamReader and collects
 * them in a buffer. When the buffer passes the configured size, initPlayer creates the owner's
 * next player and run waits until the owner clears nextLoading before buffering more. cancel may
 * come from another thread: the volatile flag is checked between frames, and release runs under
 * the object's lock.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;

public final class MediaLoader implements Runnable
{
	private volatile boolean cancelled;

	private HttpStreamReader source;

	private byte[] buffer;

	private int length;

	private SoundPlayer owner;

	public MediaLoader(SoundPlayer player, String url, boolean rangeRequested)
	{
		this.owner = player;
		source = new HttpStreamReader(player, url, rangeRequested);
	}

	/**
	 * Data is buffered until more than App.d.musicBufferSize bytes are held, then turned into a
	 * player, and the thread waits while the owner's nextLoading is set. At end of stream the
	 * remainder becomes the last player.
	 */
	public final void run()
	{
		// A negative frame offset means no frame header was found, and the owner gets an error.
		int firstFrameOffset;
		if (this.cancelled)
		{
			this.release(true);
		}
		else
		{
			this.source.start(true);
			Mp3FrameReader frameReader = new Mp3FrameReader(this.source);
			firstFrameOffset = frameReader.readFrameHeader();
			if (this.cancelled)
			{
				this.release(true);
			}
			else
			{
				if (firstFrameOffset < 0)
				{
					this.owner.setError();
				}
				else
				{
					while (true)
					{
						if (this.cancelled)
						{
							this.release(true);
						}
						else
						{
							byte[] buf;
							if ((buf = frameReader.readFrame()) == null)
							{
								if (this.cancelled)
								{
									this.release(true);
								}
								else
								{
									this.owner.notifyProgress(100);
									if (!this.initPlayer())
									{
										this.owner.setError();
									}
									else
									{
										this.owner.pendingStart = true;
									}
								}
							}
							else
							{
								if (this.buffer == null)
								{
									this.buffer = new byte[App.d.musicBufferSize];
								}
								// The buffer grows only to fit. For example, with size 1000,
								// length 990 and a 20-byte frame, a 1010-byte array is made and
								// the 1010 bytes then trigger a player.
								if (this.length + buf.length > App.d.musicBufferSize)
								{
									byte[] grown = new byte[this.length + buf.length];
									System.arraycopy(this.buffer, 0, grown, 0, this.length);
									this.buffer = grown;
								}
								System.arraycopy(buf, 0, this.buffer, this.length, buf.length);
								this.length += buf.length;
								this.owner.notifyProgress(this.length * 100 / App.d.musicBufferSize);
								if (this.length > App.d.musicBufferSize)
								{
									if (!this.initPlayer())
									{
										this.owner.setError();
										break;
									}
									System.gc();
									while (this.owner.nextLoading && !this.cancelled)
									{
										try
										{
											Thread.sleep(50L);
										} catch (Exception e) { }
									}
								}
								continue;
							}
						}
						break;
					}
				}
			}
		}
		// The cancelled branches above have already released, and cancel itself released the
		// source.
		if (!this.cancelled)
		{
			this.release(true);
		}

		System.gc();
	}

	final void cancel()
	{
		this.cancelled = true;
		// References stay in place here because run may still be using them. run clears them when
		// it sees the flag.
		this.release(false);
	}

	private synchronized void release(boolean clearReferences)
	{
		if (this.source != null)
		{
			this.source.cancel();
		}
		if (!clearReferences)
		{
			return;
		}
		this.source = null;
		this.owner = null;
		this.buffer = null;
	}

	private boolean initPlayer()
	{
		if (this.length <= 0)
		{
			// nothing buffered: hand the player a bare "TAG" block
			this.buffer = new byte[128];
			this.buffer[0] = 84;
			this.buffer[1] = 65;
			this.buffer[2] = 71;
			this.length = 128;
		}
		ByteArrayInputStream stream = new ByteArrayInputStream(this.buffer, 0, this.length);
		try
		{
			this.owner.nextPlayer = Manager.createPlayer(stream, App.d.audioMimeType);
			stream.close();
		}
		catch (Throwable e)
		{
			return false;
		}
		this.buffer = null;
		this.length = 0;
		System.gc();
		// State 40 switches to the new player at once, states 50 and 60 set nextLoading so that
		// run waits, and any other state counts as a failure.
		if (this.owner.state == 40)
		{
			return this.owner.switchToNextPlayer();
		}
		else if (this.owner.state != 60 && this.owner.state != 50)
		{
			return false;
		}
		else
		{
			this.owner.nextLoading = true;
			return true;
		}
	}
}
