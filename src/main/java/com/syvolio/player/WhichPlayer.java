/*
 * Enumerates three player identifiers, ROTATION_A, ROTATION_B and INTERRUPT, as plain constants.
 */
package com.syvolio.player;

public enum WhichPlayer {
	ROTATION_A,
	ROTATION_B,
	INTERRUPT;
}
