/**
 * Runs SoundPlayer.startPlayback for one sound index on its own thread, so the caller does not
 * wait for it.
 */
class PlayThread extends Thread
{
    private int soundIndex;
    private SoundPlayer sound;

    public PlayThread(int soundIndex, SoundPlayer sound) 
    {
        this.soundIndex = soundIndex;
        this.sound = sound;
    }

    public void run()
    {
        sound.startPlayback(this.soundIndex);
    }
}
