package com.mivorio.dev750002.app913480;

/**
 * How tracks are played; the screens send its ordinal as the PLAYER_TYPE extra (STREAM = 0).
 */
public enum PlayerType
{
	STREAM
}
