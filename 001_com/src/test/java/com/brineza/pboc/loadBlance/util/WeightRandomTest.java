package com.brineza.pboc.loadBlance.util;

import static org.junit.Assert.assertSame;

import com.brineza.pboc.mina.client.Client;

import java.util.Arrays;

import org.junit.Test;

public class WeightRandomTest {

	@Test
	public void clientWithoutWeightIsNeverPicked() {
		Client idle = new Client("127.0.0.1", 1, 1000, 1000);
		Client busy = new Client("127.0.0.2", 1, 1000, 1000);
		idle.setWeight(0);
		for (int i = 0; i < 50; i++) {
			assertSame(busy, WeightRandom.getClient(Arrays.asList(idle, busy)));
		}
	}
}
