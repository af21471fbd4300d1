/**
 * Runs sound commands on a background thread that the constructor starts. Each synchronized
 * request method packs its call into an int in commandQueue. run() empties the queue under the
 * same lock, replaying each entry on the SoundPlayer superclass in order. pause and reset skip the
 * queue and call the superclass at once. isPlaying waits until the queue is empty, so its answer
 * reflects every earlier request.
 */
public class QueuedSoundPlayer extends SoundPlayer implements Runnable
{
	SoundService service;
	int[] commandQueue;
	int queueCount;
	
	public QueuedSoundPlayer()
	{
		this(true, true);
	}
	
	public QueuedSoundPlayer(boolean enabled, boolean looping)
	{
		super(enabled, looping);
		commandQueue = new int[0x80];
		// -1 means the queue is empty; queueCount is the index of the last pending entry, so at
		// most 128 commands can wait between drains.
		queueCount = -1;
		new Thread(this).start();
	}
	
	public void run()
	{
		int index;
		while((service == null || !service.stopped) && true)
		{
			synchronized(this)
			{
			for(index = 0; index <= queueCount; index ++)
			{
				int command = commandQueue[index];
				int snd = ((command >> 8) & 0xFF);
				int loop = ((command >> 16) & 0xFF);
				switch(command & 0xFF)
				{
					case 0:
						super.playSound(snd, (loop != 0));
						break;
					case 1:
						super.stopSound(snd);
						break;
					case 2:
						super.cancelSound(snd);
						break;
					case 3:
						super.enable();
						break;
					case 4:
						super.disable();
						break;
					case 5:
						super.pause();
						break;
					case 6:
						super.resume();
						break;
					case 7:
						super.stopAll();
						break;
					case 8:
						super.reset();
						break;
					default:
				}
			}
			// index ends at queueCount + 1, so this always brings queueCount back to -1.
			queueCount -= index;
			}
			Thread.yield();
		}
	}
	
	public boolean isPlaying(int index)
	{
		while(queueCount >= 0) {Thread.yield();}
		return super.isPlaying(index);
	}

	public synchronized void stopAll()
	{
		commandQueue[queueCount + 1] = 7;
		queueCount ++;
	}

	public void pause()
	{
		try
		{
			super.pause();
		}
		catch(Exception e) {}
	}
	
	public synchronized void stopSound(int snd)
	{
		commandQueue[queueCount + 1] = 1 | (snd << 8);
		queueCount ++;
	}
	
	public synchronized void playSound(int snd, boolean restart)
	{
		// Packs the opcode in bits 0-7, the sound index in bits 8-15 and the restart flag in bit
		// 16; playSound(3, true) stores 0x10300, which run decodes as snd 3, loop 1.
		commandQueue[queueCount + 1] = 0 | (snd << 8) | (restart ? 0x10000 : 0);
		queueCount ++;
	}
	
	public synchronized void resume()
	{
		commandQueue[queueCount + 1] = 6;
		queueCount ++;
	}
	
	public void reset()
	{
		try
		{
			super.reset();
		}
		catch(Exception e) {}
	}
	
	public synchronized void cancelSound(int snd)
	{
		commandQueue[queueCount + 1] = 2 | (snd << 8);
		queueCount ++;
	}

	public synchronized void disable()
	{
		commandQueue[queueCount + 1] = 4;
		queueCount ++;
	}

	public synchronized void enable()
	{
		commandQueue[queueCount + 1] = 3;
		queueCount ++;
	}
}
