/*
 * Plays a table of sounds through MIDP media players. initSounds records each sound's file name,
 * group, priority and loop count. createNextPlayer is then called repeatedly to build one Player
 * per file. playSound puts a sound on a channel in slots, stopping whichever sound held that
 * channel. A group of -1 lets playSound choose the channel, and a group inside slots fixes it. The
 * enabled and paused flags gate playback. finished marks endlessly looping sounds, so enable and
 * resume can restart them after disable or pause.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer
{
	protected String[] sources;
	protected int[] groups;
    protected int[] priorities;
    protected int[] loopCounts;
    
    protected Player[] players;
    protected boolean[] finished;
    protected int[] slots;
    protected int[] reserved;
    
    protected boolean enabled;
    protected boolean paused;
    protected boolean looping;
    protected int nextIndex;
    
    public SoundPlayer(boolean sound, boolean music)
    {
    	enabled = true;
    	paused = false;
    	looping = true;
    	nextIndex = 0;
    	// Only the sound argument sets enabled; looping stays true until initSounds sees no loop
    	// counts.
    	enabled = sound;
    }

	public SoundPlayer()
    {
    	enabled = true;
    	paused = false;
    	looping = true;
    	nextIndex = 0;
    	enabled = true;
    }
	
	
	public void initSounds(String[] filenames, int[] groups, int[] priorities, int[] loops) throws IllegalArgumentException
	{
		sources = filenames;
		this.groups = groups;
		this.priorities = priorities;
		loopCounts = loops;
		// Each non-null array must match filenames in length, or IllegalArgumentException is
		// thrown; the arrays are already stored when this check runs.
		if((groups == null || filenames.length == groups.length) && (priorities == null || filenames.length == priorities.length) && (loops == null || filenames.length == loops.length))
		{
			players = new Player[filenames.length];
	    	finished = new boolean[filenames.length];
	    	// One channel; each entry holds the sound index playing on that channel, or -1 for
	    	// none.
	    	slots = new int[1];
	    	{ int _i_ = slots.length - 1; for(; _i_ >= 0; _i_--)
	    	{ slots[_i_] = -1; } }
	    	if(loops == null)
	    	{
	    		looping = false;
	    	}
	    	boolean checkPassed = false;
	    	boolean dynamicReq = false;
	    	if(groups != null)
	    	{
	    		// Counts how many sounds are fixed to each channel.
	    		reserved = new int[1];
	    		{ int _i_ = reserved.length - 1; for(; _i_ >= 0; _i_--)
	    		{ reserved[_i_] = 0; } }
	    		{ int _i_ = groups.length - 1; for(; _i_ >= 0; _i_--)
	    		{
	    			if(groups[_i_] < 0 || groups[_i_] >= slots.length)
	    			{
	    				if(groups[_i_] == -1)
	    				{
	    					dynamicReq = true;
	    				}
	    				else
	    				{
	    					// filenames is the same array object as sources, so this null makes
	    					// createNextPlayer skip the sound and leave its player null.
	    					filenames[_i_] = null;
	    				}
	    			}
	    			else
	    			{
	    				reserved[groups[_i_]] ++;
	    			}
	    		} }
	    		{ int _i_ = reserved.length - 1; for(; _i_ >= 0; _i_--)
	    		{
	    			// Dynamic sounds need at least one channel that no fixed group reserves; with
	    			// one channel and any group-0 sound, a group -1 sound makes this throw.
	    			if(reserved[_i_] == 0)
	    			{
	    				checkPassed = true;
	    				break;
	    			}
	    		} }
	    		if(dynamicReq && !checkPassed)
	    		{
	    			throw new IllegalArgumentException("initSoundSettings: dynamic assignment not possible");
	    		}
	    	}
		}
		else
		{
			throw new IllegalArgumentException("initSoundSettings: lengths of arrays do not match");
		}
	}
	
	public int createNextPlayer() throws Exception
	{
		// nextIndex advances even when this call throws; returns 0 once every index is used,
		// otherwise 1.
		int index = nextIndex ++;
		if(index >= sources.length)
		{
			return 0; // last sound initialized
		}
		String filename;
		if((filename = sources[index]) == null)
		{
			return 1; // ignore file
		}
		// Takes the text from the last dot and lowercases it, so "Theme.MID" maps to audio/midi; a
		// name without a dot makes substring throw.
		String filetype = filename.substring(filename.lastIndexOf('.')).toLowerCase();
		String mimetype;
		if(filetype.equals(".mid"))
		{
			mimetype = "audio/midi";
		}
		else if(filetype.equals(".mmf"))
		{
			mimetype = "application/x-smaf";
		}
		else if(filetype.equals(".spf"))
		{
			mimetype = "application/x-smaf-phrase";
		}
		else if(filetype.equals(".mp3"))
		{
			mimetype = "audio/mpeg";
		}
		else if(filetype.equals(".amr"))
		{
			mimetype = "audio/amr";
		}
		else if(filetype.equals(".wav"))
		{
			mimetype = "audio/x-wav";
		}
		else if(filetype.equals(".awb"))
		{
			mimetype = "audio/amr-wb";
		}
		else
		{
			throw new Exception("initNextSound: Unsupported sound type: " + filetype);
		}
		// The file is read as a resource relative to this class.
		players[index] = Manager.createPlayer(this.getClass().getResourceAsStream(filename), mimetype);
		return 1;
	}
	
	public void playSound(int snd, boolean restart)
	{
		if(paused || players[snd] == null)
		{
			return;
		}
		int slot = groups != null ? groups[snd] : -1;
		if(slot == -1)
		{
			int free = -1;
			int found = -1;
			{ int _i_ = slots.length - 1; for(; _i_ >= 0; _i_--)
			{
				// Reserved channels are skipped. The channel already holding snd wins. Otherwise
				// free keeps the lowest-index idle channel, and found keeps the busy channel with
				// the smallest priority value.
				if(reserved != null && reserved[_i_] != 0)
				{
					continue;
				}
				if(slots[_i_] == snd)
				{
					slot = _i_;
					break;
				}
				if(slots[_i_] == -1 || players[slots[_i_]].getState() != Player.STARTED)
				{
					free = _i_;
					continue;
				}
				if(priorities == null || found == -1 || priorities[slots[_i_]] < priorities[slots[found]])
				{
					found = _i_;
				}
			} }
			if(slot == -1)
			{
				// An idle channel is preferred over interrupting a busy one.
				slot = free != -1 ? free : found;
			}
		}
		int interrupted = slots[slot];
		try
		{
			// A playing sound is not interrupted by one with a smaller priority value; snd at 1
			// against a playing 3 returns here.
			if(interrupted != -1 && players[interrupted].getState() == Player.STARTED && priorities != null && priorities[snd] < priorities[interrupted])
			{
				return;
			}
			if(interrupted != -1 && snd != interrupted)
			{
				// Up to ten tries to stop and deallocate the sound being replaced; each exception
				// counts n down from 9 to -1.
				int n = 9;
				while(n >= 0)
				{
					try
					{
						do
						{
							try { players[interrupted].stop(); }
							catch(Exception e) {}
						}
						while(players[interrupted].getState() == Player.STARTED);
						players[interrupted].deallocate();
						finished[interrupted] = false;
						break;
					}
					catch(Exception e)
					{
						n --;
					}
				}
			}
			if(restart)
			{
				try
				{
					players[snd].setMediaTime(0);
				}
				catch(Exception e) {}
			}
			if(enabled)
			{
				// A loop count of 0 means endless (-1); values above 1 are passed on, and 1 leaves
				// the player's own count.
				if(loopCounts != null && loopCounts[snd] == 0)
				{
					players[snd].setLoopCount(-1);
				}
				else if(loopCounts != null && loopCounts[snd] > 1)
				{
					players[snd].setLoopCount(loopCounts[snd]);
				}
				try
				{
					players[snd].start();
				}
				catch(Exception e)
				{
					// On a failed start the player is stopped, deallocated and started once more;
					// a second failure is ignored.
					try
					{
						do
						{
							try { players[snd].stop(); }
							catch(Exception e2) {}
						}
						while(players[snd].getState() == Player.STARTED);
						players[snd].deallocate();
						players[snd].start();
					}
					catch(Exception e2) {}
				}
			}
			// The channel is recorded even when disabled, so enable can later restart an endless
			// sound here.
			slots[slot] = snd;
			// looping is cleared in initSounds when loops is null, so loopCounts is read here only
			// when it exists.
			if(looping && loopCounts[snd] == 0)
			{
				finished[snd] = true;
			}
		}
		catch(Exception e) {}
	}

	public void enable()
	{
		enabled = true;
		if(!paused)
		{
			// While paused, loops restart later in resume instead.
			resumeLoops();
		}
	}

	public void disable()
	{
		enabled = false;
		if(slots != null)
		{
			{ int _i_ = slots.length - 1; for(; _i_ >= 0; _i_--)
			{
				if(slots[_i_] != -1)
				{
					// stop() is retried until the player leaves STARTED, and finished is kept so
					// enable can restart the loop.
					do
					{
						try
						{
							finishLoop(slots[_i_]);
							players[slots[_i_]].stop();
						}
						catch(Exception e) {}
					}
					while(players[slots[_i_]].getState() == Player.STARTED);
				}
			} }
		}
	}

	public void pause()
	{
		paused = true;
		if(slots != null && enabled)
		{
			{ int _i_ = slots.length - 1; for(; _i_ >= 0; _i_--)
			{
				if(slots[_i_] != -1)
				{
					do
					{
						try
						{
							finishLoop(slots[_i_]);
							players[slots[_i_]].stop();
						}
						catch(Exception e) {}
					}
					while(players[slots[_i_]].getState() == Player.STARTED);
				}
			} }
		}
	}

	public void resume()
	{
		paused = false;
		if(enabled)
		{
			resumeLoops();
		}
	}

	public void reset()
	{
		{ int _i_ = slots.length - 1; for(; _i_ >= 0; _i_--)
		{
			if(slots[_i_] != -1)
			{
				do
				{
					try
					{
						finishLoop(slots[_i_]);
						players[slots[_i_]].stop();
					}
					catch(Exception e) {}
				}
				while(players[slots[_i_]].getState() == Player.STARTED);
			}
		} }
		{ int _i_ = finished.length - 1; for(; _i_ >= 0; _i_--)
		{ finished[_i_] = false; } }
	}
	
	/**
	 * Restarts, as endless loops, each channel's sound that finished marks.
	 */
	private void resumeLoops()
	{
		if(!looping)
		{
			return;
		}
		if(slots != null)
		{
			{ int _i_ = slots.length - 1; for(; _i_ >= 0; _i_--)
			{
				int snd = slots[_i_];
				if(snd != -1 && finished[snd])
				{
					try
					{
						players[snd].setLoopCount(-1);
					}
					catch(Exception e) {}
					try
					{
						players[snd].start();
					}
					catch(Exception e)
					{
						try
						{
							do
							{
								try { players[snd].stop(); }
								catch(Exception e2) {}
							}
							while(players[snd].getState() == Player.STARTED);
							players[snd].deallocate();
							players[snd].start();
						}
						catch(Exception e2) {}
					}
				}
			} }
		}
	}
	
	public void stopAll()
	{
		if(players != null)
		{
			{ int _i_ = players.length - 1; for(; _i_ >= 0; _i_--)
			{
				if(players[_i_] != null)
				{
					// Unlike pause and disable, stopAll clears finished, so enable or resume will
					// not restart these sounds.
					finished[_i_] = false;
					do
					{
						try
						{
							finishLoop(_i_);
							players[_i_].stop();
						}
						catch(Exception e) {}
					}
					while(players[_i_].getState() == Player.STARTED);
				}
			} }
		}
		// Stops every sound and clears the pause.
		paused = false;
	}
	
	public boolean isPlaying(int snd)
	{
		return players[snd] != null && players[snd].getState() == Player.STARTED;
	}
	
	public void stopSound(int snd)
	{
		if(snd < 0 || snd >= players.length || players[snd] == null)
		{
			return;
		}
		do
		{
			try
			{
				finishLoop(snd);
				players[snd].stop();
			}
			catch(Exception e) {}
		}
		while(players[snd].getState() == Player.STARTED);
	}
	
	public void cancelSound(int snd)
	{
		if(snd < 0 || snd >= players.length || players[snd] == null)
		{
			return;
		}
		// Unlike stopSound, cancelSound clears finished, so an endless sound stays stopped after a
		// later enable or resume.
		finished[snd] = false;
		do
		{
			try
			{
				finishLoop(snd);
				players[snd].stop();
			}
			catch(Exception e) {}
		}
		while(players[snd].getState() == Player.STARTED);
	}

	private void finishLoop(int snd)
	{
		try
		{
			// Sets an endless, started sound to one loop before the caller stops it; any exception
			// is ignored so the caller's stop still runs.
			if(loopCounts[snd] == 0 && players[snd].getState() == Player.STARTED)
			{
				players[snd].setLoopCount(1);
			}
		}
		catch(Exception e) {}
	}
}
