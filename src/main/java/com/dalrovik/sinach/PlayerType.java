/*
 * With one constant, every switch or comparison on it meets only STREAM.
 */
package com.dalrovik.sinach;

// How audio is played; STREAM (0) is the value every intent passes.
public enum PlayerType {
	STREAM
}
