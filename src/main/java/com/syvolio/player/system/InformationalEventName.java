/*
 * Kinds of InformationalEvent, one for each factory method there.
 */
package com.syvolio.player.system;

public enum InformationalEventName {
    
    inactive_player,
    play_requested,
    silence,
    network_error,
    forbidden,
    expired;
    
}
