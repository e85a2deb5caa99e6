/*
 * Network type that holds no state: nodes always returns an empty map, and generateRandomNetwork
 * builds another empty instance.
 */
package net.bravirix.tstar.api.agent.legacyagent.ai;

import java.util.Collections;
import java.util.Map;

public class NeuralNetwork {
    public static final NeuralNetwork RANDOM = new NeuralNetwork();

    public static NeuralNetwork generateRandomNetwork() {
        return new NeuralNetwork();
    }

    public Map<Object, Object> nodes() {
        return Collections.emptyMap();
    }
}
