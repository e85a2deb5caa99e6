/*
 * Declares the contract for a registry of bots. Bots are created singly or in batches, with or
 * without a NeuralNetwork, and held as Terminator instances. They can be found by name, player
 * object, UUID or entity id, and removed one at a time or all together, and the registry also
 * holds two boolean flags.
 */
package net.bravirix.tstar.api;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.bravirix.tstar.api.agent.Agent;
import net.bravirix.tstar.api.agent.legacyagent.ai.NeuralNetwork;

public interface BotManager {
    void createBots(Object sender, String name, String skinName, int n, Object loc);

    void createBots(Object sender, String name, String skinName, int n, NeuralNetwork network, Object loc);

    /**
     * Unlike the two overloads above, these batch forms return a Set of Terminator rather than
     * nothing.
     */
    Set<Terminator> createBots(Object loc, String name, String[] skin, int n, NeuralNetwork network);

    Set<Terminator> createBots(Object loc, String name, String[] skin, List<NeuralNetwork> networks);

    Set<Terminator> fetch();

    void add(Terminator bot);

    Terminator getFirst(String name, Object targetLocation);

    List<String> fetchNames();

    Terminator createBot(Object loc, String name, String skin, String sig);

    Agent getAgent();

    void remove(Terminator bot);

    void reset();

    Terminator getBot(Object player);

    Terminator getBot(UUID uuid);

    Terminator getBot(int entityId);

    boolean isMobTarget();

    void setMobTarget(boolean mobTarget);

    boolean addToPlayerList();

    void setAddToPlayerList(boolean addToPlayerList);
}
