/*
 * A plain holder with no constructor or checks, filled field by field and shown by NetworkAdapter.
 */
package com.evvabex.carrom3d;

/**
 * A player found on the network: the name it announced, its address and its device model.
 */
class NetworkEntry {
	String name;
	String ip;
	String device;
}
