package com.zalveto.bash;

/**
 * How tracks are played: streamed from their source.
 */
public enum PlayerType {
	STREAM
}
