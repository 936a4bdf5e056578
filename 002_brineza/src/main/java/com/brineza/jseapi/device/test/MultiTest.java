/*
 * Starts 50 threads that share one JniImpl instance. Each thread opens device 3, logs in, runs
 * BaseInterfaceTest.test 100 times and then closes and finalizes.
 */
package com.brineza.jseapi.device.test;

import com.brineza.jseapi.JseException;
import com.brineza.jseapi.device.BaseInterface;
import com.brineza.jseapi.device.JniImpl;

import java.io.IOException;

public class MultiTest implements Runnable {

	public static void main(String[] args) throws JseException {
		BaseInterface inter = new JniImpl();
		int threadsCount = 50;
		for (int i = 0; i < threadsCount; i++) {
			Thread t = new Thread(new MultiTest(inter));
			t.start();
		}
	}

	BaseInterface inter = null;

	/**
	 * The shared interface is initialized once in each constructor and again at the start of each
	 * run.
	 */
	public MultiTest(BaseInterface inter) throws JseException {
		this.inter = inter;
		inter.initialize();
	}

	@Override
	public void run() {
		// A failure here is printed, and the loop below still runs.
		try {
			inter.initialize();
			int deviceIndex = 3;
			inter.openDevice(deviceIndex);
			inter.loginDevice("11111111".getBytes());
		} catch (JseException e1) {
			e1.printStackTrace();
		}

		try {
			// The first exception ends this thread's loop; closing still follows.
			for (int i = 0; i < 100; i++) {
				func();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			inter.closeDevice();
			inter.finaliz();
		} catch (JseException e) {
			e.printStackTrace();
		}
	}

	private void func() throws JseException, IOException {
		BaseInterfaceTest.test(inter);
	}

	public void dispose() {
		try {
			inter.finaliz();
		} catch (JseException e) {
			e.printStackTrace();
		}
	}
}
