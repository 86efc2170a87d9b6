/*
 * Holds an IPlayer and an IRemote, fixed at construction, so both can be passed or returned as one
 * value.
 */
package com.syvolio.androidplayer;

import com.syvolio.player.IPlayer;
import com.syvolio.remote.IRemote;

public class PlayerAndRemote {
  private final IPlayer player;
  private final IRemote remote;

  public PlayerAndRemote(final IPlayer player, final IRemote remote) {
    this.player = player;
    this.remote = remote;
  }

  public IPlayer getPlayer() {
    return this.player;
  }

  public IRemote getRemote() {
    return this.remote;
  }
}
