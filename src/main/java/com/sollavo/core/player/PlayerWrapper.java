/*
 * Abstract player base: subclasses implement the media operations, while this class keeps the
 * current State and reports each real change to one optional listener. Subclasses call setState,
 * which logs every transition and notifies only when the state differs. An AudioManager is fetched
 * on first use to read the music stream's maximum volume.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.sollavo.core.utils.Logger;

public abstract class PlayerWrapper{

  /**
   * One listener at most; setStateListener replaces any earlier one, and null turns notification
   * off.
   */
  public interface StateListener{
    public void onStateChanged(PlayerWrapper  player,State  state,String  stateMessage);
  }

  public enum State{
    IDLE,
    ERROR,
    INITIALIZED,
    PREPARING,
    PREPARED,
    STARTED,
    STOPPED,
    PLAYBACK_COMPLETE,
    PAUSED, REDIRECT
  }

  public abstract void setDataSource(String  dataSource);
  public abstract String getDataSource();
  public abstract void prepareAsync();
  public abstract void prepareAsync(boolean attributeId);
  public abstract void pause();
  public abstract void stop();
  public abstract void setPosition(int position);
  public abstract void seekTo(int position);
  public abstract int rewinds(float  sec);
  public abstract void reset();
  public abstract void release();
  public abstract boolean isPlaying();
  public abstract boolean isSeekEnabled();
  public abstract int getPosition();
  public abstract int getDuration();

  protected final Context  _context;
  private StateListener  _stateListener;

  /**
   * Starts at IDLE and changes only through setState.
   */
  protected State  _currentState = State.IDLE;
  private AudioManager _audioManager;
  /**
   * Not read or written in this class; it is left to subclasses.
   */
  protected boolean internetGone = false;

  public PlayerWrapper(final Context  context)
  {
    _context = context;
  }


    public abstract void setVolume(float v, boolean animated);

  public void setStateListener(final StateListener  l)
  {
    _stateListener = l;
  }
  
  protected void setState(final State  state)
  {
    setState(state,null);
  }
  
  protected void setState(final State  state,final String  message)
  {
    Logger.logD("Player ["+_currentState+"] --> ["+state+"]");

    // Repeated calls with the same state are logged but do not reach the listener, and their
    // message is dropped.
    if ( _currentState != state ) {
      _currentState = state;

      if ( state == State.STOPPED || state == State.IDLE || state == State.PAUSED ) {
        Log.d("PlayerWrapper", "state changed to "+state);
      }

      // Called on the thread that calls setState, after _currentState is already updated, so
      // getState inside the callback returns the new state.
      if ( _stateListener != null ) {
        _stateListener.onStateChanged(this,state,message);
      }
    }
  }

  public abstract void    start();
  
  public State  getState()
  {
    return _currentState;
  }

  public abstract void changePlayedUrl(String defaultUrl);

  public abstract void setPlayingSpeed(float speed, float pitch);

  public abstract float getVolume();

  /**
   * Maximum volume index of STREAM_MUSIC, read from the lazily obtained AudioManager.
   */
  protected int getMaxVolume() {
    AudioManager audioManager = getAudioManager();
    return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
  }

  /**
   * Cached after the first lookup; the context given to the constructor must be non-null.
   */
  protected AudioManager getAudioManager() {
    if ( this._audioManager == null ) {
      this._audioManager = (AudioManager)this._context.getSystemService(Context.AUDIO_SERVICE);
    }
    return _audioManager;
  }

  public abstract void forcedStop();

  public abstract void setInternetLost(boolean hasInternet);

  public abstract void bufferingOnLooseConnection();

  public abstract void connectionBack();
}
