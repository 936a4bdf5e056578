/*
 * Native memory block whose free method releases its buffer through the JNA close call.
 */
package com.brineza.jseapi.device.jna;

/**
 * 内存数据
 * 
 */
public class Memory extends com.sun.jna.Memory {
	private boolean isFree = false;

	public Memory() {
		super();
	}

	public Memory(long size) {
		super(size);
	}

	public void free() {
		super.close();
	}
}
