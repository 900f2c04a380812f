/*
 * Stand-in for the game's tactical AI module, the class the agent hooks: advance(float) is the real
 * work, here counting its runs and the step it received. It reaches its fleet through its ai field.
 */
package com.fs.starfarer.campaign.ai;

import com.fs.starfarer.api.campaign.ai.ModularFleetAIAPI;

public class TacticalModule {

    private final ModularFleetAIAPI ai;
    private int runs;
    private float total;

    public TacticalModule(ModularFleetAIAPI ai) {
        this.ai = ai;
    }

    public void advance(float amount) {
        runs++;
        total += amount;
    }

    public int getRuns() {
        return runs;
    }

    public float getTotal() {
        return total;
    }
}
